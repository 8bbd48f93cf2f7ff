/*
 * Fills in BaseFeedbackActivity's top-bar hooks: a Feedback title and a right-hand Send button
 * that calls send().
 */
package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

public class FeedbackActivity extends BaseFeedbackActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.feedback));

        topBar.setRightBtn(
                getString(R.string.send),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        send();
                    }
                }
        );
    }

    /**
     * The Send button is enabled only while the base class reports valid input.
     */
    @Override
    protected void updateBtnState(boolean isValid) {
        topBar.getRightTextButton().setEnabled(isValid);
    }
}
