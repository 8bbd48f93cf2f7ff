/*
 * Tests the private message conversation screen under Robolectric, against the test server. open
 * builds the screen for a friend's name. shown reads the loaded message texts from the list's
 * items, skipping header and footer positions. send types into the input box and clicks send. The
 * tests cover paging back to older messages, sending, deleting through the popup menu, the input
 * limits and a receiver that does not exist.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageDetailActivityTest extends AppTestCase {

    /**
     * setup runs the screen through create, start and resume, but messages load asynchronously, so
     * callers wait on shown.
     */
    private MessageDetailActivity open(String friendName) {
        return Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class).putExtra("friendName", friendName)).setup().get();
    }

    /**
     * Items come out oldest first: a message loaded by paging back appears at index 0.
     */
    private static List<String> shown(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.msg_list);
        List<String> contents = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            contents.add(((MobilePrivateMsg) list.getItemAtPosition(i)).getContent());
        }
        return contents;
    }

    /**
     * Searches only the rows currently laid out, so a message scrolled off screen gives null. That
     * is why the test scrolls before looking one up.
     */
    private static View messageView(ListView list, String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = (TextView) list.getChildAt(i).findViewById(R.id.message);
            if (message != null && message.getText().toString().equals(content)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Gives null when no toast has been shown yet, so the waits compare with equals on the
     * expected text.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static void send(Activity activity, String content) {
        ((EditText) activity.findViewById(R.id.message_edit_box)).setText(content);
        activity.findViewById(R.id.send).performClick();
    }

    @Test
    public void conversationPagesBackThroughOlderMessagesThenSendsAndDeletes() throws Exception {
        logIn("alice");
        MessageDetailActivity detail = open("Bob");
        waitFor(() -> shown(detail).size() == 3);
        assertEquals(Arrays.asList("Not yet", "It opens on Sunday", "Come along"), shown(detail));

        ((XListView) detail.findViewById(R.id.msg_list)).fakePullRefresh();
        // Each pull on the list's header loads older messages and puts them in front; here one
        // more arrives.
        waitFor(() -> shown(detail).size() == 4);
        assertEquals("Did you see the museum?", shown(detail).get(0));
        ((XListView) detail.findViewById(R.id.msg_list)).fakePullRefresh();
        // A second pull finds nothing older and only shows a toast.
        waitFor(() -> detail.getString(R.string.no_earlier_messages).equals(toast()));

        send(detail, "See you there");
        waitFor(() -> shown(detail).size() == 5);
        assertEquals("See you there", shown(detail).get(4));
        // A successful send sets RESULT_OK on the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        ListView list = (ListView) detail.findViewById(R.id.msg_list);
        // After the send the list is the paged-in message, the original three and the new one.
        // Header count plus 1 is the position of "Not yet", which brings its row on screen.
        list.setSelection(list.getHeaderViewsCount() + 1);
        waitFor(() -> messageView(list, "Not yet") != null);
        // Clicking a message opens a ListPopupMenu dialog. Its first item deletes that message, as
        // the next assertion shows.
        messageView(list, "Not yet").performClick();
        ListPopupMenu<?> menu = (ListPopupMenu<?>) ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.menu_list);
        waitFor(() -> items.getChildCount() > 0);
        items.performItemClick(items.getChildAt(0), 0, 0);
        waitFor(() -> shown(detail).size() == 4);
        assertEquals(Arrays.asList("Did you see the museum?", "It opens on Sunday", "Come along", "See you there"),
                shown(detail));

        MessageDetailActivity reopened = open("Bob");
        waitFor(() -> shown(reopened).size() == 3);
        // A freshly opened screen loads only the three latest messages, so the deleted message is
        // gone and the paged-in one is not shown.
        assertEquals(Arrays.asList("It opens on Sunday", "Come along", "See you there"), shown(reopened));
    }

    @Test
    public void emptyOrTooLongMessagesAreNotSentAndAnUnknownReceiverIsRefused() throws Exception {
        logIn("alice");
        MessageDetailActivity detail = open("Ivan");
        waitFor(() -> shown(detail).size() == 1);

        EditText box = (EditText) detail.findViewById(R.id.message_edit_box);
        // Typing three characters, a newline among them, leaves the counter at 298.
        box.setText("a\nb");
        assertEquals(detail.getString(R.string.words_remain_count, "298"),
                ((TextView) detail.findViewById(R.id.word_limit)).getText().toString());
        send(detail, "");
        // An empty send hides the counter and marks the box with an error instead of sending.
        assertEquals(View.GONE, detail.findViewById(R.id.word_limit).getVisibility());
        assertEquals(detail.getString(R.string.not_null),
                box.getError().toString());
        // 601 characters are refused with a toast before anything is sent.
        send(detail, StringUtils.repeat("x", 601));
        assertEquals(detail.getString(R.string.words_out_of_limit), toast());
        // The sleep and the idle give any late reply time to reach the list before the count is
        // checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown(detail).size());

        // For a receiver name the server does not know, the screen shows its empty view. A send
        // then fails with the server's message, no message is added and the result stays
        // RESULT_CANCELED.
        MessageDetailActivity nobody = open("Nobody");
        waitFor(() -> nobody.findViewById(R.id.msg_empty).getVisibility() == View.VISIBLE);
        send(nobody, "Hello");
        waitFor(() -> "No user named Nobody".equals(toast()));
        assertEquals(0, shown(nobody).size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nobody).getResultCode());
    }
}
