/*
 * Pairs the icon resource id and the name resource id of a share entry.
 */
package com.qualeto.android.model.domain;

public class ShareItemResource {

	private int iconResId;
	private int nameResId;

	public ShareItemResource(int iconResId, int nameResId) {
		this.iconResId = iconResId;
		this.nameResId = nameResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getNameResId() {
		return nameResId;
	}
}
