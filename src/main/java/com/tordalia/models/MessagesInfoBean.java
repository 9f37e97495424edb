package com.tordalia.models;

/**
 * One recent conversation, parsed with Gson, so the field names are the JSON keys. user_id is the
 * other participant; type, message, read and createdOn describe the last message.
 */
public class MessagesInfoBean {

	private String user_id="";
	private String fname="";
	private String lname="";
	private String image="";
	private String type="";
	private String message="";
	private String read="";
	private String unread_count="";
	private String createdOn="";
	private String date="";

	public MessagesInfoBean() {
		super();
	}

	public String getUser_id() {
		return user_id;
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

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getRead() {
		return read;
	}

	public String getUnread_count() {
		return unread_count;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getDate() {
		return date;
	}

}
