/*
 * Checks the notification list that groups the updates on one's articles under each article.
 * openCentre starts the main activity straight on the notification centre and waits until the
 * current tab's list holds four adapter entries. It is static so that NotificationTabFragmentTest
 * can reuse it. The first test sends a mention, a reply and a comment like, then reads one
 * article's group back line by line and follows its name, title and trailing entry. It also checks
 * that opening the centre clears the unread count. The second test shows the grouped list still
 * loading from a cache when the device has no network.
 */
package com.qualeto.android.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.NotificationMoreActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.UnreadNotificationCount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationAggregateFragmentTest extends AppTestCase {

    private static String text(View row, int i) {
        // Child i of a row's updates layout is one notification under the article, and this
        // returns the text of its comment_content view.
        return ((TextView) ((LinearLayout) row.findViewById(R.id.updates)).getChildAt(i).findViewById(R.id.comment_content))
                .getText().toString();
    }

    static ListView openCentre() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("skipCover", true).putExtra("notificationType", "")).setup().get();
        NotificationTabFragment centre = main.getFragment(NotificationTabFragment.class);
        // The tab fragment and its child fragment attach and lay out in separate steps, so each
        // view is waited for before the list is looked up.
        waitFor(() -> centre.getView() != null && centre.getCurrentFragment() != null
                && centre.getCurrentFragment().getView() != null);
        ListView list = (ListView) centre.getCurrentFragment().getView().findViewById(R.id.notification_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        return list;
    }

    @Test
    public void commentsAndLikesOnOnesArticleAreGroupedUnderItAndTheUnreadCountClears() throws Exception {
        send("bob", "comment/add", "id", "a1", "c", "Nice one @Alice");
        // send returns the server's JSON reply, and the new comment's id from it is what Bob likes
        // next.
        String mine = send("alice", "comment/add", "id", "a1", "c", "Mine").get("commentId").asText();
        send("bob", "comment/like/add", "id", mine);
        logIn("alice");
        UnreadNotificationCount unread = ((MainApplication) app).getUnreadNotificationCount();
        // Seeding a count of 3 lets the test see that opening the centre resets it to 0.
        unread.setNumNotification(3);

        ListView list = openCentre();
        Activity main = (Activity) list.getContext();
        assertEquals(0, unread.getNumNotification());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Phones get lighter", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Child 0 of the group is the article likers line, Hana and Bob followed by the
        // liked-this-article text.
        assertEquals("Hana、Bob" + app.getString(R.string.users_liked_this_article), text(row, 0));
        assertEquals("Alice : Mine", text(row, 1));
        assertEquals("Bob : Nice one @Alice", text(row, 2));
        TextView likers = (TextView) ((LinearLayout) row.findViewById(R.id.updates)).getChildAt(1)
                .findViewById(R.id.comment_like_users);
        // The liker line under Alice's comment begins with the count text for one like, followed
        // by Bob's name.
        assertEquals(app.getString(R.string.users_liked_this_comment, 1) + "Bob", likers.getText().toString());

        Spanned nice = (Spanned) ((TextView) ((LinearLayout) row.findViewById(R.id.updates)).getChildAt(2)
                .findViewById(R.id.comment_content)).getText();
        ClickableSpan[] names = nice.getSpans(0, nice.length(), ClickableSpan.class);
        // The second clickable span in Bob's comment opens Alice's page, as the screenName
        // asserted next shows. Its click ignores the view passed in, so null is enough.
        names[1].onClick(null);
        assertEquals("Alice", shadowOf(main).getNextStartedActivity().getStringExtra("screenName"));
        row.findViewById(R.id.title).performClick();
        assertEquals("a1", shadowOf(main).getNextStartedActivity().<ArticleInfo>getParcelableExtra("articleInfo")
                .getItemId());
        // Entry 3 is the last of the four adapter entries, and tapping it opens the full
        // notification list.
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals(NotificationMoreActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheGroupedListComesFromItsCache() throws Exception {
        send("bob", "comment/add", "id", "a3", "c", "Quiet indeed");
        logIn("alice");
        // The first open, made while online, fills the cache that the offline open reads.
        openCentre();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView list = openCentre();
        assertEquals("Bob : Quiet indeed", text(list.getAdapter().getView(0, null, list), 1));
    }
}
