package com.tordalia.models;

/**
 * One blocked user, parsed with Gson, so the field names are the JSON keys.
 */
public class BlockedUsersInfoBean {

	private String id="";
	private String fname="";
	private String lname="";
	private String image="";

	public BlockedUsersInfoBean() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getFname() {
		return fname;
	}

	public String getLname() {
		return lname;
	}

	public String getImage() {
		return image;
	}

}
