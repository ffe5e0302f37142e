/*
 * Stand-in for the ad network's banner view, which can't be had here: an empty layout, so it
 * takes no room, that takes the app key, fetches nothing and shows nothing.
 */
package com.feiwoone.banner;

import android.content.Context;
import android.widget.LinearLayout;

public class AdBanner extends LinearLayout {

	public AdBanner(Context context) {
		super(context);
	}

	public void setAppKey(String appKey) {
	}
}
