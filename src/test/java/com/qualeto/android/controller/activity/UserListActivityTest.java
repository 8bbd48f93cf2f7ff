/*
 * Checks the list of users who liked an article. Erin likes article a1 on the test server, and
 * Alice opens the list the way the article page's link does. The test then pages the list forward
 * with its footer and opens one liker's page from an avatar. It borrows the row readers from
 * UserRelationActivityTest and the start and text helpers from UserActivityTest.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.UserActivityTest.start;
import static com.qualeto.android.controller.activity.UserActivityTest.text;
import static com.qualeto.android.controller.activity.UserRelationActivityTest.row;
import static com.qualeto.android.controller.activity.UserRelationActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserListIdType;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserListActivityTest extends AppTestCase {

    @Test
    public void usersWhoLikedAnArticlePageThroughAndOpenTheirPages() throws Exception {
        send("erin", "item/like/add", "id", "a1");
        logIn("alice");
        // As the article page's "liked by" link does (WebLocationHandler.clickOnUsersLikeIt).
        BaseUserListActivity.startFrom(Robolectric.setupActivity(Activity.class), "a1", UserListIdType.ITEM_ID);
        // startFrom only fires an intent from the throwaway activity, so the test takes that
        // intent from the application's shadow and hands it to start.
        UserListActivity likers = start(UserListActivity.class, shadowOf(app).getNextStartedActivity());

        waitFor(() -> rows(likers).size() == 2);
        assertEquals(app.getString(R.string.title_article_likers), text(likers, R.id.top_bar_title));
        likers.findViewById(R.id.xlistview_footer_content).performClick();
        // Four rows after one footer tap means the second page added two to the first page's two.
        waitFor(() -> rows(likers).size() == 4);
        assertEquals("[Erin/-, Hana/-, Bob/-, Alice/-]", rows(likers).toString());
        // The second page is the last, so the footer is hidden rather than offering another load.
        assertEquals(View.GONE, likers.findViewById(R.id.xlistview_footer_content).getVisibility());

        // Index 2 counts from the first data row, past any headers, so it is Bob in the order
        // asserted above.
        row(likers, 2).findViewById(R.id.avatar).performClick();
        Intent bob = shadowOf(app).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), bob.getComponent().getClassName());
        assertEquals("Bob", bob.getStringExtra("screenName"));
    }
}
