/*
 * A serializable city record, fixed once it is built from its four values. Only id and name can be
 * read back, and the record travels between screens as an Intent extra.
 */
package org.vv.vo;

import java.io.Serializable;

/** 
 * @Title: City.java 
 * @Description: 城市，city.xml 中的一项
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private int icon;
	private String sid;

	public City(String id, String name, int icon, String sid) {
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.sid = sid;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
