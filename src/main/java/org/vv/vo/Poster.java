/*
 * Holds one poster record, made of an id, a date string and its images, and can be serialized. The
 * no-argument constructor starts with an empty image list. The other constructor and setList keep
 * the very list reference they are given.
 */
package org.vv.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Poster implements Serializable{

	private static final long serialVersionUID = 5426617017299076438L;
	
	private String id;
	private String duringDate;
	private List<PosterImage> list = new ArrayList<PosterImage>();
	
	public Poster() {
	}
	
	public Poster(String id,String duringDate,List<PosterImage> list) {
		this.id = id;
		this.duringDate = duringDate;
		this.list = list;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDuringDate() {
		return duringDate;
	}

	public void setDuringDate(String duringDate) {
		this.duringDate = duringDate;
	}
	
	

	public List<PosterImage> getList() {
		return list;
	}

	public void setList(List<PosterImage> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// Only the id and the date appear here; the image list is left out of the text.
		return "Poster [id=" + id + ", duringDate=" + duringDate + "]";
	}

	
	
	
}
