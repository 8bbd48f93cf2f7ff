/*
 * Shows the sync settings screen, whose layout is bound through the ContentView annotation.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_weibo_setting)
public class WeiboSettingActivity extends BaseWeiboSettingActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initViews() {
		// The title joins the setting label, a hyphen and the base class's weiboName, e.g.
		// "Label-Name". It is set before the base initViews runs.
		topBar.setTitle(getString(R.string.weibo_sync_setting)
				+ "-" + weiboName);
		super.initViews();
	}

}
