/*
 * Stand-in for the ad network's banner view, which can't be had here: a plain empty view that
 * takes the app key, fetches nothing and shows nothing.
 */
package com.feiwoone.banner;

import android.content.Context;
import android.view.View;

public class AdBanner extends View {

	public AdBanner(Context context) {
		super(context);
	}

	public void setAppKey(String appKey) {
	}
}
