/*
 * Groups a list of posters under a city name and a last-update text; unlike Poster, it does not
 * implement Serializable.
 */
package org.vv.vo;

import java.util.ArrayList;
import java.util.List;

public class Shelf {
	
	private String cityName;
	private String lastUpdateInfo;
	/**
	 * Starts as an empty list. The three-argument constructor and setList replace it with the
	 * caller's own list, which getList returns as is, so changes on either side are shared.
	 */
	private List<Poster> list = new ArrayList<Poster>();
	
	public Shelf() {
	}
	
	public Shelf(String cityName,String lastUpdateInfo,List<Poster> list) {
		this.cityName = cityName;
		this.lastUpdateInfo = lastUpdateInfo;
		this.list = list;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getLastUpdateInfo() {
		return lastUpdateInfo;
	}

	public void setLastUpdateInfo(String lastUpdateInfo) {
		this.lastUpdateInfo = lastUpdateInfo;
	}

	public List<Poster> getList() {
		return list;
	}

	public void setList(List<Poster> list) {
		this.list = list;
	}
	
	
}
