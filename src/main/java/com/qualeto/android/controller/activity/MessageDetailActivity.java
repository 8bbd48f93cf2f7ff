package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.view.TopBar;

public class MessageDetailActivity extends BaseMessageDetailActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// Title is the friendName field from the base class.
		topBar.setTitle(friendName);
	}
	
}
