/*
 * A screen for writing a comment, reply or repost. Its top bar title depends on which screen names
 * are present, and its publish button calls clickOnPublish. It also manages a checkbox for syncing
 * the comment to a linked SINA or QQ account. When the edit layout is set up, the server's
 * syncComment flag is loaded only if the user has linked app accounts. A click checks the link,
 * posts the new state and restores the old state if the post fails. weiboSyncStat holds the state
 * last loaded or being sent.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_comment)
public class CommentActivity extends BaseCommentActivity {
    @InjectView(R.id.layout_edit_container)
    private LinearLayout layoutEditContainer;
    @InjectView(R.id.sync_check_box)
    private CheckBox syncCheck;

    @Inject
    private TopBar topBar;

    private boolean weiboSyncStat;

    @Override
    protected void initTopBar(String replyToWeiboScreenName, String repliedUserScreenName) {
        // A repost name takes priority over a replied-to user; with neither, the plain comment
        // title is used.
        if (replyToWeiboScreenName == null) {
            if (repliedUserScreenName == null) {
                topBar.setTitle(getString(R.string.comment));
            } else {
                topBar.setTitle(getString(R.string.reply_to, repliedUserScreenName));
            }
        } else {
            topBar.setTitle(getString(R.string.menu_item_name_repost));
        }
        topBar.setRightBtn(getString(R.string.publish), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnPublish();
            }
        });
    }

    @Override
    protected void updateBtnState(boolean enabled) {
        topBar.getRightTextButton().setEnabled(enabled);
    }

    @Override
    protected void initEditLayout() {
        super.initEditLayout();
        loadUserDetailInfoTask.execute(this, true,
                new LoadUserDetailInfoTask.LoadCallback() {
                    @Override
                    protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                        // With no linked app accounts the box is unchecked without asking the
                        // server.
                        if (userDetailInfo.getUserDetail().getAppUserNames().size() != 0) {
                            new LoadCommentSyncSettingTask(getApplicationContext()).execute();
                        } else {
                            syncCheck.setChecked(false);
                        }
                    }
                });

        syncCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserDetailInfoTask.execute(CommentActivity.this, false,
                        new LoadUserDetailInfoTask.LoadCallback() {
                            @Override
                            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                                Map<MobileSocialConnectApp, String> appNames = userDetailInfo.getUserDetail().getAppUserNames();
                                // The click has already flipped the box, so toggle() flips it back
                                // when neither SINA nor QQ is linked, and a toast explains why.
                                if (!appNames.containsKey(MobileSocialConnectApp.SINA)
                                        && !appNames.containsKey(MobileSocialConnectApp.QQ)) {
                                    syncCheck.toggle();
                                    ToastUtil.show(getApplicationContext(), R.string.toast_weibo_not_bind, Toast.LENGTH_SHORT);
                                } else {
                                    // The new state is stored before posting so onException can
                                    // restore the opposite value.
                                    weiboSyncStat = syncCheck.isChecked();
                                    new UpdateCommentSyncSettingTask(getApplicationContext()).execute();
                                }
                            }
                        });
            }
        });
    }

    /**
     * fromContext must be an Activity because of the cast; both overloads use request code 21.
     */
    public static void startFrom(Context fromContext, String itemId) {
        Intent intent = new Intent(fromContext, CommentActivity.class);
        intent.putExtra("itemId", itemId);
        ((Activity) fromContext).startActivityForResult(intent, 21);
    }

    public static void startFrom(Context fromContext, String itemId, String replyTo, String repostComment, String replyToWeiboScreenName) {
        Intent intent = new Intent(fromContext, CommentActivity.class);
        intent.putExtra("itemId", itemId);
        // replyTo is added only when non-null; the other two extras are always put, even when
        // null.
        if (replyTo != null) {
            intent.putExtra("replyTo", replyTo);
        }
        intent.putExtra("repostComment", repostComment);
        intent.putExtra("replyToWeiboScreenName", replyToWeiboScreenName);
        ((Activity) fromContext).startActivityForResult(intent, 21);
    }

    private class LoadCommentSyncSettingTask extends QualetoAsyncTask<Boolean> {
        protected LoadCommentSyncSettingTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {
            // A GET with no parameters reads the reply's "syncComment" field as a Boolean.
            return CommentActivity.this.httpHelper.get("setting/sync/comment", Collections.<String, Object>emptyMap(),
                    Boolean.class, "syncComment");
        }

        @Override
        protected void onSuccess(Boolean sync) throws Exception {
            syncCheck.setChecked(sync);
            weiboSyncStat = sync;
        }
    }

    private class UpdateCommentSyncSettingTask extends QualetoAsyncTask<Void> {
        protected UpdateCommentSyncSettingTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("sync", weiboSyncStat);
            // The reply body is not read; success is only the absence of an exception.
            CommentActivity.this.httpHelper.postNoResponse("setting/sync/comment", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            syncCheck.setChecked(weiboSyncStat);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            // Restores the value from before the click. Example: the user checks the box (true),
            // the post fails, and state and box go back to false.
            weiboSyncStat = !weiboSyncStat;
            syncCheck.setChecked(weiboSyncStat);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_sync_comment_setting_error, Toast.LENGTH_SHORT);
        }
    }
}
