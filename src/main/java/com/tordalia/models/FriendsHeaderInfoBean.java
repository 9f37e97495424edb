/*
 * Holds a header string with the friends list grouped under it. The constructor and setter store
 * the given list reference itself, so later changes to that list show through getFriendsList.
 */
package com.tordalia.models;

import java.util.ArrayList;
import java.util.List;

public class FriendsHeaderInfoBean {
	
	private String header="";
	
	private List<FriendsInfoBean> friendsList=new ArrayList<FriendsInfoBean>();

	public FriendsHeaderInfoBean(String header, List<FriendsInfoBean> friendsList) {
		super();
		this.header = header;
		this.friendsList = friendsList;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public List<FriendsInfoBean> getFriendsList() {
		return friendsList;
	}

	public void setFriendsList(List<FriendsInfoBean> friendsList) {
		this.friendsList = friendsList;
	}
	

}
