/*
 * Turns a fast, mostly horizontal fling into a call to onFlingRight or onFlingLeft, and that
 * call's result becomes the handled value. A fling counts only if it travels more than twice the
 * paging touch slop across, its vertical travel is under half its horizontal travel, and its
 * horizontal speed is above the system minimum.
 */
package com.qualeto.android.controller.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class ActivitySwitchListener extends GestureDetector.SimpleOnGestureListener {
	private int touchSlop;
	private int minVelocityHorizontal;

	public ActivitySwitchListener(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop() * 2;
		minVelocityHorizontal = ViewConfiguration.get(context)
				.getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean handled = false;
		if (e1 != null) {
			float xDiff = Math.abs(e2.getX() - e1.getX());
			float yDiff = Math.abs(e2.getY() - e1.getY());
			// For example, 200 px across with 80 px down gives a ratio of 0.4 and passes, while
			// 150 px down gives 0.75 and is ignored.
			if (xDiff > touchSlop && yDiff / xDiff < 0.5)
				if (Math.abs(velocityX) > minVelocityHorizontal) {
					handled = e2.getX() > e1.getX() ? onFlingRight()
							: onFlingLeft();
				}
		}
		return handled;
	}

	protected abstract boolean onFlingRight();

	protected boolean onFlingLeft() {
		return false;
	}
}
