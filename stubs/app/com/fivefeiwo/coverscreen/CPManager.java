/*
 * Stand-in for the ad network's half-screen ad manager, which can't be had here: it takes the
 * app key and shows no ad.
 */
package com.fivefeiwo.coverscreen;

import android.app.Activity;
import android.content.Context;

public class CPManager {

	public static void init(Context context, String appKey) {
	}

	public static void showAd(Activity activity) {
	}
}
