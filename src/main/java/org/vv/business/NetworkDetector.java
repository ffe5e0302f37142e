/*
 * Reports whether the device has an active network that is connected. It returns false when
 * getActiveNetworkInfo returns null, which is the case when there is no network at all.
 */
package org.vv.business;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 
 * @Title: NetworkDetector.java 
 * @Description: 检测网络是否可用
 */
public class NetworkDetector {

	public static boolean detect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
