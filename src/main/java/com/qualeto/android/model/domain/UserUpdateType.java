/*
 * Update kinds, each holding a string resource id for a URI component; getUri returns that id, not
 * the string.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.commons.R;

public enum UserUpdateType {
	UPDATE(R.string.uri_user_component),
	LIKED_ITEM(R.string.uri_user_like_items_component)
	;
	private int uri;

	private UserUpdateType(int uri) {
		this.uri = uri;
	}

	public int getUri() {
		return uri;
	}
}
