/*
 * Checks the screen that lists notifications about one's own articles and comments. Two users
 * first add a comment and a like through send, and the test notes the unread follow count. It then
 * waits for the expected rows, reads the two newest row descriptions, and confirms that opening
 * the screen clears both unread counts.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationMoreActivityTest extends AppTestCase {
    private static final String UNREAD = "message/notification/unread/count";

    @Test
    public void listsWhatHappenedToOnesArticlesAndCommentsWithoutTheFollows() throws Exception {
        // send posts a request as the named user; the comment id it returns is then liked by a
        // second user.
        String mine = send("alice", "comment/add", "id", "a1", "c", "Mine").get("commentId").asText();
        send("bob", "comment/like/add", "id", mine);
        send("bob", "comment/add", "id", "a1", "c", "Nice one");
        logIn("alice");
        HttpHelper httpHelper = inject(HttpHelper.class);
        assertEquals(3, httpHelper.get(UNREAD, new HashMap<>()).get("numFollowNotification").asInt());

        NotificationMoreActivity more = Robolectric.buildActivity(NotificationMoreActivity.class).setup().get();
        ListView list = (ListView) more.findViewById(R.id.notification_list);
        // the seed's 26 notifications of Alice's liked articles and comments, and the 2 above; the 3 follows are left out
        waitFor(() -> list.getAdapter().getCount() == 28);
        // The newest notification, the second comment, comes first.
        assertEquals("Bob 评论了 Phones get lighter", description(list, 0));
        assertEquals("Bob 喜欢了我对 Phones get lighter 的评论 ", description(list, 1));
        JsonNode unread = httpHelper.get(UNREAD, new HashMap<>());
        // Opening the screen clears both unread notification counts, including the follows it does
        // not list.
        assertEquals(0, unread.get("numNotification").asInt() + unread.get("numFollowNotification").asInt());
    }

    /**
     * Builds the row from the adapter so that rows not laid out can still be read.
     */
    private static String description(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.description)).getText().toString();
    }
}
