/*
 * Lets a logged-in user write a comment on an item, optionally as a reply to another comment or
 * prefilled as a repost, and posts it to the server. onCreate sends a user who is not logged in to
 * BaseLoginActivity and finishes. Otherwise it restores the reply context from extras and builds
 * the edit area. Every length measurement, both the live counter and the check in clickOnPublish,
 * is taken on the text after completeComment adds the "@name:" reply prefix. Publishing first
 * loads the user's detail info so a first-comment prompt dialog can be shown before AddCommentTask
 * posts and returns the new comment as the activity result.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseCommentActivity
    extends EditActivity
{
    /**
     * The same five keys are written in onSaveInstanceState and read back in onCreate through
     * getExtras, so a recreated activity rebuilds the same reply context.
     */
    private static final String EXTRA_ITEM_ID = "itemId";

    /**
     * Sent to the server as the "rcid" parameter and handed back in the result intent; it may be
     * null when the comment is not a reply.
     */
    private static final String EXTRA_REPLIED_COMMENT_ID = "rcid";

    private static final String EXTRA_REPLIED_USER_SCREEN_NAME = "replyTo";
    
    private static final String EXTRA_REPLY_TO_WEIBO_SCREEN_NAME = "replyToWeiboScreenName";
    
    private static final String EXTRA_REPOST_COMMENT = "repostComment";

    private String itemId;

    private String repliedCommentId;

    private String repliedUserScreenName;

    /**
     * When non-null, initEditLayout prefills the edit box with a repost line built from this text
     * and replyToWeiboScreenName.
     */
    private String repostComment;
    
    private String replyToWeiboScreenName;

    @Inject
    protected HttpHelper httpHelper;

    @Inject
    protected LoadUserDetailInfoTask loadUserDetailInfoTask;

    @Inject
    protected UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The early exit skips all field and view setup, so nothing below may assume this activity
        // was initialised when the user is not logged in.
        if (!userService.isLoggedIn()) {
            BaseLoginActivity.startWithNext(this);
            finish();
        } else {
            Bundle extras = getExtras(savedInstanceState);
            itemId = extras.getString(EXTRA_ITEM_ID);
            repliedCommentId = extras.getString(EXTRA_REPLIED_COMMENT_ID);
            repliedUserScreenName = extras.getString(EXTRA_REPLIED_USER_SCREEN_NAME);
            repostComment = extras.getString(EXTRA_REPOST_COMMENT);
            replyToWeiboScreenName = extras.getString(EXTRA_REPLY_TO_WEIBO_SCREEN_NAME);
            // The fields must be assigned first, because initEditLayout reads repostComment and
            // replyToWeiboScreenName to decide the initial text.
            initTopBar(replyToWeiboScreenName, repliedUserScreenName);
            initEditLayout();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Null fields are stored as null, so a plain comment, with no reply or repost, round-trips
        // unchanged.
        outState.putString(EXTRA_ITEM_ID, itemId);
        outState.putString(EXTRA_REPLIED_COMMENT_ID, repliedCommentId);
        outState.putString(EXTRA_REPLIED_USER_SCREEN_NAME, repliedUserScreenName);
        outState.putString(EXTRA_REPOST_COMMENT, repostComment);
        outState.putString(EXTRA_REPLY_TO_WEIBO_SCREEN_NAME, replyToWeiboScreenName);
        super.onSaveInstanceState(outState);
    }
    
    protected void clickOnPublish()
    {
        // The "@name:" reply prefix counts against CONTENT_MAX_LENGTH, so a reply leaves less room
        // than a plain comment.
        int length = Utils.getDisplayLength(completeComment(editBox.getText().toString()));
        if (length > Constants.CONTENT_MAX_LENGTH) {
            ToastUtil.show(getApplicationContext(),
                String.format(getString(R.string.toast_comment_text_limit), Constants.CONTENT_MAX_LENGTH), Toast.LENGTH_SHORT);
        } else {
            // Over-length text only shows a toast. Otherwise the user's detail info is loaded so
            // the FIRST_COMMENT prompt can be checked before anything is posted.
            loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback()
            {
                @Override
                protected void onSuccess(Context context, UserDetailInfo userDetailInfo)
                {
                    // Without the FIRST_COMMENT prompt, the comment is posted only from the
                    // dialog's onClickButton1, which also records the prompt. With it, the comment
                    // is posted straight away.
                    if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_COMMENT)) {
                        new UserPromptDialogBuilder(context, R.string.first_action_hint_like_comment) {
                            @Override
                            public void onClickButton1()
                            {
                                new AddCommentTask(context).execute();
                                new AddPromptTask(context).execute(MobilePrompt.FIRST_COMMENT);
                            }
                        }.show();
                    } else {
                        new AddCommentTask(context).execute();
                    }
                }
            });
        }
    }
    
    @Override
    protected void initEditLayout(){
        super.initEditLayout();
        
        // Recomputes the remaining-length counter and the publish button state after every edit.
        editBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateCommentState(editBox.getText().toString());
            }
        });
        // Example: repostComment "nice" with replyToWeiboScreenName "bob" puts "//@bob:nice" in
        // the box. The explicit updateCommentState call below also sets the counter and button for
        // the empty case.
        String comment;
        if (repostComment == null) {
            editBox.setHint(R.string.comment_edit_hint);
            comment = "";
        } else {
            comment = "//@" + replyToWeiboScreenName + ":" + repostComment;
            editBox.setText(comment);
        }
        updateCommentState(comment);
    }
    
    private void updateCommentState(String content)
    {
        // The counter shows CONTENT_MAX_LENGTH minus the display length of the prefixed text, so
        // it goes negative once the text is over the limit.
        delete.setText(String.valueOf(Constants.CONTENT_MAX_LENGTH - Utils.getDisplayLength(completeComment(content))));
        // The enabled state depends on the raw content only, so the reply prefix alone never
        // enables publishing.
        updateBtnState(content.length() > 0);
    }
    
    private String completeComment(String content)
    {
        // Example: repliedUserScreenName "amy" and content "hi" give "@amy:hi". With a null name
        // the content is returned as is.
        return (repliedUserScreenName == null ? "" : "@" + repliedUserScreenName + ":") + content;
    }

    protected abstract void initTopBar(String replyToWeiboScreenName, String repliedUserScreenName);
    protected abstract void updateBtnState(boolean enable);

    /**
     * Opens the at-user list for a result, tagged with request_code_at_user_list_activity.
     */
    public void showAtUserListPage(View view)
    {
    	Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null,
                R.id.request_code_at_user_list_activity);
    }
    
    /**
     * Posts the comment to "comment/add" behind a progress indicator. On success it ends the
     * activity with RESULT_OK and the new comment's data.
     */
    private class AddCommentTask
        extends ProgressWithLoginAccessTask<JsonNode>
    {
        protected AddCommentTask(Context context)
        {
            super(context, R.string.progressing_text_comment);
        }

        @Override
        public JsonNode call()
            throws Exception
        {
            // "c" is the prefixed text read from editBox when the request is built. "rcid" may be
            // null for a plain comment.
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("id", itemId);
            httpParams.put("c", getCompleteComment());
            httpParams.put("rcid", repliedCommentId);
            return httpHelper.post("comment/add", httpParams);
        }

        @Override
        protected void onSuccess(JsonNode jsonNode)
            throws Exception
        {
            ToastUtil.show(BaseCommentActivity.this, R.string.toast_comment_succeed, Toast.LENGTH_SHORT);
            Intent intent = new Intent();
            // The response must contain a "commentId" field. The intent returns the id, the full
            // prefixed text and the replied comment id so the caller can show the new comment.
            intent.putExtra("commentId", jsonNode.get("commentId").getTextValue());
            intent.putExtra("comment", getCompleteComment());
            intent.putExtra("rcid", repliedCommentId);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        protected void processOwnException(Exception e)
            throws RuntimeException
        {
            // Failure only shows a toast and leaves the activity open, so the user can publish
            // again.
            ToastUtil.show(context, R.string.toast_comment_error, Toast.LENGTH_SHORT);
        }

        private String getCompleteComment()
        {
            // Reads editBox each time it is called, so the request and the result intent each use
            // the box's text at that moment.
            return completeComment(editBox.getText().toString());
        }
    }
}
