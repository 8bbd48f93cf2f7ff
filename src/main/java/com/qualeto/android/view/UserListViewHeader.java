/*
 * Concrete header that only passes its activity and skin mode on to BaseUserListViewHeader.
 */
package com.qualeto.android.view;

import android.app.Activity;

import com.qualeto.android.model.domain.SkinMode;

public class UserListViewHeader extends BaseUserListViewHeader {

	public UserListViewHeader(Activity activity, SkinMode skinMode) {
		super(activity, skinMode);
	}
}
