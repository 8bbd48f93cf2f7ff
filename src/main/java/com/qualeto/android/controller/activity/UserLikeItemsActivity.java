/*
 * Gives the base liked-items screen its top-bar title, taken from the commons R class, and a plain
 * UpdateEntriesAdapter bound to this activity.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.view.TopBar;

public class UserLikeItemsActivity extends BaseUserLikeItemsActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.liked_item));
	}

	@Override
	protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
		return new UpdateEntriesAdapter(this);
	}

}
