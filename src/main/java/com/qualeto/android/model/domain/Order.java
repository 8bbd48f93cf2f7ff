/*
 * Lists the sort orders, each tied to the drawable resource shown for it.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.commons.R;

public enum Order {
	TIME_DESC(R.drawable.ic_sort_by_time),
	HOT_DESC(R.drawable.ic_sort_by_hot)
	;
	private final int imageResId;

	private Order(int imageResId) {
		this.imageResId = imageResId;
	}

	public int getImageResId() {
		return imageResId;
	}
}
