/*
 * Follows a private-message path through four activities: the chat list in MainActivity, the
 * receiver picker started for a result, the conversation with the chosen user, and back to the
 * chat list. Robolectric does not pass intents or results between the activities it builds, so
 * each recorded intent is replayed into the next activity and the final result is delivered to
 * MainActivity by hand. The openChats and rows helpers come from PrivateMsgFragmentTest.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.fragment.PrivateMsgFragmentTest.openChats;
import static com.qualeto.android.controller.fragment.PrivateMsgFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.fragment.PrivateMsgFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PrivateMsgReceiverListActivityTest extends AppTestCase {

    @Test
    public void choosingAFollowedUserOpensTheirConversationAndTheChatListRefreshesOnReturn() throws Exception {
        logIn("alice");
        PrivateMsgFragment chats = openChats((MainApplication) app);
        // alice starts with two chats in the seed.
        waitFor(() -> rows(chats, R.id.screen_name).size() == 2);
        MainActivity main = (MainActivity) chats.getActivity();
        ListView chatList = (ListView) chats.getView().findViewById(R.id.chat_info_list);
        // Clicking the second row starts the receiver picker with request code 37, the code under
        // which the conversation's result must later arrive.
        chatList.getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PrivateMsgReceiverListActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(37, pick.requestCode);

        PrivateMsgReceiverListActivity receiverList = Robolectric.buildActivity(PrivateMsgReceiverListActivity.class,
                pick.intent).setup().get();
        ListView list = (ListView) receiverList.findViewById(R.id.receiver_list);
        // Three followed users are listed, and clicking position 2 chooses Ivan.
        waitFor(() -> list.getChildCount() == 3);
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent conversation = shadowOf(receiverList).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("Ivan", conversation.getStringExtra("friendName"));
        // FORWARD_RESULT, together with the picker finishing, sends the conversation's result
        // straight to MainActivity's request rather than back to the picker.
        assertTrue((conversation.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(receiverList.isFinishing());

        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, conversation).setup()
                .get();
        ((EditText) detail.findViewById(R.id.message_edit_box)).setText("Are you free on Sunday?");
        detail.findViewById(R.id.send).performClick();
        // Sending completes asynchronously, and RESULT_OK marks that it went through.
        waitFor(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        // Android forwards the conversation's result to MainActivity's request 37
        shadowOf(main).receiveResult(pick.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // After the result arrives, Ivan's chat is first and Bob's second, and Ivan's row shows
        // the text just sent.
        waitFor(() -> rows(chats, R.id.screen_name).equals(Arrays.asList("Ivan", "Bob")));
        assertEquals("Are you free on Sunday?", rows(chats, R.id.message).get(0));
    }
}
