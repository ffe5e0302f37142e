/*
 * A serializable poster page that holds the page's URL and the cache file names of its full image
 * and its thumbnail, all filled in through setters after construction. In the tests, the thumbnail
 * name is the image name prefixed with s_.
 */
package org.vv.vo;

import java.io.Serializable;

/** 
 * @Title: PosterImage.java 
 * @Description: 海报的一页：网址、本地文件名和缩略图文件名
 */
public class PosterImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String imgUrl;
	private String imgName;
	private String thumbImgName;

	public void setId(int id) {
		this.id = id;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public String getThumbImgName() {
		return thumbImgName;
	}

	public void setThumbImgName(String thumbImgName) {
		this.thumbImgName = thumbImgName;
	}
}
