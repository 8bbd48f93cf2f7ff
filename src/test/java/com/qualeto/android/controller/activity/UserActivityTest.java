/*
 * Tests UserActivity, a user's page with header counts and a list of updates. The cases are:
 * another user's page with follow, unfollow, message and back; the own page with its account
 * button and cached updates shown while the server is stopped; a second user signing in; and the
 * liked items page loading more. start, text and texts are package-private helpers that other
 * tests reuse. texts renders each row from the wrapped adapter, so it sees every update whether or
 * not it is laid out.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserActivityTest extends AppTestCase {

    /**
     * setup takes the activity through create, start and resume before returning it.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Passing a null screen name opens the signed-in user's own page.
     */
    private UserActivity startPage(String screenName) {
        return start(UserActivity.class, Utils.createIntent(app, R.string.uri_user_component,
                BaseUserActivity.createBundle(screenName)));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the rows of the activity's update list show in the view (null where a row has none). */
    static List<String> texts(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.user_updates);
        // The list has header views, so the updates come from the wrapped adapter, where index 0
        // is the first update rather than a header.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            // A null convertView makes getView inflate a new row each time, and a row without the
            // given id yields null.
            TextView view = (TextView) adapter.getWrappedAdapter().getView(i, null, list).findViewById(id);
            texts.add(view == null ? null : view.getText().toString());
        }
        return texts;
    }

    static List<String> titles(Activity activity) {
        return texts(activity, R.id.title);
    }

    @Test
    public void anotherUsersPageShowsThemAndTheirUpdatesAndFollowsAndUnfollows() throws Exception {
        // bob likes a2 and then comments on it, which gives two updates. The page lists the
        // comment first, then the like.
        send("bob", "item/like/add", "id", "a2");
        send("bob", "comment/add", "id", "a2", "c", "Fast indeed");
        logIn("alice");
        UserActivity page = startPage("Bob");

        // The fan count and the updates load separately, so the test waits for both.
        waitFor(() -> app.getString(R.string.header_num_fans, 2).equals(text(page, R.id.num_fans))
                && titles(page).size() == 2);
        assertEquals("Bob", text(page, R.id.screen_name));
        assertEquals("Likes museums", text(page, R.id.description));
        assertEquals(app.getString(R.string.header_num_likes, 3), text(page, R.id.num_likes));
        assertEquals(Arrays.asList(app.getString(R.string.update_comment_desc), app.getString(
                R.string.update_item_like_desc)), texts(page, R.id.update_type_desc));
        assertEquals("A faster network", titles(page).get(1));
        assertEquals(app.getString(R.string.unfollow), text(page, R.id.button));

        // Unfollowing drops the fans from 2 to 1, and following again brings them back to 2; the
        // button label flips each time.
        page.findViewById(R.id.button).performClick();
        waitFor(() -> app.getString(R.string.header_num_fans, 1).equals(text(page, R.id.num_fans)));
        assertEquals(app.getString(R.string.follow), text(page, R.id.button));
        page.findViewById(R.id.button).performClick();
        waitFor(() -> app.getString(R.string.header_num_fans, 2).equals(text(page, R.id.num_fans)));
        assertEquals(app.getString(R.string.unfollow), text(page, R.id.button));

        page.findViewById(R.id.top_bar_image).performClick();
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("Bob", message.getStringExtra("friendName"));
        // The back key starts MainActivity.
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownPageOpensAccountSettingsAndShowsItsCachedUpdatesFirst() throws Exception {
        logIn("alice");
        UserActivity page = startPage(null);
        waitFor(() -> app.getString(R.string.header_num_fans, 3).equals(text(page, R.id.num_fans))
                && titles(page).size() == 2);
        List<String> shown = texts(page, R.id.update_type_desc);
        assertEquals(app.getString(R.string.account_setting), text(page, R.id.button));
        page.findViewById(R.id.button).performClick();
        assertEquals(AccountSettingActivity.class.getName(),
                shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With the server stopped, a new own page still shows the same two updates, so they come
        // from a cache the first page wrote.
        server.stop();
        UserActivity again = startPage(null);
        waitFor(() -> titles(again).size() == 2);
        assertEquals(shown, texts(again, R.id.update_type_desc));
    }

    @Test
    public void ownPageOfTheNextUserSignedInShowsThemNotTheFirst() throws Exception {
        logIn("alice");
        UserActivity first = startPage(null);
        waitForTasks();
        assertEquals("Alice", text(first, R.id.screen_name));

        // After bob signs in, his own page must show Bob and not alice's data.
        logIn("bob");
        UserActivity page = startPage(null);
        waitForTasks();
        assertEquals("Bob", text(page, R.id.screen_name));
    }

    @Test
    public void likedItemsPageFromTheLikeCountLoadsMore() throws Exception {
        logIn("alice");
        UserActivity page = startPage("Alice");
        waitFor(() -> app.getString(R.string.header_num_likes, 3).equals(text(page, R.id.num_likes)));
        page.findViewById(R.id.num_likes).performClick();
        UserLikeItemsActivity likes = start(UserLikeItemsActivity.class, shadowOf(app).getNextStartedActivity());

        // The first page lists 2 of the 3 liked items. Clicking the footer loads the third, and
        // with all three shown the footer content is GONE.
        waitFor(() -> titles(likes).size() == 2);
        View more = likes.findViewById(R.id.xlistview_footer_content);
        more.performClick();
        waitFor(() -> titles(likes).size() == 3);
        assertEquals("[Phones get lighter, A faster network, A quiet museum]", titles(likes).toString());
        assertEquals(View.GONE, more.getVisibility());
    }
}
