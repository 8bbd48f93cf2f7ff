/*
 * Registration screen whose only addition to its base class is giving the injected top bar the
 * register title.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

public class RegistrationActivity extends BaseRegistrationActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.register));
	}
}
