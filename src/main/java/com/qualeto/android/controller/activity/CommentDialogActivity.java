/*
 * A dialog-style comment screen that sets the dialog title on the top bar and supplies a
 * CommentHandler for the base class.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.TopBar;

public class CommentDialogActivity extends BaseCommentDialogActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.comment_dialog));
    }

    @Override
    protected BaseCommentHandler createCommentHandler(Activity context, UserService userService,
                                                      LoadUserDetailInfoTask loadLoginUserDetailInfo) {
        // The handler gets the three values the base class passes in, plus this activity.
        return new CommentHandler(context, userService, loadLoginUserDetailInfo, this);
    }
}
