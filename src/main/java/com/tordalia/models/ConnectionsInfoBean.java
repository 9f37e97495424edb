package com.tordalia.models;

/**
 * One row of the connections screen (a friend or a pending request), parsed with Gson, so the
 * field names are the JSON keys. accepted is "n" for a request not yet accepted.
 */
public class ConnectionsInfoBean {

	private String id="";
	private String fname="";
	private String lname="";
	private String image="";
	private String accepted="";
	private String message="";

	public ConnectionsInfoBean() {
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

	public String getAccepted() {
		return accepted;
	}

	public String getMessage() {
		return message;
	}

}
