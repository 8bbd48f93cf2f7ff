/*
 * Base for popup menus backed by an ArrayAdapter. Each row is a fresh inflation of the given
 * layout with its menu_item_name text set from displayText. The row carries the raw item as its
 * tag, and gets a night background and text colour in NIGHT mode.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

import java.util.List;

public abstract class PopupMenuAdapter<T> extends ArrayAdapter<T> {
	private LayoutInflater mInflater;
	private int layoutResId;
	private SkinMode skinMode;

	public PopupMenuAdapter(Context context, List<T> objects, int layoutResId) {
		// Resource id 0 is passed because getView is overridden and never uses ArrayAdapter's own
		// layout.
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so night styling never has to be undone on a recycled row.
		View view = mInflater.inflate(layoutResId, null);
		TextView nameView = (TextView) view.findViewById(R.id.menu_item_name);
		nameView.setText(displayText(position));
		// The raw item, not its display text, goes in the tag for click handlers to read.
		nameView.setTag(this.getItem(position));
		if (skinMode == SkinMode.NIGHT) {
			Resources res = nameView.getResources();
			nameView.setBackgroundDrawable(res
					.getDrawable(R.drawable.common_list_item_night));
			nameView.setTextColor(res.getColor(R.color.color_12));
		}
		return view;
	}

	public void setSkinMode(SkinMode skinMode) {
		this.skinMode = skinMode;
	}

	protected abstract String displayText(int index);
}
