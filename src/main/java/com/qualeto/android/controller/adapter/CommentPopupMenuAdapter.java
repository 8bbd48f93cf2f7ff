/*
 * Popup menu whose items are string resource ids. Each id is formatted with the screen name as its
 * argument before display.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;

import java.util.List;

public class CommentPopupMenuAdapter extends PopupMenuAdapter<Integer> {
	private String screenName;

	public CommentPopupMenuAdapter(Context context, List<Integer> menuResIds, String screenName) {
		super(context, menuResIds, R.layout.menu_list_item);
		this.screenName = screenName;
	}

	@Override
	protected String displayText(int index) {
		return getContext().getString(getItem(index), screenName);
	}
}
