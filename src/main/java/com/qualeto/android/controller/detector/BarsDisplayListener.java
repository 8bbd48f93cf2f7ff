/*
 * Shows or hides bars from vertical scrolls and flings, but only while the subclass reports that
 * its view is not at a boundary. onScroll measures each step from the previous event's Y. A step
 * of more than 20 dp downward shows the bars, and one of more than 20 dp upward hides them.
 * onDown, onFling and zero-length steps clear the remembered first event, so the next scroll takes
 * a fresh baseline from its own start.
 */
package com.qualeto.android.controller.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class BarsDisplayListener extends GestureDetector.SimpleOnGestureListener {
	private float preMotionEventY;
	private int minFlingDistanceVertical;
	private int minVelocityVertical;
	private MotionEvent theFirstMotionEvent;

	public BarsDisplayListener(Context context) {
		// This is 20 dp converted to pixels, so at a density of 2.0 it is 40 px.
		minFlingDistanceVertical = (int) (2 * 10 * context.getResources()
				.getDisplayMetrics().density);
		minVelocityVertical = ViewConfiguration.get(context)
				.getScaledMinimumFlingVelocity() * 16;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// On the first scroll of a gesture the baseline is taken from the down event. Without
		// this, steps would be measured against a Y left over from an earlier gesture.
		if (theFirstMotionEvent == null) {
			theFirstMotionEvent = e1;
			if (theFirstMotionEvent == null) {
				return false;
			}
			preMotionEventY = e1.getY();
		}
		final boolean isTouchListViewEdgeY = isViewReachBoundary();
		if (!isTouchListViewEdgeY) {
			if (e2.getY() - preMotionEventY > minFlingDistanceVertical) {
				showBars();
			} else if (e2.getY() - preMotionEventY < (-minFlingDistanceVertical)) {
				hideBars();
			}
		}
		// A zero step also clears the first event, so the next scroll takes a new baseline from
		// its e1.
		if (e2.getY() - preMotionEventY == 0) {
			theFirstMotionEvent = null;
		}
		preMotionEventY = e2.getY();
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		final boolean isTouchListViewEdgeY = isViewReachBoundary();
		// At a boundary any fling shows the bars. Elsewhere a positive velocityY, meaning a
		// downward fling in screen coordinates, is needed to show them.
		if (isTouchListViewEdgeY) {
			showBars();
		} else {
			if (velocityY > minVelocityVertical) {
				showBars();
			} else if (velocityY < (-minVelocityVertical)) {
				hideBars();
			}
		}
		theFirstMotionEvent = null;
		return super.onFling(e1, e2, velocityX, velocityY);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		theFirstMotionEvent = null;
		return super.onDown(e);
	}

	public abstract void showBars();

	public abstract void hideBars();

	public abstract boolean isViewReachBoundary();
}
