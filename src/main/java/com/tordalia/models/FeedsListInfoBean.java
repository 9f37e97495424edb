package com.tordalia.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One user card of the feed or of another user's profile, parsed with Gson, so the field names
 * are the JSON keys. It travels in Bundles and Intents, hence Serializable. The "textbooks" array
 * is parsed by the callers and set through setTextBooksList; the list stays empty otherwise.
 */
public class FeedsListInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id="";
	private String fname="";
	private String lname="";
	private String dob="";
	private String image="";
	private String faculty="";
	private String online="";
	private String is_friend="";
	private String connections_count="";
	private String enrolment="";
	private String degree="";
	private String majors="";
	private String subjects="";
	private String relationship="";
	private String sexual_orientation="";
	private String religion="";
	private String political_views="";
	private String bio="";

	private List<TextBooksInfoBean> textBooksList=new ArrayList<TextBooksInfoBean>();

	public FeedsListInfoBean() {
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

	public String getDob() {
		return dob;
	}

	public String getImage() {
		return image;
	}

	public String getFaculty() {
		return faculty;
	}

	public String getOnline() {
		return online;
	}

	public String getIs_friend() {
		return is_friend;
	}

	public void setIs_friend(String is_friend) {
		this.is_friend = is_friend;
	}

	public String getConnections_count() {
		return connections_count;
	}

	public String getEnrolment() {
		return enrolment;
	}

	public String getDegree() {
		return degree;
	}

	public String getMajors() {
		return majors;
	}

	public String getSubjects() {
		return subjects;
	}

	public String getRelationship() {
		return relationship;
	}

	public String getSexual_orientation() {
		return sexual_orientation;
	}

	public String getReligion() {
		return religion;
	}

	public String getPolitical_views() {
		return political_views;
	}

	public String getBio() {
		return bio;
	}

	public List<TextBooksInfoBean> getTextBooksList() {
		return textBooksList;
	}

	public void setTextBooksList(List<TextBooksInfoBean> textBooksList) {
		this.textBooksList = textBooksList;
	}

}
