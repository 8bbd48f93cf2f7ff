/*
 * Stand-in for the app's fork of ViewPagerIndicator's TabPageIndicator (com.viewpagerindicator), whose tabs come
 * from a TabAdapter (setTabAdapter), which the published 2.4.1 lacks: a horizontal row of tabs bound to a
 * ViewPager; a tap on a tab selects its page, and the page shown marks its tab as selected.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	public interface TabAdapter {
		View getView(int index, int maxTabWidth);
	}

	private final LinearLayout tabLayout;

	private final View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			viewPager.setCurrentItem(tabLayout.indexOfChild(view));
		}
	};

	private TabAdapter tabAdapter;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int maxTabWidth;
	private int selectedTabIndex;
	private Runnable tabSelector;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		setFillViewport(lockedExpanded);

		int childCount = tabLayout.getChildCount();
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			maxTabWidth = childCount > 2 ? (int) (width * 0.4f) : width / 2;
		} else {
			maxTabWidth = -1;
		}

		int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (lockedExpanded && oldWidth != getMeasuredWidth()) {
			setCurrentItem(selectedTabIndex);
		}
	}

	private void animateToTab(int position) {
		final View tabView = tabLayout.getChildAt(position);
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
		tabSelector = new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
				tabSelector = null;
			}
		};
		post(tabSelector);
	}

	/**
	 * The published TabPageIndicator also overrides onAttachedToWindow to post a pending tab
	 * selector again; this stub does not, so a scroll cancelled on detach is not resumed on
	 * reattach.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
	}

	public void setTabAdapter(TabAdapter tabAdapter) {
		this.tabAdapter = tabAdapter;
		if (viewPager != null) {
			notifyDataSetChanged();
		}
	}

	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		int count = viewPager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			View tabView = tabAdapter.getView(i, maxTabWidth);
			tabView.setFocusable(true);
			tabView.setOnClickListener(tabClickListener);
			ViewGroup.LayoutParams params = tabView.getLayoutParams();
			tabLayout.addView(tabView, params != null ? params
					: new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		if (selectedTabIndex >= count) {
			selectedTabIndex = count - 1;
		}
		setCurrentItem(selectedTabIndex);
		requestLayout();
	}

	/**
	 * The published TabPageIndicator throws IllegalStateException when no ViewPager is bound yet;
	 * this stub uses viewPager unchecked, so a call before setViewPager fails with a
	 * NullPointerException instead.
	 */
	public void setCurrentItem(int item) {
		selectedTabIndex = item;
		viewPager.setCurrentItem(item);

		int tabCount = tabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			View child = tabLayout.getChildAt(i);
			boolean isSelected = i == item;
			child.setSelected(isSelected);
			if (isSelected) {
				animateToTab(item);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}
}
