package com.qualeto.android.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.view.XListView;
import com.qualeto.stub.UpdateRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdateFragmentTest extends AppTestCase {
    private MainActivity main;
    private XListView list;

    private void openUpdates() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("skipCover", true)).setup().get();
        waitFor(() -> main.getFragment(ChannelListFragment.class).getChannelListAdapter().getCount() > 0);
        main.getFragment(ChannelListFragment.class).clickOnItem(ChannelItem.UPDATE);
        waitFor(() -> main.getFragment(UpdateFragment.class).getView() != null);
        list = (XListView) main.getFragment(UpdateFragment.class).getView().findViewById(R.id.update_list);
    }

    private int rows() {
        return list.getAdapter().getCount() - 2;
    }

    private String text(int row, int id) {
        return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void siteUpdatesShowLikesAndCommentsPageBackAndRefreshAddsNewer() throws Exception {
        UpdateRoutes updates = UpdateRoutes.of(server);
        updates.likeItem("alice", "a1");
        String first = updates.comment("bob", "a1", "Comment 0", null);
        for (int i = 1; i < 10; i++) {
            updates.comment("bob", "a1", "Comment " + i, null);
        }
        updates.comment("alice", "a1", "Thanks", first);
        updates.likeComment("alice", first);
        logIn("alice");

        openUpdates();
        waitFor(() -> rows() == 10);
        assertEquals(app.getString(R.string.update_comment_like_desc), text(0, R.id.update_type_desc));
        assertEquals("@Bob: Comment 0", text(0, R.id.liked_comment_content));
        assertEquals("Thanks", text(1, R.id.comment_content));
        assertEquals("@Bob: Comment 0", text(1, R.id.replied_comment_content));
        assertEquals("Comment 2", text(9, R.id.comment_content));

        list.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> rows() == 13);
        assertEquals("Comment 1", text(10, R.id.comment_content));
        assertEquals(app.getString(R.string.update_item_like_desc), text(12, R.id.update_type_desc));
        assertEquals("Phones get lighter", text(12, R.id.title));
        assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());

        updates.likeItem("bob", "a2");
        list.fakePullRefresh();
        waitFor(() -> rows() == 14);
        assertEquals(app.getString(R.string.load_num_update_infos, 1),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals("Bob", text(0, R.id.screen_name));
        assertEquals("A faster network", text(0, R.id.title));

        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.item_info).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals("a2", article.<ArticleInfo>getParcelableExtra("articleInfo").getItemId());
        row.findViewById(R.id.screen_name).performClick();
        assertEquals("Bob", shadowOf(main).getNextStartedActivity().getStringExtra("screenName"));
    }

    @Test
    public void typePopupSwitchesToFriendsUpdatesAndBackToTheCachedSiteUpdates() throws Exception {
        UpdateRoutes updates = UpdateRoutes.of(server);
        updates.likeItem("alice", "a1");
        updates.likeItem("bob", "a3");
        logIn("alice");
        openUpdates();
        waitFor(() -> rows() == 2);

        View updatesView = main.getFragment(UpdateFragment.class).getView();
        ((View) updatesView.findViewById(R.id.triangle).getParent()).performClick();
        ListView types = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.update_types);
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        waitFor(() -> rows() == 1);
        assertEquals("好友动态", ((TextView) updatesView.findViewById(R.id.title)).getText().toString());
        assertEquals("Bob", text(0, R.id.screen_name));

        updates.likeItem("bob", "a2");
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        waitFor(() -> rows() == 2);
        assertEquals("A quiet museum", text(0, R.id.title));
        list.fakePullRefresh();
        waitFor(() -> rows() == 3);
        assertEquals("A faster network", text(0, R.id.title));
    }
}
