/*
 * Linear layout for one tab that remembers its index and caps its width at maxTabWidth when that
 * value is positive.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.widget.LinearLayout;

public class TabView extends LinearLayout {
	private int index;
	private int maxTabWidth;

	public TabView(Context context, int index, int maxTabWidth) {
		super(context);
		this.index = index;
		this.maxTabWidth = maxTabWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Remeasures at exactly the cap when the first pass is wider: content measuring 300 px
		// with a 200 px cap ends at 200 px.
		if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	public int getIndex() {
		return index;
	}
}
