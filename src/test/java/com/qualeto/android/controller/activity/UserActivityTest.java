package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserActivityTest extends AppTestCase {

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private UserActivity startPage(String screenName) {
        return start(UserActivity.class, Utils.createIntent(app, R.string.uri_user_component,
                BaseUserActivity.createBundle(screenName)));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles the rows of the activity's update list show. */
    static List<String> titles(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.user_updates);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            titles.add(((TextView) adapter.getWrappedAdapter().getView(i, null, list).findViewById(R.id.title))
                    .getText().toString());
        }
        return titles;
    }

    @Test
    public void anotherUsersPageShowsThemAndTheirUpdatesAndFollowsAndUnfollows() throws Exception {
        logIn("alice");
        UserActivity page = startPage("Bob");

        waitFor(() -> app.getString(R.string.header_num_fans, 2).equals(text(page, R.id.num_fans))
                && titles(page).size() == 2);
        assertEquals("Bob", text(page, R.id.screen_name));
        assertEquals("Likes museums", text(page, R.id.description));
        assertEquals(app.getString(R.string.header_num_likes, 2), text(page, R.id.num_likes));
        assertEquals("[Phones get lighter, A quiet museum]", titles(page).toString());
        assertEquals(app.getString(R.string.unfollow), text(page, R.id.button));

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
        assertEquals(app.getString(R.string.account_setting), text(page, R.id.button));
        page.findViewById(R.id.button).performClick();
        assertEquals(AccountSettingActivity.class.getName(),
                shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());

        server.stop();
        UserActivity again = startPage(null);
        waitFor(() -> titles(again).size() == 2);
        assertEquals("[Phones get lighter, A faster network]", titles(again).toString());
    }

    @Test
    public void likedItemsPageFromTheLikeCountLoadsMore() throws Exception {
        logIn("alice");
        UserActivity page = startPage("Alice");
        waitFor(() -> app.getString(R.string.header_num_likes, 3).equals(text(page, R.id.num_likes)));
        page.findViewById(R.id.num_likes).performClick();
        UserLikeItemsActivity likes = start(UserLikeItemsActivity.class, shadowOf(app).getNextStartedActivity());

        waitFor(() -> titles(likes).size() == 2);
        View more = likes.findViewById(R.id.xlistview_footer_content);
        more.performClick();
        waitFor(() -> titles(likes).size() == 3);
        assertEquals("[Phones get lighter, A faster network, A quiet museum]", titles(likes).toString());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void loggedOutStartGoesToTheLoginScreen() {
        // Android runs only onCreate and onDestroy for an activity that finishes in onCreate.
        UserActivity page = Robolectric.buildActivity(UserActivity.class, Utils.createIntent(app,
                R.string.uri_user_component, BaseUserActivity.createBundle("Bob"))).create().get();

        assertTrue(page.isFinishing());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(page.getIntent(), login.getParcelableExtra("next"));
    }
}
