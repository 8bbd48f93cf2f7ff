/*
 * User profile screen built on BaseUserActivity. It supplies the header view, the updates adapter
 * and a comment handler, and sets the top bar, which gets a private-message button only when the
 * profile is not the logged-in user's. Notification changes are reported to the caller as
 * RESULT_OK. When back is released and no MainActivity is registered, MainActivity is opened first
 * so the user does not leave the app.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.UserListViewHeader;

public class UserActivity extends BaseUserActivity {

    @Inject
    private TopBar topBar;
    @Inject
    private ActivityService activityService;
    @Inject
    private ArticlePageFactory articlePageFactory;

    @Override
    protected UserListViewHeader createHeaderView() {
        return new UserListViewHeader(UserActivity.this, imageLoader.skinMode());
    }

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.user_activity_title));
        if (!isLoginUser()) {
            topBar.setRightBtn(R.drawable.ic_private_message, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UserActivity.this, MessageDetailActivity.class);
                    // The viewed user's screenName is passed to the message screen as
                    // "friendName".
                    intent.putExtra("friendName", screenName);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void updateNotificationCount() {
        // The only effect is that the caller, started through startFrom with request code 59,
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Default key handling still runs after MainActivity is launched.
        if (keyCode == KeyEvent.KEYCODE_BACK && !activityService.contains(MainActivity.class)) {
            MainActivity.startFrom(this);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
        return new UpdateEntriesAdapter(this);
    }

    @Override
    protected CommentHandler getCommentHandler() {
        // Uses loadUserUpdatesTask's filename, so the task must already exist when this handler is
        // created.
        return new CommentHandler(this, userService, loadLoginUserDetailInfo, new ChangeCommentUpdatesCallback(
                fileHelper, updateEntriesAdapter, loadUserUpdatesTask.getFilename()));
    }

    public static void startFrom(Activity context, String screenName) {
        // Request code 59 is the value the starting activity's onActivityResult sees. The bundle
        // asks for the UPDATE listing of the given screen name.
        Utils.startActivityForResult(context, R.string.uri_user_component, createBundle(screenName,
                UserUpdateType.UPDATE), 59);
    }
}
