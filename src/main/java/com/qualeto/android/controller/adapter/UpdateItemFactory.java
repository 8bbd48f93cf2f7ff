package com.qualeto.android.controller.adapter;

import android.view.View;

/**
 * Maps update view types to holder classes: like, comment and comment-like updates each get their
 * own holder.
 */
public class UpdateItemFactory implements IUpdateItemFactory {
	private static UpdateItemFactory factory;

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static UpdateItemFactory getInstance() {
		if (factory == null) {
			factory = new UpdateItemFactory();
		}
		return factory;
	}

	@Override
	public UpdateItem create(int viewType, View convertView) {
		UpdateItem item;
		switch (viewType) {
		case BaseUpdateEntriesAdapter.TYPE_LIKE_UPDATE:
			item = new BaseLikeUpdateItem(convertView);
			break;
		case BaseUpdateEntriesAdapter.TYPE_COMMENT_UPDATE:
			item = new CommentUpdateItem(convertView);
			break;
		case BaseUpdateEntriesAdapter.TYPE_COMMENT_LIKE_UPDATE:
			item = new CommentLikeUpdateItem(convertView);
			break;
		default:
			// Any view type other than the three update types fails immediately.
			throw new RuntimeException("Invalid viewType: " + viewType);
		}

		return item;
	}
}
