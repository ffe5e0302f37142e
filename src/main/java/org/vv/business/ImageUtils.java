/*
 * Reads, crops and saves poster bitmaps. loadBitmap decodes a file at reduced size,
 * extractMiniThumb scales and centre-crops a bitmap to a fixed size, and saveBitmap writes it as
 * JPEG. A null from a failed decode passes through the other two: it becomes a null thumbnail and
 * then no file.
 */
package org.vv.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 
 * @Title: ImageUtils.java 
 * @Description: 图片读取、缩略图与保存
 */
public class ImageUtils {

	/**
	 * 按缩放系数读取图片，sampleSize 为 2 时宽高各为原图的一半
	 */
	public static Bitmap loadBitmap(String path, Context context, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// For example, an inSampleSize of 4 decodes a 2000x1000 file as 500x250.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 从原图中间裁出 width x height 的缩略图，原图按比例缩放到刚好盖满缩略图
	 */
	public static Bitmap extractMiniThumb(Bitmap source, int width, int height,
			boolean recycle) {
		if (source == null) {
			return null;
		}
		// The larger ratio makes the scaled source cover the target on both axes. For example, a
		// 400x200 source into 100x100 gives max(0.25, 0.5) = 0.5, so the source becomes 200x100.
		float scale = Math.max((float) width / source.getWidth(),
				(float) height / source.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// This centres the scaled image. Continuing the example, x shifts by (100 - 200) / 2 = -50
		// and y by 0, so the middle 100x100 lands in the thumbnail.
		matrix.postTranslate((width - source.getWidth() * scale) / 2,
				(height - source.getHeight() * scale) / 2);
		Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// FILTER_BITMAP_FLAG smooths the pixels while they are scaled.
		new Canvas(thumb).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		// Drawing is finished by this point, so the source can be released here when the caller no
		// longer needs it.
		if (recycle) {
			source.recycle();
		}
		return thumb;
	}

	/**
	 * 存为 JPEG；图片下载或解码失败时（bitmap 为 null）没有缩略图
	 */
	public static void saveBitmap(Bitmap bitmap, File file) {
		if (bitmap == null) {
			return;
		}
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			// Quality is 85 of 100, and the boolean returned by compress is not checked.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
