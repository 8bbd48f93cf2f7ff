/*
 * Supplies the private-message screen with the plain chat list adapter by filling the adapter hook
 * that the base fragment declares.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;

import com.qualeto.android.controller.adapter.BaseChatInfosListAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;

public class PrivateMsgFragment extends BasePrivateMsgFragment {

	/**
	 * Returns a new adapter on each call, built from the activity context, login user and image
	 * loader that the base class passes in.
	 */
	@Override
	protected BaseChatInfosListAdapter createAdapter(Context activityContext,
			MobileUser loginUser, ImageLoader imageLoader) {
		return new BaseChatInfosListAdapter(activityContext, loginUser,
				imageLoader);
	}
}
