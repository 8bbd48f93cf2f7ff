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
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.fragment.PrivateMsgFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PrivateMsgReceiverListActivityTest extends AppTestCase {

    private static List<String> receivers(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.receiver_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.receiver_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void choosingAFollowedUserOpensTheirConversationAndTheChatListRefreshesOnReturn() throws Exception {
        logIn("alice");
        PrivateMsgFragment chats = openChats((MainApplication) app);
        waitFor(() -> rows(chats, R.id.screen_name).size() == 2);
        MainActivity main = (MainActivity) chats.getActivity();
        ListView chatList = (ListView) chats.getView().findViewById(R.id.chat_info_list);
        chatList.getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PrivateMsgReceiverListActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(37, pick.requestCode);

        PrivateMsgReceiverListActivity receiverList = Robolectric.buildActivity(PrivateMsgReceiverListActivity.class,
                pick.intent).setup().get();
        waitFor(() -> receivers(receiverList).size() == 3);
        assertEquals(Arrays.asList("Bob", "Hana", "Ivan"), receivers(receiverList));
        ((EditText) receiverList.findViewById(R.id.search_box)).setText("Iv");
        waitFor(() -> receivers(receiverList).equals(Arrays.asList("Ivan")));
        ListView list = (ListView) receiverList.findViewById(R.id.receiver_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent conversation = shadowOf(receiverList).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("Ivan", conversation.getStringExtra("friendName"));
        assertTrue((conversation.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(receiverList.isFinishing());

        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, conversation).setup()
                .get();
        ((EditText) detail.findViewById(R.id.message_edit_box)).setText("Are you free on Sunday?");
        detail.findViewById(R.id.send).performClick();
        waitFor(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        // Android forwards the conversation's result to MainActivity's request 37
        shadowOf(main).receiveResult(pick.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> rows(chats, R.id.screen_name).equals(Arrays.asList("Ivan", "Bob")));
        assertEquals("Are you free on Sunday?", rows(chats, R.id.message).get(0));
    }
}
