/*
 * Shows the private-message conversation with one user, loads it page by page from the server, and
 * lets the user send and delete messages. onCreate reads friendName, builds the views, creates one
 * LoadMessageDetailTask and calls fakePullRefresh on the list. The list's refresh listener runs
 * that same task each time, so its page counter persists and each non-empty load moves the next
 * pull to the following page. Sending and deleting each use a fresh task that updates the shared
 * MessageDetailListAdapter in place and sets RESULT_OK so the caller can tell the conversation
 * changed. Subclasses supply the top bar.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.MessageDetailListAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseMessageDetailActivity
    extends TrackedRoboActivity
{
    /**
     * Used both as the intent extra key and as the saved-state key, so a recreated activity
     * reopens the same conversation.
     */
    private static final String EXTRA_FRIEND_NAME = "friendName";

    /**
     * Protected so subclasses can read it. Every request in this class sends it as the "u"
     * parameter.
     */
    protected String friendName;

    private Button send;

    private EditText msgEditBox;

    private TextView msgEmpty;

    private MessageDetailListAdapter messageDetailListAdapter;

    private XListView messageDetailListView;

    /**
     * One instance is kept for the activity's lifetime because its pageNumber is the paging state.
     * A new instance would restart at page 0.
     */
    private LoadMessageDetailTask loadMessageDetailTask;

    @Inject
    private UserService userService;
    
    @Inject
    private HttpHelper httpHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read before any view is built or any task is created, since all three tasks send this
        // name.
        friendName = getExtras(savedInstanceState).getString(EXTRA_FRIEND_NAME);
        setContentView(R.layout.activity_message_detail);
        initTopBar();
        initContentView();
        initBottomView();
        // Must be assigned before fakePullRefresh, because the refresh listener registered in
        // initContentView dereferences this field.
        loadMessageDetailTask = new LoadMessageDetailTask(this);
        messageDetailListView.fakePullRefresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString(EXTRA_FRIEND_NAME, friendName);
        super.onSaveInstanceState(outState);
    }
    
    protected abstract void initTopBar();
    
    private void initBottomView()
    {
        send = (Button)findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String content = msgEditBox.getText().toString();
                // Empty text gets an inline error and over-limit text gets a toast. Only text
                // within 1..CONTENT_MAX_LENGTH by display length is sent.
                if (Utils.getDisplayLength(content) == 0) {
                    msgEditBox.setError(getString(R.string.not_null));
                } else if (Utils.getDisplayLength(content) > Constants.CONTENT_MAX_LENGTH) {
                    ToastUtil.show(getApplicationContext(), getString(R.string.words_out_of_limit), Toast.LENGTH_SHORT);
                } else {
                    new SendPrivateMsgTask(BaseMessageDetailActivity.this).execute(content);
                }
            }
        });
        // The remaining-count label appears only while the message spans more than one line. The
        // isShown checks avoid redundant visibility changes on each keystroke.
        final TextView wordLimit = (TextView)findViewById(R.id.word_limit);
        msgEditBox = (EditText)findViewById(R.id.message_edit_box);
        msgEditBox.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (msgEditBox.getLineCount() > 1) {
                    if (!wordLimit.isShown()) {
                        wordLimit.setVisibility(View.VISIBLE);
                    }
                    // Remaining count is CONTENT_MAX_LENGTH minus the text's display length and
                    // goes negative once over the limit. That is the same measure the send button
                    // checks.
                    wordLimit.setText(getString(R.string.words_remain_count,
                        String.valueOf(Constants.CONTENT_MAX_LENGTH - Utils.getDisplayLength(s.toString()))));
                } else {
                    if (wordLimit.isShown()) {
                        wordLimit.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }


    public void initContentView()
    {
        msgEmpty = (TextView)findViewById(R.id.msg_empty);
        messageDetailListView = (XListView)findViewById(R.id.msg_list);
        // The adapter is built from the logged-in user. The login info is dereferenced directly,
        // so this screen requires a logged-in user.
        messageDetailListAdapter = new MessageDetailListAdapter(this, userService.getLoginUserInfo()
                .getUser());
        messageDetailListView.setAdapter(messageDetailListAdapter);
        messageDetailListView.setOnRefreshListener(new XListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadMessageDetailTask.execute();
            }
        });
    }

    public void clearMessage(View view)
    {
        msgEditBox.setText("");
    }

    public void deleteMessage(View view)
    {
        // The clicked view's tag must hold an Integer list index, otherwise this cast fails.
        final int index = (Integer)view.getTag();
        ListPopupMenu<String> menuDialog = new ListPopupMenu<String>(this, imageLoader.skinMode())
        {
            @Override
            protected PopupMenuAdapter<String> createAdapter(Context context)
            {
                return new ListPopupMenuAdapter(context, R.array.dialog_private_msg_detail_long_click);
            }

            @Override
            protected void onMenuItemClicked(View view, int position)
            {
                // Only the first menu entry acts. It deletes the message at the captured index.
                // Other positions do nothing.
                if (position == 0) {
                    new DeletePrivateMsgTask(getContext()).execute(
                        messageDetailListAdapter.getIdByIndex(index), index);
                }
            }
        };
        menuDialog.show();
    }

    private class LoadMessageDetailTask
        extends QualetoAsyncTask<List<MobilePrivateMsg>>
    {
        /**
         * Starts at 0 and advances only after a non-empty page, so an empty result or a failure
         * leaves the next pull asking for the same page.
         */
        private int pageNumber;

        protected LoadMessageDetailTask(Context context)
        {
            super(context);
        }

        @Override
        public List<MobilePrivateMsg> call()
            throws Exception
        {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("u", friendName);
            // Sent as "p". The message list is read from the "messages" field of the response.
            httpParams.put("p", pageNumber);
            return httpHelper.get("message/detail", httpParams,
                new TypeReference<LinkedList<MobilePrivateMsg>>() {
                }, "messages");
        }

        @Override
        protected void onSuccess(List<MobilePrivateMsg> privateMsgs)
            throws Exception
        {
            // An empty first page shows the empty-conversation label. An empty later page only
            // reports that there are no earlier messages, and the counter is not advanced.
            if (privateMsgs.isEmpty()) {
                if (pageNumber == 0) {
                    msgEmpty.setVisibility(View.VISIBLE);
                } else {
                    ToastUtil.show(context, R.string.no_earlier_messages, Toast.LENGTH_SHORT);
                }
            } else {
                msgEmpty.setVisibility(View.GONE);
                // The page is reversed in place before it is handed to the adapter, so it is added
                // in the opposite order of the response.
                Collections.reverse(privateMsgs);
                messageDetailListAdapter.addPrivateMsg(privateMsgs);
                if (pageNumber == 0) {
                    // Only the first page scrolls to the last row. Later pages leave the scroll
                    // position alone.
                    messageDetailListView.setSelection(messageDetailListAdapter.getCount() - 1);
                }
                pageNumber++;
            }
        }

        @Override
        protected void onFinally()
            throws RuntimeException
        {
            // Ends the pull-to-refresh indicator so the list can be pulled again.
            messageDetailListView.onRefreshComplete();
        }

        @Override
        protected void processOwnException(Exception e)
            throws RuntimeException
        {
            // A load failure only shows a toast. pageNumber is unchanged, so the next pull retries
            // the same page.
            ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
    }

    private class SendPrivateMsgTask
        extends ProgressAsyncTask<JsonNode>
    {
        /**
         * Set by execute(String) before the task starts. Both call and onSuccess read it.
         */
        private String content;

        protected SendPrivateMsgTask(Context context)
        {
            super(context);
        }

        @Override
        public JsonNode call()
            throws Exception
        {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("u", friendName);
            httpParams.put("c", content);
            return httpHelper.post("message/add", httpParams);
        }

        @Override
        protected void onSuccess(JsonNode jsonNode)
            throws Exception
        {
            // The server reports success in a "success" flag. On success the sent message is built
            // locally from the returned "userName", optional "userPic" and "id" and appended
            // without reloading. Otherwise the server's "error" text is shown.
            boolean success = jsonNode.get("success").asBoolean();
            if (success) {
                String name = jsonNode.get("userName").asText();
                // "userPic" may be absent from the response, in which case the receiver has a null
                // picture.
                String pic = jsonNode.get("userPic") == null ? null : jsonNode.get("userPic").asText();
                String msgId = jsonNode.get("id").asText();
                MobileUser receiver = new MobileUser(null, name, null, pic, null);
                MobilePrivateMsg privateMsg = new MobilePrivateMsg(msgId, userService.getLoginUserInfo()
                        .getUser(), receiver, content, true, Utils.now());
                messageDetailListAdapter.addPrivateMsg(privateMsg);
                if (msgEmpty.isShown()) {
                    msgEmpty.setVisibility(View.GONE);
                }
                // Scrolls to the new last row, marks the conversation as changed for the caller,
                // and clears the box only after a confirmed send, so failed text stays editable.
                messageDetailListView.setSelection(messageDetailListAdapter.getCount() - 1);
                setResult(RESULT_OK);
                msgEditBox.setText("");
            } else {
                ToastUtil.show(context, jsonNode.get("error").asText(), Toast.LENGTH_SHORT);
            }
        }

        public void execute(String content)
        {
            // The content must be stored before execute so call sees it.
            this.content = content;
            execute();
        }

        @Override
        protected void processOwnException(Exception e)
            throws RuntimeException
        {
            ToastUtil.show(context, R.string.toast_send_failed, Toast.LENGTH_SHORT);
        }
    }

    private class DeletePrivateMsgTask
        extends QualetoAsyncTask<Void>
    {
        private String msgId;

        private int index;

        protected DeletePrivateMsgTask(Context context)
        {
            super(context);
        }

        @Override
        public Void call()
            throws Exception
        {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            // Only the message id is sent. The list index is kept for the local removal after
            // success.
            httpParams.put("mid", msgId);
            httpHelper.postNoResponse("message/detail/delete", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void t)
            throws Exception
        {
            // Removes the row at the index captured when the menu was opened, without reloading
            // the list.
            messageDetailListAdapter.delete(index);
            ToastUtil.show(context, R.string.toast_delete_succeed, Toast.LENGTH_SHORT);
            // Tells the caller the conversation changed.
            setResult(RESULT_OK);
        }

        public void execute(String msgId, int index)
        {
            this.msgId = msgId;
            this.index = index;
            execute();
        }

        @Override
        protected void processOwnException(Exception e)
            throws RuntimeException
        {
            ToastUtil.show(context, R.string.toast_delete_error, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode)
    {
        // Applies the night-style backgrounds and colours to the container, bottom bar, edit box,
        // send button and empty-conversation label.
        Resources res = getResources();
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        Utils.updateViewBackgroundResource(findViewById(R.id.bottom_menu_layout), R.drawable.bottom_bar_bg_night);
        Utils.updateViewBackgroundResource(msgEditBox, R.drawable.white_bg_night);
        msgEditBox.setTextColor(res.getColor(R.color.color_12));
        Utils.updateViewBackgroundResource(send, R.drawable.send_button_bg_night);
        send.setTextColor(res.getColor(R.color.color_4));
        msgEmpty.setTextColor(res.getColor(R.color.color_9));
    }
}
