package com.tordalia.models;

/**
 * One university from list_universities, parsed with Gson, so the field names are the JSON keys.
 */
public class UniversitiesInfoBean {

	private String id="";
	private String name="";

	public UniversitiesInfoBean() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
