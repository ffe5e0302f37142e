/*
 * A Gallery subclass with only the (Context, AttributeSet) constructor, so it is created by layout
 * inflation.
 */
package org.vv.carrefour;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** 
 * @Title: MyGallery.java 
 * @Description: 海报页面的缩略图画廊，view.xml 中使用
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
