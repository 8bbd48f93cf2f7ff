package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.view.TopBar;

public class NotificationSettingActivity extends BaseNotificationSettingActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the friend-join row hidden, the comment-liked row takes the bottom rounded-corner
        // background.
        pushNotificationFriendJoin.setVisibility(View.GONE);
        pushNotificationCommentLiked.setBackgroundResource(R.drawable.round_corner_item_below_bg);
    }

    @Override
    protected boolean isPushImportantNews() {
        // Read from local preferences; true when nothing was saved.
        return prefHelper.get(Boolean.class, R.id.push_important_news, true);
    }

    @Override
    protected boolean getSyncPushImportantNews(boolean checked) {
        // Stores the choice locally, then returns the base class's isPushImportantNews, not this
        // override.
        prefHelper.save(checked, R.id.push_important_news);
        return super.isPushImportantNews();
    }

    @Override
    protected void initTopBar() {
        topBar.setTitle(getResources().getString(R.string.notification_setting_text));
    }
}
