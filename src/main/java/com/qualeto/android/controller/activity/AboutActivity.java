/*
 * Sets the injected top bar's title to the about-us string; the rest of the screen comes from the
 * base about activity.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.view.TopBar;

public class AboutActivity extends BaseAboutActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.about_us));
	}

}
