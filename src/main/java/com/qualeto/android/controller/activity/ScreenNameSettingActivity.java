/*
 * Gives the base screen-name settings screen its top bar: a title, plus a right-hand save button
 * whose click calls the inherited updateScreenName. Its strings come from the commons R class.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

public class ScreenNameSettingActivity extends BaseScreenNameSettingActivity{
	@Inject private TopBar topBar;

	@Override
	protected void initTopbar() {
		topBar.setTitle(getString(R.string.title_setting_screenname));
		topBar.setRightBtn(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateScreenName();
            }
        });
	}
}
