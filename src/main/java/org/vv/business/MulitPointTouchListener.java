/*
 * Moves and zooms an ImageView's image matrix by touch and reports a tap that did not move to a
 * Callback. ACTION_DOWN copies the view's current matrix into matrix and savedMatrix. Each later
 * move rebuilds matrix from savedMatrix plus the gesture made since it began, and every event ends
 * by writing matrix back to the view.
 */
package org.vv.business;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

/** 
 * @Title: MulitPointTouchListener.java 
 * @Description: 海报大图的触摸：单指拖动，双指缩放，不移动的单击回调 click()
 */
public class MulitPointTouchListener implements OnTouchListener {

	public interface Callback {
		void click();
	}

	/**
	 * mode is NONE between gestures, DRAG after the first finger goes down, and ZOOM once a second
	 * finger lands more than SLOP away from the first.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/* 移动超过这个距离(px)就不算单击 */
	private static final float SLOP = 10f;

	private final Callback callback;
	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private int mode = NONE;
	/**
	 * oldDist holds the finger spacing when the zoom began; every zoom step divides by it.
	 */
	private float oldDist = 1f;
	/**
	 * moved is set once the gesture counts as more than a tap, and it is only cleared by the next
	 * ACTION_DOWN.
	 */
	private boolean moved;

	public MulitPointTouchListener(Callback callback) {
		this.callback = callback;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Starting from the view's own matrix keeps earlier drags and zooms, so each gesture
			// adds to the last one.
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A second finger closer than SLOP is ignored and the gesture stays in DRAG, which
			// also keeps oldDist well away from zero before it is used as a divisor.
			if (oldDist > SLOP) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
				// A zoom never counts as a tap.
				moved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				// Only a move of more than 10 px on either axis cancels the tap, but smaller moves
				// still drag the image.
				if (Math.abs(dx) > SLOP || Math.abs(dy) > SLOP) {
					moved = true;
				}
				// Resetting from savedMatrix applies the total offset since ACTION_DOWN, not a
				// per-event step. For example, a finger going from (100,100) to (150,130) gives a
				// translation of (50,30).
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > SLOP) {
					matrix.set(savedMatrix);
					// The scale is relative to the spacing at the start of the zoom. Fingers 100
					// px apart that move to 200 px apart give a scale of 2, centred on the
					// midpoint saved at ACTION_POINTER_DOWN.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// The callback fires on the last finger up, and only if neither a drag beyond SLOP nor
			// a zoom happened.
			if (!moved) {
				callback.click();
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends the zoom. The remaining finger does not drag again
			// until a new ACTION_DOWN.
			mode = NONE;
			break;
		}
		view.setImageMatrix(matrix);
		// Returning true consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * This is the Euclidean distance between pointers 0 and 1. It is only reached from
	 * ACTION_POINTER_DOWN or from ZOOM mode, when two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
