/*
 * Generic base for comment list adapters. It holds the comments, answers count, item and id from
 * them, and leaves getView to subclasses. The image loader comes from the context's RoboGuice
 * injector.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.qualeto.android.model.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public abstract class CommentListAdapter<U> extends BaseAdapter {
	protected Context context;
	protected ImageLoader imageLoader;
	protected List<U> comments = new ArrayList<U>();

	public CommentListAdapter(Context context) {
		this.context = context;
		this.imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
	}

	public void setCommentList(List<U> commentList, boolean append) {
		// A non-append call starts a fresh list, and the caller's entries are copied into it. For
		// example, two loads of 20 with append true give 40 rows.
		if (!append) {
			comments = new ArrayList<U>();
		}
		comments.addAll(commentList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public U getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
