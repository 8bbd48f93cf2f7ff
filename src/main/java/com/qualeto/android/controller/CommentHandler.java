package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.qualeto.android.controller.activity.BaseCommentDialogActivity;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.activity.CommentDialogActivity;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import roboguice.RoboGuice;

public class CommentHandler extends BaseCommentHandler {
    private ImageLoader imageLoader;

    public CommentHandler(Activity activity, UserService userService,
            LoadUserDetailInfoTask loadUserDetailInfoTask, CommentOperationCallback callback) {
        super(activity, userService, loadUserDetailInfoTask, callback);
        imageLoader = RoboGuice.getInjector(activity).getInstance(ImageLoader.class);
    }

    public void clickOnComment(View view) {
        clickOnComment(view, imageLoader.skinMode());
    }

    @Override
    protected void reply(MobileCommentDetail detail) {
        MobileComment comment = detail.getComment();
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("itemId", comment.getItemId() != null ? comment.getItemId()
                : activity.getIntent().getStringExtra("itemId"));
        intent.putExtra("rcid", comment.getId());
        intent.putExtra("replyTo", comment.getUser().getScreenName());
        activity.startActivityForResult(intent, 21);
    }

    @Override
    protected void showCommentDialog(MobileCommentDetail detail) {
        Intent intent = new Intent(activity, CommentDialogActivity.class);
        intent.putExtra(BaseCommentDialogActivity.EXTRA_COMMENT_ID, detail.getComment().getId());
        activity.startActivity(intent);
    }
}
