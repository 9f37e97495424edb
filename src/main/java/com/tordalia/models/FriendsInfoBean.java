package com.tordalia.models;

/**
 * One friend of another user (all or mutual connections), parsed with Gson, so the field names
 * are the JSON keys. name is the full display name.
 */
public class FriendsInfoBean {

	private String id="";
	private String name="";
	private String image="";

	public FriendsInfoBean() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

}
