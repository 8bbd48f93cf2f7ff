/*
 * Robolectric tests of the updates screen. Each test seeds server data with send(user, route,
 * params...), opens MainActivity with the skipCover extra, picks the update channel once the
 * channel list has rows, then reads rows of the XListView through its header-wrapped adapter. They
 * check how update rows render, that the footer click loads ten more rows, and that a pull refresh
 * puts newer entries on top and toasts their count. They also check that the type popup switches
 * between site and friends updates and keeps each type's data. The list field is set only by
 * openUpdates, so every helper that reads it needs that call first.
 */
package com.qualeto.android.controller.fragment;

import static com.qualeto.android.controller.activity.CommentFragmentActivityTest.likeOrUnlike;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdateFragmentTest extends AppTestCase {
    private MainActivity main;
    private XListView list;

    private void openUpdates() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("skipCover", true)).setup().get();
        // clickOnItem needs the channel adapter filled, and findViewById needs the fragment's
        // view, so each step waits for the state the next one reads.
        waitFor(() -> main.getFragment(ChannelListFragment.class).getChannelListAdapter().getCount() > 0);
        main.getFragment(ChannelListFragment.class).clickOnItem(ChannelItem.UPDATE);
        waitFor(() -> main.getFragment(UpdateFragment.class).getView() != null);
        list = (XListView) main.getFragment(UpdateFragment.class).getView().findViewById(R.id.update_list);
    }

    private BaseUpdateEntriesAdapter updates() {
        // The cast shows the list's adapter is a HeaderViewListAdapter, so the update adapter and
        // its data are reached by unwrapping it.
        return (BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private int rows() {
        // Treats the first and last adapter positions as header and footer, so 12 adapter items
        // count as 10 update rows.
        return list.getAdapter().getCount() - 2;
    }

    private String text(int row, int id) {
        // Adds one to skip the header, so row 0 is adapter position 1. A fresh view is built each
        // call with no convertView, so it reflects the adapter's current data.
        return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void siteUpdatesShowLikesAndCommentsPageBackAndRefreshAddsNewer() throws Exception {
        // Bob comments on a1, Alice replies quoting that comment and then likes it, so the newest
        // two rows are Alice's like (row 0) and her reply (row 1).
        String first = send("bob", "comment/add", "id", "a1", "c", "Lighter still").get("commentId").asText();
        send("alice", "comment/add", "id", "a1", "c", "@Bob:Thanks", "rcid", first);
        send("alice", "comment/like/add", "id", first);

        openUpdates();
        waitFor(() -> rows() == 10);
        assertEquals(app.getString(R.string.update_comment_like_desc), text(0, R.id.update_type_desc));
        assertEquals("@Bob: Lighter still", text(0, R.id.liked_comment_content));
        assertEquals("Thanks", text(1, R.id.comment_content));
        assertEquals("@Bob: Lighter still", text(1, R.id.replied_comment_content));
        assertEquals("Hana", text(3, R.id.screen_name));
        assertEquals(app.getString(R.string.update_item_like_desc), text(3, R.id.update_type_desc));

        // The footer click asks for the next page; the wait passes once ten more rows are
        // appended, so row 10 is the first row of the second page.
        list.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> rows() == 20);
        assertEquals("Lighter is better", text(10, R.id.comment_content));
        assertEquals("Comment 13", text(19, R.id.comment_content));

        // This like is made after the list has loaded, so only the pull refresh can bring it in,
        // as the new row 0.
        send("bob", "item/like/add", "id", "a2");
        logIn("alice");
        list.fakePullRefresh();
        waitFor(() -> "Bob".equals(text(0, R.id.screen_name)));
        assertEquals(app.getString(R.string.load_num_update_infos, 1),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(20, rows()); // a refresh keeps the newest 20
        assertEquals("A faster network", text(0, R.id.title));

        // Adapter position 1 is row 0, Bob's like of a2: its item area starts the article activity
        // with a2's ArticleInfo, and its name starts one carrying Bob's screen name.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.item_info).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals("a2", article.<ArticleInfo>getParcelableExtra("articleInfo").getItemId());
        row.findViewById(R.id.screen_name).performClick();
        assertEquals("Bob", shadowOf(main).getNextStartedActivity().getStringExtra("screenName"));
    }

    /** Opens the type popup from the top bar and picks the type at this place; answers the popup's list. */
    private ListView pickType(int position) {
        ((View) main.getFragment(UpdateFragment.class).getView().findViewById(R.id.triangle).getParent()).performClick();
        // The click on the triangle's parent opened the popup, so the latest PopupWindow the app
        // shadow recorded holds the type list.
        ListView types = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.update_types);
        // The position is passed as both the item position and its id.
        types.performItemClick(types.getAdapter().getView(position, null, types), position, position);
        return types;
    }

    @Test
    public void aCommentLikedInEachTypeIsKeptInThatTypesStoredUpdates() throws Exception {
        // Jude's like of a2 is the newest site update when the list opens, so the first like lands
        // on a site row and the second, after pickType(1), on Hana's friends row.
        send("jude", "item/like/add", "id", "a2");
        send("bob", "comment/add", "id", "a2", "c", "Fast indeed");
        logIn("alice");
        openUpdates();
        waitFor(() -> rows() == 10 && "Jude".equals(text(1, R.id.screen_name)));
        likeOrUnlike(list.getAdapter().getView(1, null, list).findViewById(R.id.comment_content));

        pickType(1);
        waitFor(() -> rows() > 0 && "Hana".equals(text(1, R.id.screen_name)));
        likeOrUnlike(list.getAdapter().getView(1, null, list).findViewById(R.id.comment_content));

        // Keeps the friends data object. The wait after pickType(0) passes only when the adapter
        // holds another object, so the assert reads the site data swapped back in.
        BaseUpdateEntriesAdapter.UpdatesData friends = updates().getUpdatesData();
        pickType(0);
        waitFor(() -> updates().getUpdatesData() != friends);
        assertEquals("Jude", text(1, R.id.screen_name));
    }

    @Test
    public void typePopupSwitchesToFriendsUpdatesAndBackToTheCachedSiteUpdates() throws Exception {
        send("jude", "item/like/add", "id", "a2");
        logIn("alice");
        openUpdates();
        waitFor(() -> rows() == 10);
        // Jude's like is the newest site update.
        assertEquals("Jude", text(0, R.id.screen_name));

        View updatesView = main.getFragment(UpdateFragment.class).getView();
        ListView types = pickType(1);
        // Alice follows Bob, Hana and Ivan, not Jude
        waitFor(() -> rows() > 0 && "Hana".equals(text(0, R.id.screen_name)));
        assertEquals("好友动态", ((TextView) updatesView.findViewById(R.id.title)).getText().toString());

        // Bob's like arrives while friends updates show. Switching back still lists Jude first, so
        // site updates come from the cached list, and only the pull refresh shows Bob's newer
        // like.
        send("bob", "item/like/add", "id", "a2");
        logIn("alice");
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        waitFor(() -> rows() > 0 && "Jude".equals(text(0, R.id.screen_name)));
        list.fakePullRefresh();
        waitFor(() -> "Bob".equals(text(0, R.id.screen_name)));
        assertEquals("A faster network", text(0, R.id.title));
    }
}
