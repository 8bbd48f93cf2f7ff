/*
 * Checks the conversation screen reached from a reply. The test opens the list screen for item a1
 * and picks the conversation menu entry on row 0. It then builds CommentDialogActivity from the
 * captured intent and waits until the screen's list holds the three comments of the thread, oldest
 * first.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.clickRow;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.list;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.menu;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CommentDialogActivityTest extends AppTestCase {

    @Test
    public void theConversationOfAReplyShowsTheRepliedCommentsOldestFirst() throws Exception {
        logIn("alice");
        CommentFragmentActivity comments = open("a1", 3, 1);
        waitFor(() -> list(comments, 0).getCount() == 3);

        // Row 0 of the newest-first tab is the latest reply, the last comment in the expected
        // conversation.
        clickRow(comments, 0, 0);
        menu(app.getString(R.string.menu_item_name_comment_dialog));

        // This menu entry starts the screen without asking for a result, so the plain
        // started-activity queue holds it.
        Intent start = shadowOf(comments).getNextStartedActivity();
        CommentDialogActivity dialog = Robolectric.buildActivity(CommentDialogActivity.class, start).setup().get();
        ListAdapter rows = ((ListView) dialog.findViewById(R.id.list_view)).getAdapter();
        // Rows load in the background, so the test polls until all three are in the adapter.
        waitFor(() -> rows.getCount() == 3);
        String[] expected = {"Lighter is better", "@Bob:Not for me", "@Alice:Try one"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((MobileCommentDetail) rows.getItem(i)).getComment().getContent());
        }
    }
}
