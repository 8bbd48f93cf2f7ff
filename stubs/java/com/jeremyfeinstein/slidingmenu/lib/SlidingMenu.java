/*
 * Stand-in for SlidingMenu (jfeinstein10, com.jeremyfeinstein.slidingmenu.lib), which no registry serves:
 * a menu (behind view) under the content (above view); the content slides right to show the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int MARGIN_WIDTH_DP = 48;
	private static final int SLIDE_DURATION_MS = 250;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final Paint fadePaint = new Paint();
	private final int touchSlop;
	private final int marginWidth;

	private Drawable shadowDrawable;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean menuShowing;

	private float downX;
	private float downY;
	private boolean slid;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(INVISIBLE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (MARGIN_WIDTH_DP * getResources().getDisplayMetrics().density);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getContext().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		behind.requestLayout();
		if (menuShowing) {
			slideTo(getMenuWidth(), false);
		}
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		invalidate();
	}

	/**
	 * Any value other than TOUCHMODE_FULLSCREEN acts as margin mode in this stub. In the library,
	 * TOUCHMODE_NONE stops dragging the content open; here that value still lets a drag from the
	 * left margin open the menu.
	 */
	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu(true);
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		menuShowing = false;
		slideTo(0, animate);
	}

	private void showMenu(boolean animate) {
		menuShowing = true;
		slideTo(getMenuWidth(), animate);
	}

	private int getMenuWidth() {
		return Math.max(getWidth() - behindOffset, 0);
	}

	private void slideTo(int x, boolean animate) {
		above.animate().cancel();
		if (animate) {
			above.animate().translationX(x).setDuration(SLIDE_DURATION_MS)
					.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							onSlide();
						}
					}).start();
		} else {
			above.setTranslationX(x);
			onSlide();
		}
	}

	private void onSlide() {
		behind.setVisibility(above.getTranslationX() == 0 ? INVISIBLE : VISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			slideTo(getMenuWidth(), false);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return menuShowing && downX >= above.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			return slide(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			slide(ev);
			break;
		case MotionEvent.ACTION_UP:
			if (!slid && menuShowing && downX >= above.getTranslationX()) {
				showContent(true);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void startGesture(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		slid = false;
	}

	private boolean slide(MotionEvent ev) {
		if (!slid) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				if (menuShowing) {
					slid = dx < 0;
				} else {
					slid = dx > 0 && (touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= marginWidth);
				}
				if (slid) {
					toggle();
				}
			}
		}
		return slid;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) above.getTranslationX();
		if (left > 0) {
			int menuWidth = getMenuWidth();
			if (fadeDegree > 0 && menuWidth > 0) {
				float closedPercent = 1 - Math.min((float) left / menuWidth, 1);
				fadePaint.setColor(Color.argb((int) (fadeDegree * 255 * closedPercent), 0, 0, 0));
				canvas.drawRect(0, 0, left, getHeight(), fadePaint);
			}
			if (shadowDrawable != null) {
				shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
				shadowDrawable.draw(canvas);
			}
		}
	}
}
