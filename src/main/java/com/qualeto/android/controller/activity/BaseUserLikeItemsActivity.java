/*
 * Lists the items a user has liked, using the updates list with LIKED_ITEM and the
 * activity_user_like_items layout; tapping a user opens that user's profile page from the view's
 * tag.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserUpdateType;

public abstract class BaseUserLikeItemsActivity extends BaseUserUpdatesActivity {

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user_like_items);
	}

	public static void startFrom(Context context, String screenName) {
		startFrom(context, screenName, UserUpdateType.LIKED_ITEM);
	}

	@Override
	public void clickOnUser(View view) {
		BaseUserActivity.startFrom(BaseUserLikeItemsActivity.this,
				(String) view.getTag());
	}

}
