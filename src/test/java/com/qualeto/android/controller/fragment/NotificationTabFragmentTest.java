/*
 * Checks which tab the notification centre opens on, and when reselecting a tab reloads it. With
 * only messages unread, the centre should start on the messages tab, index 1. Switching to tab 0
 * shows the grouped notifications. After a new comment and an unread count of 1, reselecting tab 0
 * should reload the list with one more update. The second test likes and unlikes comments in a
 * group through CommentFragmentActivityTest.likeOrUnlike and reads each comment's like count.
 */
package com.qualeto.android.controller.fragment;

import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.likeOrUnlike;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.model.domain.UnreadNotificationCount;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTabFragmentTest extends AppTestCase {

    @Test
    public void pushOpensTheMessagesTabWhenOnlyMessagesAreUnreadAndReselectingAnUnreadTabReloadsIt() throws Exception {
        logIn("alice");
        UnreadNotificationCount unread = ((MainApplication) app).getUnreadNotificationCount();
        unread.setNumMsg(2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("skipCover", true).putExtra("notificationType", "")).setup().get();
        NotificationTabFragment centre = main.getFragment(NotificationTabFragment.class);
        waitFor(() -> centre.getView() != null && centre.getCurrentFragment() != null);
        TabHost tabHost = (TabHost) centre.getView().findViewById(android.R.id.tabhost);
        // Only the message count is non-zero, so the centre picks tab 1, the messages tab, by
        // itself.
        assertEquals(1, tabHost.getCurrentTab());
        assertTrue(centre.getCurrentFragment() instanceof PrivateMsgFragment);

        tabHost.setCurrentTab(0);
        waitFor(() -> centre.getCurrentFragment() instanceof NotificationAggregateFragment
                && centre.getCurrentFragment().getView() != null);
        ListView list = (ListView) centre.getCurrentFragment().getView().findViewById(R.id.notification_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The number of updates under the first article before the new comment is kept as the
        // baseline for the reload.
        int shown = groups(list);

        send("bob", "comment/add", "id", "a1", "c", "Nice one");
        logIn("alice");
        unread.setNumNotification(1);
        // Tab 0 is already current, and selecting it again with an unread notification count makes
        // it reload. The list then gains Bob's new comment under the first article.
        tabHost.setCurrentTab(0);
        waitFor(() -> groups(list) == shown + 1);
    }

    @Test
    public void aLikeThenAnUnlikeKeepTheCountAndEachLikeMarksTheCommentTapped() throws Exception {
        send("bob", "comment/add", "id", "a1", "c", "First");
        send("bob", "comment/add", "id", "a1", "c", "Second");
        logIn("alice");
        ListView list = NotificationAggregateFragmentTest.openCentre();
        // The row is rendered once, and every later check reads these same views, so likes and
        // unlikes update the shown counts in place.
        LinearLayout updates = (LinearLayout) list.getAdapter().getView(0, null, list).findViewById(R.id.updates);

        likeOrUnlike(updates.getChildAt(1).findViewById(R.id.comment_content));
        assertEquals("1", likes(updates, 1));
        likeOrUnlike(updates.getChildAt(1).findViewById(R.id.comment_content));
        assertEquals("0", likes(updates, 1));
        likeOrUnlike(updates.getChildAt(2).findViewById(R.id.comment_content));
        // Liking the second comment leaves the first comment's count at 0, so each like counts
        // only against its own comment.
        assertEquals("0", likes(updates, 1));
        assertEquals("1", likes(updates, 2));
    }

    private static String likes(LinearLayout updates, int i) {
        return ((TextView) updates.getChildAt(i).findViewById(R.id.comment_likes)).getText().toString();
    }

    /** The notifications shown under the first article. */
    private static int groups(ListView list) {
        // Counts the child views of the first row's updates layout, one per notification shown
        // under that article.
        return ((LinearLayout) list.getAdapter().getView(0, null, list).findViewById(R.id.updates)).getChildCount();
    }
}
