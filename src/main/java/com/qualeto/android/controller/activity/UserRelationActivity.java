/*
 * Lists a user's relations, with the title looked up in the base map by the current relation type,
 * and loads them with the base LoadUserRelationsTask unchanged. Clicking a row opens that user's
 * profile.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.view.TopBar;

public class UserRelationActivity extends BaseUserRelationActicity {

	@Inject
	private TopBar topBar;

	@Override
	protected  BaseUserRelationActicity.LoadUserRelationsTask createLoadUserRelationTask() {
		return new BaseUserRelationActicity.LoadUserRelationsTask(this);
	}

    @Override
	protected void initTopBar() {
		topBar.setTitle(userPageRelationTypeNameMap.get(userPageRelationType));
	}

	@Override
	public void clickOnUser(View view) {
        // The clicked view's tag must hold the user's screen name as a String, or this cast
        // throws.
        UserActivity.startFrom(this, (String) view.getTag());
	}
}
