/*
 * User list screen that titles its top bar by list type. It shows article likers when the id type
 * is ITEM_ID and comment likers for any other type.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.view.TopBar;

public class UserListActivity extends BaseUserListActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(userListIdType == UserListIdType.ITEM_ID ? R.string.title_article_likers
				: R.string.title_comment_likers));
	}
}
