/*
 * Single-choice list for dialogs: each string is shown in a RadioButton row. Only the row at
 * initPosition is checked, and NIGHT mode swaps in dark background and text colours.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

import java.util.List;

public class RadioSelectionDialogAdapter<T> extends ArrayAdapter<String> {

	private SkinMode skinMode;
	private int initPosition;

	public RadioSelectionDialogAdapter(Context context, List<String> items,
			int initPosition) {
		// Resource id 0 because getView inflates radio_selection_item itself.
		super(context, 0, items);
		this.initPosition = initPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.radio_selection_item, parent, false);
		}
		// The cast relies on the radio_selection_item root being a RadioButton.
		RadioButton rb = (RadioButton) convertView;
		rb.setText(getItem(position));
		if (skinMode == SkinMode.NIGHT) {
			rb.setBackgroundColor(rb.getResources().getColor(R.color.color_15));
			rb.setTextColor(rb.getResources().getColor(R.color.color_12));
		}
		// Set on every bind, so a recycled row never keeps an earlier check mark.
		rb.setChecked(position == initPosition);
		return convertView;
	}

	public void setSkinMode(SkinMode skinMode) {
		this.skinMode = skinMode;
	}
}
