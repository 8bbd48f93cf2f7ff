/*
 * Picks a friend to mention: tapping an entry returns its screen name in the "friendName" extra
 * with RESULT_OK and closes this screen.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

public class AtUserListActivity extends AbstractReceiverListActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void onReceiverItemClick(String screenName) {
		Intent intent = new Intent();
		intent.putExtra("friendName", screenName);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.select_friend));
	}

}
