package com.tordalia.models;

import java.io.Serializable;

/**
 * One chat message. The fields are the columns of the local chat table, in the same order as the
 * 13-argument constructor, and also the JSON keys of the polled messages parsed with Gson.
 * mine_databse_msg_id is the local row id and is_sent "0" marks a message still queued; both are
 * set by the client. id stays null for messages written on this device, since the table keeps it
 * unique.
 */
public class UserMessagesInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mine_databse_msg_id;
	private String id;
	private String user_id="";
	private String friend_id="";
	private String message="";
	private String type="";
	private String createdOn="";
	private String fname="";
	private String lname="";
	private String date="";
	private String time="";
	private String own_message="";
	private String is_sent="";

	public UserMessagesInfoBean() {
		super();
	}

	public UserMessagesInfoBean(int mine_databse_msg_id, String id,
			String user_id, String friend_id, String message, String type,
			String createdOn, String fname, String lname, String date,
			String time, String own_message, String is_sent) {
		super();
		this.mine_databse_msg_id = mine_databse_msg_id;
		this.id = id;
		this.user_id = user_id;
		this.friend_id = friend_id;
		this.message = message;
		this.type = type;
		this.createdOn = createdOn;
		this.fname = fname;
		this.lname = lname;
		this.date = date;
		this.time = time;
		this.own_message = own_message;
		this.is_sent = is_sent;
	}

	public int getMine_databse_msg_id() {
		return mine_databse_msg_id;
	}

	public void setMine_databse_msg_id(int mine_databse_msg_id) {
		this.mine_databse_msg_id = mine_databse_msg_id;
	}

	public String getId() {
		return id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getFriend_id() {
		return friend_id;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getFname() {
		return fname;
	}

	public String getLname() {
		return lname;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getOwn_message() {
		return own_message;
	}

	public String getIs_sent() {
		return is_sent;
	}

	public void setIs_sent(String is_sent) {
		this.is_sent = is_sent;
	}

}
