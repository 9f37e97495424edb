package com.tordalia.models;

/**
 * One option of a filter list and whether it is ticked.
 */
public class FiltersInfoBean {

	private String filter="";
	private boolean selected=false;

	public FiltersInfoBean(String filter, boolean selected) {
		super();
		this.filter = filter;
		this.selected = selected;
	}

	public String getFilter() {
		return filter;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
