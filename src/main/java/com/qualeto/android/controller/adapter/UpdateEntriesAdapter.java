/*
 * Update list adapter whose row holders come from the shared UpdateItemFactory, chosen by view
 * type.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;

public class UpdateEntriesAdapter extends BaseUpdateEntriesAdapter {
	public UpdateEntriesAdapter(Context context) {
		super(context);
	}

	@Override
	protected UpdateItem createUpdateItem(int viewType, View convertView) {
		UpdateItemFactory factory = UpdateItemFactory.getInstance();
		return factory.create(viewType, convertView);
	}
}
