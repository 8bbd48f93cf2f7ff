package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserListActivity;
import com.qualeto.android.controller.adapter.CommentPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseCommentHandler {

    public interface CommentOperationCallback {
        void onCommentLiked(MobileCommentDetail detail);

        void onCommentDeleted(String commentId);
    }

    protected Activity activity;
    private UserService userService;
    private CommentOperationCallback callback;

    public BaseCommentHandler(Activity activity, UserService userService,
            LoadUserDetailInfoTask loadUserDetailInfoTask, CommentOperationCallback callback) {
        this.activity = activity;
        this.userService = userService;
        this.callback = callback;
    }

    public void clickOnComment(View view, SkinMode skinMode) {
        final MobileCommentDetail detail = (MobileCommentDetail) view.getTag();
        final MobileComment comment = detail.getComment();

        final List<Integer> menuResIds = new ArrayList<Integer>();
        menuResIds.add(R.string.menu_item_name_reply);
        menuResIds.add(detail.isLikedByLogin() ? R.string.menu_item_name_unlike_comment
                : R.string.menu_item_name_like_comment);
        if (detail.getLikeCount() > 0) {
            menuResIds.add(R.string.menu_item_name_comment_like_users);
        }
        if (comment.getRepliedCommentId() != null) {
            menuResIds.add(R.string.menu_item_name_comment_dialog);
        }
        if (isLoginUserComment(comment)) {
            menuResIds.add(R.string.menu_item_name_delete_comment);
        }
        menuResIds.add(R.string.menu_item_name_cancel);

        new ListPopupMenu<Integer>(activity, skinMode) {
            @Override
            protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                return new CommentPopupMenuAdapter(context, menuResIds, comment.getUser().getScreenName());
            }

            @Override
            protected void onMenuItemClicked(View v, int position) {
                // library resource ids are not constant, so no switch here
                int stringResId = getTagContent(v);
                if (stringResId == R.string.menu_item_name_reply) {
                    reply(detail);
                } else if (stringResId == R.string.menu_item_name_like_comment
                        || stringResId == R.string.menu_item_name_unlike_comment) {
                    like(detail);
                } else if (stringResId == R.string.menu_item_name_comment_like_users) {
                    BaseUserListActivity.startFrom(activity, comment.getId(), UserListIdType.COMMENT_ID);
                } else if (stringResId == R.string.menu_item_name_comment_dialog) {
                    showCommentDialog(detail);
                } else if (stringResId == R.string.menu_item_name_delete_comment) {
                    new DeleteCommentTask(activity, comment.getId()).execute();
                }
            }
        }.show();
    }

    protected abstract void reply(MobileCommentDetail detail);

    protected abstract void showCommentDialog(MobileCommentDetail detail);

    private boolean isLoginUserComment(MobileComment comment) {
        return userService.isLoggedIn() && comment.getUser().getScreenName() != null
                && comment.getUser().getScreenName().equals(userService.getLoginUserInfo().getUser().getScreenName());
    }

    private void like(final MobileCommentDetail detail) {
        new LikeCommentTask(activity, detail).execute();
    }

    private class LikeCommentTask extends ProgressWithLoginAccessTask<Void> {
        @Inject
        private HttpHelper httpHelper;
        private MobileCommentDetail detail;

        LikeCommentTask(Context context, MobileCommentDetail detail) {
            super(context);
            this.detail = detail;
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", detail.getComment().getId());
            httpHelper.post(detail.isLikedByLogin() ? "comment/like/delete" : "comment/like/add", params);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            callback.onCommentLiked(detail);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_like_comment_error, Toast.LENGTH_SHORT);
        }
    }

    private class DeleteCommentTask extends ProgressWithLoginAccessTask<Void> {
        @Inject
        private HttpHelper httpHelper;
        private String commentId;

        DeleteCommentTask(Context context, String commentId) {
            super(context);
            this.commentId = commentId;
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", commentId);
            httpHelper.post("comment/delete", params);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            callback.onCommentDeleted(commentId);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ToastUtil.show(context, R.string.toast_delete_comment_error, Toast.LENGTH_SHORT);
        }
    }
}
