/*
 * Share screen that hides the "at" button after the base onCreate has run. The top-bar title names
 * the target network: the sina_weibo string for SINA, and the qq_weibo string for every other
 * value. The base class's requests to set the right button or change its enabled state are routed
 * to the top bar.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_share)
public class ShareActivity extends BaseShareActivity {

    @Inject
    private TopBar topBar;
    @InjectView(R.id.at)
    private ImageButton at;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so that the injected view is already bound.
        at.setVisibility(View.GONE);
    }

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.share_to, getString(appToShare == MobileSocialConnectApp.SINA ? R.string.sina_weibo : R.string.qq_weibo)));

        super.initTopBar();
    }

    @Override
    protected void updateTopBarButton(int rightBtnRes, View.OnClickListener onClickListener) {
        topBar.setRightBtn(getString(rightBtnRes), onClickListener);
    }

    @Override
    protected void updateBtnState(boolean enabled) {
        // Acts on the top bar's text-style right button, the kind that updateTopBarButton creates
        // through setRightBtn with a string.
        topBar.getRightTextButton().setEnabled(enabled);
    }

}
