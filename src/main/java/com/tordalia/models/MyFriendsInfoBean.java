package com.tordalia.models;

/**
 * One friend of the logged-in user from list_friends, parsed with Gson, so the field names are
 * the JSON keys. name is the full display name.
 */
public class MyFriendsInfoBean {

	private String id="";
	private String name="";

	public MyFriendsInfoBean() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
