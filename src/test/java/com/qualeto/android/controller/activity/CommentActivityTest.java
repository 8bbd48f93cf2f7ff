/*
 * Drives the comment-writing screen through Robolectric against the test server. Each test logs a
 * user in and starts the screen with write, either from an Intent built here or from one captured
 * from the comment list screen. It types and sends with publish, then checks the toast, whether
 * the screen finishes, and the server's comment list as standIn reads it back. Helpers imported
 * from CommentFragmentActivityTest open the list screen, click rows and pick menu items, so some
 * tests run both screens and hand this screen's result back with receiveResult.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.assertFirstComment;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.clickRow;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.list;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.menu;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.open;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.standIn;
import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.topBar;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentActivityTest extends AppTestCase {

    /** Starts the screen and waits for the user detail it loads (a modal progress dialog). */
    private CommentActivity write(Intent intent) throws Exception {
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // The wait ends when no dialog was ever shown or the latest one is no longer showing.
        // Reading the screen before this would race the load that the dialog covers.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private CommentActivity write() throws Exception {
        // The too-long test expects this item's total to be 0 after a refused post, so nothing is
        // expected on "a3" beforehand.
        return write(new Intent(app, CommentActivity.class).putExtra("itemId", "a3"));
    }

    /**
     * The right-hand top bar button is the send action here. This helper does not wait, so callers
     * wait for the screen to finish or for a toast.
     */
    private void publish(CommentActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_box)).setText(text);
        activity.findViewById(R.id.right_text_btn).performClick();
    }

    /**
     * Asks the server through the injected HttpHelper, so the check sees the stored setting rather
     * than the checkbox. Any request failure becomes an unchecked exception so the call can sit
     * inside a waitFor lambda.
     */
    private boolean syncSetting() {
        try {
            return inject(HttpHelper.class).get("setting/sync/comment", new HashMap<>()).get("syncComment").asBoolean();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Needs a toast to have been shown, with a TextView as its view; with no toast,
     * getLatestToast() returns null and this throws NullPointerException.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void aPublishedCommentIsOnTheStandInAndFirstInTheList() throws Exception {
        logIn("alice");
        // Item a1 opens with counts of 3 site comments and 1 Weibo comment, which matches what the
        // server holds, so tab 0 loads 3 rows.
        CommentFragmentActivity comments = open("a1", 3, 1);
        waitFor(() -> list(comments, 0).getCount() == 3);
        // The comment button is the top bar's last child (see topBar); it starts this screen for a
        // result.
        topBar(comments).getChildAt(topBar(comments).getChildCount() - 1).performClick();
        Intent start = shadowOf(comments).getNextStartedActivityForResult().intent;
        CommentActivity activity = write(start);
        // Send starts disabled while the text box is empty.
        assertFalse(activity.findViewById(R.id.right_text_btn).isEnabled());

        publish(activity, "Light and fast");

        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.toast_comment_succeed), toast());
        assertEquals("Light and fast", standIn("a1").get("comments").get(0).get("comment").get("content").asText());
        // The new comment is first in the server's newest-first list, and the total is 4, one more
        // than the 3 passed to open.
        assertEquals(4, standIn("a1").get("total").asInt());
        // The two activities are built separately, so the list screen is handed this screen's
        // result intent by hand. It then shows the new comment first with a tab count of 4.
        shadowOf(comments).receiveResult(start, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertFirstComment(comments, "Light and fast", "4");

        // the new row carries no item id: a reply to it goes to the screen's item
        clickRow(comments, 0, 0);
        menu(app.getString(R.string.menu_item_name_reply, "Alice"));
        publish(write(shadowOf(comments).getNextStartedActivityForResult().intent), "Thanks");
        // The stored reply is the typed text prefixed with "@Name:" of the replied-to user, and it
        // goes to item a1.
        waitFor(() -> "@Alice:Thanks".equals(standIn("a1").get("comments").get(0).get("comment").get("content")
                .asText()));
    }

    @Test
    public void aCommentOnAnArticleTheServerDoesNotKnowIsRefused() throws Exception {
        logIn("alice");
        // The server has no item "gone", so posting to it fails.
        CommentActivity activity = write(new Intent(app, CommentActivity.class).putExtra("itemId", "gone"));
        publish(activity, "Hello");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.toast_comment_error), toast());
        // After the error toast the screen stays open with its text.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRepostQuotesTheWeiboComment() throws Exception {
        logIn("alice");
        CommentFragmentActivity comments = open("a1", 3, 1);
        // Tab 1 is the Weibo tab; it holds a single comment for a1.
        waitFor(() -> list(comments, 1).getCount() == 1);
        ((ViewPager) comments.findViewById(R.id.viewpager)).setCurrentItem(1);

        clickRow(comments, 1, 0);
        menu(app.getString(R.string.menu_item_name_repost));
        CommentActivity activity = write(shadowOf(comments).getNextStartedActivityForResult().intent);

        // Opened from the repost menu item, the screen takes that item's label as its title.
        assertEquals(app.getString(R.string.menu_item_name_repost),
                ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());
        // The box is prefilled with a quote of the Weibo comment, and appending keeps it, so the
        // stored content is the quote followed by " Agreed".
        publish(activity, ((EditText) activity.findViewById(R.id.edit_box)).getText() + " Agreed");
        waitFor(activity::isFinishing);
        assertEquals("//@weibo_carol:Nice and light Agreed",
                standIn("a1").get("comments").get(0).get("comment").get("content").asText());
    }

    @Test
    public void aTooLongCommentIsRefusedAndNothingIsSent() throws Exception {
        logIn("alice");
        CommentActivity activity = write();
        // 301 characters is one over the 300 the toast names, so the counter reads 300 − 301 = -1.
        String text = StringUtils.repeat("字", 301);

        publish(activity, text);
        // Lets background work finish, so the unchanged server total below shows that nothing was
        // sent.
        waitForTasks();

        assertEquals("-1", ((TextView) activity.findViewById(R.id.word_limit)).getText().toString());
        assertEquals(app.getString(R.string.toast_comment_text_limit, 300), toast());
        assertFalse(activity.isFinishing());
        assertEquals(0, standIn("a3").get("total").asInt());
    }

    @Test
    public void loggedOutTheLoginScreenComesFirst() throws Exception {
        // No user is logged in, so the screen finishes at once and starts the login screen.
        CommentActivity activity = write();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSyncBoxNeedsABoundWeibo() throws Exception {
        logIn("alice");
        CommentActivity unbound = write();
        ((CheckBox) unbound.findViewById(R.id.sync_check_box)).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.toast_weibo_not_bind), toast());
        assertFalse(((CheckBox) unbound.findViewById(R.id.sync_check_box)).isChecked());
    }

    @Test
    public void theSyncBoxShowsAndWritesTheSetting() throws Exception {
        logIn("dora");
        // This user's stored sync setting is on, so the box becomes checked once the setting
        // loads.
        CheckBox box = (CheckBox) write().findViewById(R.id.sync_check_box);
        waitFor(box::isChecked);
        box.performClick();

        // The click writes the setting to the server; the wait polls the server until it reports
        // false, and the box is then unchecked.
        waitFor(() -> !syncSetting());
        assertFalse(box.isChecked());
    }

    @Test
    public void theChosenFriendIsMentionedInTheText() throws Exception {
        logIn("alice");
        CommentActivity activity = write();

        // The at-user button opens AtUserListActivity for a result.
        tap(activity, R.string.at_user);

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AtUserListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("friendName", "Bob"));
        // The chosen friend name is inserted as an @ mention followed by one space.
        assertEquals("@Bob ", ((EditText) activity.findViewById(R.id.edit_box)).getText().toString());
    }
}
