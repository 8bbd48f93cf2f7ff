/*
 * Builds the two comment tabs for the tab indicator: site comments at index 0 and weibo comments
 * at index 1. Each tab shows a title and a count. setCommentCount only updates the stored count
 * list, and a tab reads the new value the next time getView builds it.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.CommentTabView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

public class CommentTabAdapter implements TabPageIndicator.TabAdapter {
	private Context context;
	private LinearLayout.LayoutParams layoutParams;
	private List<Long> commentCounts;
	private ImageLoader imageLoader;
	private String[] titles;

	public CommentTabAdapter(Context context, LinearLayout.LayoutParams layoutParams, List<Long> commentCounts,
			ImageLoader imageLoader) {
		this.context = context;
		this.layoutParams = layoutParams;
		this.commentCounts = commentCounts;
		this.imageLoader = imageLoader;
		titles = new String[] { context.getString(R.string.site_comment), context.getString(R.string.weibo_comment) };
	}

	@Override
	public View getView(int index, int maxTabWidth) {
		CommentTabView tabView = new CommentTabView(context, index, maxTabWidth, titles[index], imageLoader);
		tabView.setCommentCount(String.valueOf(commentCounts.get(index)));
		// Each tab gets its own copy of the layout params, so the tabs never share one mutable
		// instance.
		tabView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
		return tabView;
	}

	public void setCommentCount(CommentListType type, long count) {
		// Uses the enum ordinal as the tab index, so CommentListType order must match the title
		// and count positions.
		commentCounts.set(type.ordinal(), count);
	}
}
