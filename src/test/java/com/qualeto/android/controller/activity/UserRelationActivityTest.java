/*
 * Drives the fans and followings lists opened from the logged-in user's own page. Two helpers,
 * shared with other tests, render each data row through the list's adapter and read it back as
 * text. The first test clears the new-follower badge on the way in and pages through the fans. It
 * then follows one fan back, checks that user now leads the followings, and checks the follow
 * reached that user's notification count. The second test stops the server before a later page
 * loads, so that page adds nothing.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.UserActivityTest.start;
import static com.qualeto.android.controller.activity.UserActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class UserRelationActivityTest extends AppTestCase {

    /** The rows of the list: "screen name/follow button text" ("-" when the button is hidden). */
    static List<String> rows(Activity activity) {
        // Rows are built with getView(i, null, list) rather than read from laid-out children, so
        // rows off screen count too. The bounds skip header and footer views: with one header, two
        // items and one footer, getCount is 4 and i runs 1 to 2.
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView follow = (TextView) row.findViewById(R.id.follow_btn);
            rows.add(((TextView) row.findViewById(R.id.screen_name)).getText() + "/"
                    + (follow.getVisibility() == View.VISIBLE ? follow.getText() : "-"));
        }
        return rows;
    }

    /**
     * index is zero-based over data rows; the header count is added so that 0 is the first item,
     * not a header.
     */
    static View row(Activity activity, int index) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    @Test
    public void ownFansPageThroughFollowBackShowInFollowingsAndClearTheNewFollowerCount() throws Exception {
        logIn("alice");
        UnreadNotificationCount unread = ((AbstractMainApplication) app).getUnreadNotificationCount();
        // Seeding the unread follow count lets the test see the badge show 2 and then drop to 0
        // when the fans list opens.
        unread.setNumFollowNotification(2);
        UserActivity page = start(UserActivity.class, Utils.createIntent(app, R.string.uri_user_component,
                BaseUserActivity.createBundle(null)));
        // The fan count header only reads 3 once the user detail has loaded, so this wait also
        // waits for that load.
        waitFor(() -> app.getString(R.string.header_num_fans, 3).equals(text(page, R.id.num_fans)));
        assertEquals("2", text(page, R.id.new_fans_notification_count));

        page.findViewById(R.id.num_fans).performClick();
        // Tapping the fan count clears the badge count and sets RESULT_OK on the page before the
        // fans list is even built.
        assertEquals(0, unread.getNumFollowNotification());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        UserRelationActivity fans = start(UserRelationActivity.class, shadowOf(app).getNextStartedActivity());
        waitFor(() -> rows(fans).size() == 2);
        assertEquals(app.getString(R.string.user_fans), text(fans, R.id.top_bar_title));
        String follow = app.getString(R.string.follow);
        String unfollow = app.getString(R.string.unfollow);
        View more = fans.findViewById(R.id.xlistview_footer_content);
        more.performClick();
        // the task shows the rows, then (a later step on the main looper) hides the footer of the last page
        waitFor(() -> rows(fans).size() == 3 && more.getVisibility() == View.GONE);
        // Jude is the one fan not followed back, so only that row's button offers follow.
        assertEquals("[Hana/" + unfollow + ", Ivan/" + unfollow + ", Jude/" + follow + "]", rows(fans).toString());

        // Following Jude back turns the row's button to unfollow in place, and it adds Jude to the
        // head of the followings.
        row(fans, 2).findViewById(R.id.follow_btn).performClick();
        waitFor(() -> rows(fans).get(2).equals("Jude/" + unfollow));
        page.findViewById(R.id.num_followings).performClick();
        UserRelationActivity followings = start(UserRelationActivity.class, shadowOf(app).getNextStartedActivity());
        waitFor(() -> rows(followings).size() == 2);
        followings.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> rows(followings).size() == 4);
        assertEquals(Arrays.asList("Jude/" + unfollow, "Bob/" + unfollow, "Hana/" + unfollow, "Ivan/" + unfollow),
                rows(followings));

        row(followings, 1).findViewById(R.id.screen_name).performClick();
        // The screen name opens the user page for a result from the followings activity itself, so
        // the intent is read from that activity's shadow and not the application's.
        Intent bob = shadowOf(followings).getNextStartedActivityForResult().intent;
        assertEquals(UserActivity.class.getName(), bob.getComponent().getClassName());
        assertEquals("Bob", bob.getStringExtra("screenName"));
        // Logging in as Jude and reading the unread count shows the single follow notification
        // that Alice's follow-back produced.
        logIn("jude");
        assertEquals(1, inject(HttpHelper.class).get("message/notification/unread/count", new HashMap<>())
                .get("numFollowNotification").asInt());
    }

    @Test
    public void aLaterPageThatFailsToLoadAddsNoRows() throws Exception {
        logIn("alice");
        UserActivity page = start(UserActivity.class, Utils.createIntent(app, R.string.uri_user_component,
                BaseUserActivity.createBundle(null)));
        waitFor(() -> app.getString(R.string.header_num_fans, 3).equals(text(page, R.id.num_fans)));
        page.findViewById(R.id.num_fans).performClick();
        UserRelationActivity fans = start(UserRelationActivity.class, shadowOf(app).getNextStartedActivity());
        waitFor(() -> rows(fans).size() == 2);
        // The first page is kept so the rows after the failed load can be compared with it.
        List<String> firstPage = rows(fans);

        server.stop();
        fans.findViewById(R.id.xlistview_footer_content).performClick();
        // waitForTasks lets the failed page request finish before the rows are compared, so an
        // unchanged list means the failure added nothing.
        waitForTasks();
        assertEquals(firstPage, rows(fans));
    }
}
