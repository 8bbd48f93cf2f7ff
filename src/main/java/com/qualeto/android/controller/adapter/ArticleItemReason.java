/*
 * Holds a reason line placed at the top of a content layout. The constructor inflates the view
 * without attaching it, then inserts it at index 0. display hides the line for a null reason, or
 * shows the text coloured for the loader's current skin mode.
 */
package com.qualeto.android.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;

public class ArticleItemReason {
	private TextView reasonView;

	public ArticleItemReason(LinearLayout contentLayout) {
		reasonView = (TextView) LayoutInflater.from(contentLayout.getContext()).inflate(R.layout.article_item_reason,
				contentLayout, false);
		contentLayout.addView(reasonView, 0);
	}

	public void display(ImageLoader imageLoader, String reason) {
		if (reason == null) {
			reasonView.setVisibility(View.GONE);
		} else {
			reasonView.setText(reason);
			reasonView.setVisibility(View.VISIBLE);
			Utils.updateTextColor(reasonView, R.color.color_8, R.color.color_9, imageLoader.skinMode());
		}
	}
}
