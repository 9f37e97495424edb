/*
 * Pairs a header string with a list of ConnectionsInfoBean entries, a plain holder for grouping
 * connections under one heading.
 */
package com.belneza.tordalia;

import com.tordalia.models.ConnectionsInfoBean;

import java.util.ArrayList;
import java.util.List;

public class RequestConnectionsInfoBean {
	private String header="";
	/**
	 * The constructor replaces this default with the caller's list itself, so both share the same
	 * list.
	 */
	private List<ConnectionsInfoBean> connectionsList=new ArrayList<ConnectionsInfoBean>();
	public RequestConnectionsInfoBean(String header,
			List<ConnectionsInfoBean> connectionsList) {
		super();
		this.header = header;
		this.connectionsList = connectionsList;
	}
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public List<ConnectionsInfoBean> getConnectionsList() {
		return connectionsList;
	}
	public void setConnectionsList(List<ConnectionsInfoBean> connectionsList) {
		this.connectionsList = connectionsList;
	}
	
}
