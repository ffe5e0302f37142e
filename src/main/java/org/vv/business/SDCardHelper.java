/*
 * Static helpers for the primary external storage: a mounted check, the path of a cache folder
 * that is created on demand, and a free-space test built from StatFs block counts.
 */
package org.vv.business;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/** 
 * @Title: SDCardHelper.java 
 * @Description: SD卡辅助类 
 */
public class SDCardHelper {
	
	/**
	 * @Title: hasSDCard
	 * @Description: 判断是否存在外存SD卡
	 * @return    设定文件
	 */
	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * @Title: getCacheDir
	 * @Description: 得到缓存目录，如果文件夹不存在就创建并返回
	 * @return
	 */
	public static String getCacheDir() {
		File sdcard = Environment.getExternalStorageDirectory();
		File file = new File(sdcard + "/Carrefour/");
		if (!file.exists()) {
			file.mkdirs();
		}
		// The path ends with a separator so callers can append a file name; it is returned even if
		// mkdirs failed.
		return sdcard + "/Carrefour/";
	}
	
	/**
	 * @Title: isAvaiableSpace
	 * @Description: 判断sd卡上的空间
	 * @param size sd卡应该剩余空间
	 * @return 是否可用
	 */
	public static boolean isAvaiableSpace(long size) {
		boolean ishasSpace = false;
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statFs = new StatFs(sdcard);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			// Block size is widened to long before multiplying, so 1000 blocks of 4096 bytes gives
			// 4,096,000 bytes without int overflow.
			long availableSpare = blocks * blockSize;
			Log.d("剩余空间", "availableSpare = " + availableSpare);
			// Equal space counts as not enough, and unmounted storage also returns false.
			if (availableSpare > size)
				ishasSpace = true;
		}
		return ishasSpace;
	}
}
