/*
 * Drives the comments of an article through the row menu: liking and unliking a comment, listing
 * its likers, deleting one's own comment, and replying. Each test logs in a seeded user, opens
 * article a1's comments with the helpers of CommentFragmentActivityTest, and waits for the first
 * tab's three rows. It then clicks a row and picks a menu label. Results are checked both on the
 * screen's objects and on the server's JSON for the article. They are polled with waitFor because
 * the requests complete off the test thread.
 */
package com.qualeto.android.controller;

import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.clickRow;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.list;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.menu;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.open;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.standIn;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.tabCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.activity.CommentFragmentActivity;
import com.qualeto.android.controller.activity.UserListActivity;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CommentHandlerTest extends AppTestCase {

    /**
     * Reads the likedByLogin flag of the comment at the given index in the server's JSON for
     * article a1.
     */
    private static boolean likedOnStandIn(int row) {
        return standIn("a1").get("comments").get(row).get("likedByLogin").asBoolean();
    }

    @Test
    public void likeThenUnlikeFlipsTheStateOnTheStandInAndInTheRow() throws Exception {
        // erin has a bound Weibo and has not seen the first-comment prompt: a like is sent without it
        logIn("erin");
        CommentFragmentActivity activity = open("a1", 3, 1);
        waitFor(() -> list(activity, 0).getCount() == 3);
        // Keeps the row's model object, so the later waits and count checks read this same
        // instance as it changes.
        MobileCommentDetail bobs = (MobileCommentDetail) list(activity, 0).getItem(0);

        clickRow(activity, 0, 0);
        // The first menu entry is the reply label with the comment author's name filled in, so it
        // is removed before the fixed entries are compared.
        String reply = app.getString(R.string.menu_item_name_reply, "Bob");
        // menu picks the given label and returns every label the menu showed.
        List<String> labels = menu(app.getString(R.string.menu_item_name_like_comment));
        assertEquals(reply, labels.remove(0));
        assertEquals(strings(R.string.menu_item_name_like_comment, R.string.menu_item_name_comment_dialog,
                R.string.menu_item_name_cancel), labels);

        // Both conditions must hold together: the server has stored the like, and the row's object
        // shows it with a count of 1.
        waitFor(() -> likedOnStandIn(0) && bobs.isLikedByLogin());
        assertEquals(1, bobs.getLikeCount());
        // No prompt is recorded for this user, since the like went out without one.
        assertNull(server.shares.prompts.get("erin"));
        clickRow(activity, 0, 0);
        // Once the comment is liked, the menu offers unlike and the likers list; picking the
        // likers list starts UserListActivity, which is built below from the recorded intent.
        labels = menu(app.getString(R.string.menu_item_name_comment_like_users));
        assertEquals(reply, labels.remove(0));
        assertEquals(strings(R.string.menu_item_name_unlike_comment, R.string.menu_item_name_comment_like_users,
                R.string.menu_item_name_comment_dialog, R.string.menu_item_name_cancel), labels);
        Intent likers = shadowOf(activity).getNextStartedActivity();
        UserListActivity likersPage = Robolectric.buildActivity(UserListActivity.class, likers).setup().get();
        ListView users = (ListView) likersPage.findViewById(R.id.list_view);
        // Three likers are expected, with the logged-in user at adapter position 1.
        waitFor(() -> users.getAdapter().getCount() == 3);
        assertEquals("Erin", ((MobileUserInfo) users.getAdapter().getItem(1)).getUser().getScreenName());
        assertEquals(app.getString(R.string.title_comment_likers),
                ((TextView) likersPage.findViewById(R.id.top_bar_title)).getText().toString());

        clickRow(activity, 0, 0);
        menu(app.getString(R.string.menu_item_name_unlike_comment));
        // Picking unlike clears the flag on both sides and brings the count back to 0.
        waitFor(() -> !likedOnStandIn(0) && !bobs.isLikedByLogin());
        assertEquals(0, bobs.getLikeCount());
    }

    @Test
    public void deletingOnesOwnCommentLowersTheCount() throws Exception {
        logIn("alice");
        CommentFragmentActivity activity = open("a1", 3, 1);
        waitFor(() -> list(activity, 0).getCount() == 3);

        // Row 1 holds the logged-in user's own comment, so its menu offers delete.
        clickRow(activity, 0, 1);
        menu(app.getString(R.string.menu_item_name_delete_comment));

        waitFor(() -> list(activity, 0).getCount() == 2);
        // The tab's count label follows the list from 3 down to 2, and so does the server's total.
        assertEquals("2", tabCount(activity, 0));
        assertEquals(2, standIn("a1").get("total").asInt());
    }

    @Test
    public void aReplyIsPostedForTheRepliedComment() throws Exception {
        logIn("alice");
        CommentFragmentActivity activity = open("a1", 3, 1);
        waitFor(() -> list(activity, 0).getCount() == 3);

        clickRow(activity, 0, 0);
        menu(app.getString(R.string.menu_item_name_reply, "Bob"));

        // The reply entry starts CommentActivity for a result; its recorded intent is used to
        // build that activity here.
        Intent reply = shadowOf(activity).getNextStartedActivityForResult().intent;
        CommentActivity replying = Robolectric.buildActivity(CommentActivity.class, reply).setup().get();
        // Waits until the dialog the reply screen shows on opening is hidden before typing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.reply_to, "Bob"),
                ((TextView) replying.findViewById(R.id.top_bar_title)).getText().toString());
        ((EditText) replying.findViewById(R.id.edit_box)).setText("Sure");
        replying.findViewById(R.id.right_text_btn).performClick();

        waitFor(replying::isFinishing);
        JsonNode posted = standIn("a1").get("comments").get(0).get("comment");
        // The new comment is at index 0 of the server's list; its content gets an @Bob: prefix,
        // and repliedCommentId points at the first row's comment, c3.
        assertEquals("@Bob:Sure", posted.get("content").asText());
        assertEquals("c3", posted.get("repliedCommentId").asText());
    }
}
