/*
 * Tests the two-tab comment list screen and holds static helpers that the other comment tests
 * import. open builds the screen with an item id and the two counts. tab, list and content reach
 * in through the ViewPager adapter, the header-wrapped list adapter and the row model. clickRow
 * and menu go through a row's content view and the latest dialog's menu list. standIn reads the
 * item's first page straight from the server, so a test can compare it with what the screen shows.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.adapter.CommentFragmentAdapter;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

public class CommentFragmentActivityTest extends AppTestCase {

    /**
     * The counts travel as extras; going back returns them as the result, as the first test below
     * shows.
     */
    public static CommentFragmentActivity open(String itemId, long site, long weibo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentFragmentActivity.class)
                .putExtra("itemId", itemId).putExtra("numUsersCommentIt", site).putExtra("numWeiboCommentIt", weibo);
        return Robolectric.buildActivity(CommentFragmentActivity.class, intent).setup().get();
    }

    public static CommentListFragment tab(Activity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Tab 0 holds the site comments and tab 1 the Weibo comments, in the adapter's order.
        return ((CommentFragmentAdapter) pager.getAdapter()).getItem(tab);
    }

    public static CommentListAdapter<?> list(Activity activity, int tab) {
        // The XListView wraps its row adapter in a HeaderViewListAdapter for its header and
        // footer. Unwrapping it gives the row adapter, so counts and positions leave those views
        // out.
        return (CommentListAdapter<?>) ((HeaderViewListAdapter) tab(activity, tab).getListView().getAdapter())
                .getWrappedAdapter();
    }

    public static String content(Activity activity, int tab, int row) {
        Object comment = list(activity, tab).getItem(row);
        // A row is either a MobileCommentDetail or a MobileSinaComment; any other type throws
        // ClassCastException.
        return comment instanceof MobileCommentDetail ? ((MobileCommentDetail) comment).getComment().getContent()
                : ((MobileSinaComment) comment).getContent();
    }

    /** Clicks the content of the tab's row, as a tap on it does. */
    public static void clickRow(Activity activity, int tab, int row) {
        ListView listView = tab(activity, tab).getListView();
        // Builds a fresh row view from the adapter instead of looking up a visible one, so the row
        // need not be laid out. The click goes to the content view, which brings up the row menu.
        list(activity, tab).getView(row, null, listView).findViewById(R.id.comment_content).performClick();
    }

    /** The labels of the menu shown; clicks the one given, if any. */
    public static List<String> menu(String click) {
        // Reads the latest dialog; if none has been shown, this throws NullPointerException.
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each menu item view is built fresh, and the position doubles as the id. Every item
            // whose label equals click is clicked, and a null click clicks none.
            View item = menu.getAdapter().getView(i, null, menu);
            labels.add(((TextView) item.findViewById(R.id.menu_item_name)).getText().toString());
            if (labels.get(i).equals(click)) {
                menu.performItemClick(item, i, i);
            }
        }
        return labels;
    }

    /** Taps the comment and picks the menu's like, or unlike if the login user likes it; waits until the change is made. */
    public static void likeOrUnlike(View comment) throws InterruptedException {
        // The view's tag must hold the row's MobileCommentDetail.
        MobileCommentDetail detail = (MobileCommentDetail) comment.getTag();
        boolean liked = detail.isLikedByLogin();
        comment.performClick();
        menu(RuntimeEnvironment.getApplication().getString(
                liked ? R.string.menu_item_name_unlike_comment : R.string.menu_item_name_like_comment));
        // The wait watches that same tag object, so it ends only once that object's liked flag
        // flips.
        waitFor(() -> detail.isLikedByLogin() != liked);
    }

    /** The item's first page of comments as the stand-in lists them (newest first) for the logged-in user. */
    public static JsonNode standIn(String itemId) {
        Map<String, Object> params = new HashMap<>();
        // Page 0 with 20 per page matches the page size the list loads: the a2 test sees 20 rows,
        // then 21 after loading more.
        params.put("page", 0);
        params.put("num", 20);
        try {
            // Static helpers have no test instance to inject from, so this uses the application's
            // RoboGuice injector.
            return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class)
                    .get("comment/list/" + itemId, params);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top bar around the tabs: its back is the first view, its comment button the last (they have no id). */
    public static ViewGroup topBar(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.indicator).getParent();
    }

    public static String tabCount(Activity activity, int tab) {
        // The indicator's first child holds one view per tab, and each has a comment_count text.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
        return ((TextView) tabs.getChildAt(tab).findViewById(R.id.comment_count)).getText().toString();
    }

    public static void assertFirstComment(Activity activity, String content, String count) {
        assertEquals(content, content(activity, 0, 0));
        assertEquals(count, tabCount(activity, 0));
    }

    @Test
    public void tabsShowTheCommentsAndTheirCountsSortAndBackReturnsTheCounts() throws Exception {
        CommentFragmentActivity activity = open("a1", 3, 1);

        waitFor(() -> list(activity, 0).getCount() == 3 && list(activity, 1).getCount() == 1);
        // Tab 0 lists the newest comment first, and its count shows the 3 passed to open.
        assertFirstComment(activity, "@Alice:Try one", "3");
        assertEquals("1", tabCount(activity, 1));
        assertEquals("Nice and light", content(activity, 1, 0));

        ((View) activity.findViewById(R.id.sort_by).getParent()).performClick();
        // The sort control's parent opens a popup whose options are tagged; "HOT_DESC" re-sorts so
        // that another comment comes first.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag("HOT_DESC").performClick();
        waitFor(() -> "Lighter is better".equals(content(activity, 0, 0)));

        // The top bar's first child is back; it finishes with RESULT_OK and the two counts as
        // extras.
        topBar(activity).getChildAt(0).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3L, result.getLongExtra("numUsersCommentIt", -1));
        assertEquals(1L, result.getLongExtra("numWeiboCommentIt", -1));
    }

    @Test
    public void loadMoreBringsPageTwoRefreshPageOneAndAnEmptyTabItsHint() throws Exception {
        // Item a2 holds 21 comments, one more than a 20-row page, so the first load shows 20 and
        // the footer offers more.
        CommentFragmentActivity activity = open("a2", 21, 0);
        XListView listView = tab(activity, 0).getListView();
        waitFor(() -> list(activity, 0).getCount() == 20);

        // Loading page two adds the last comment as row 20; with nothing more to load, the footer
        // hides.
        listView.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> list(activity, 0).getCount() == 21);
        assertEquals("Comment 1", content(activity, 0, 20));
        assertEquals(View.GONE, listView.findViewById(R.id.xlistview_footer_content).getVisibility());

        // Refreshing reloads page one only, so the count drops back to 20, with the
        // highest-numbered comment first.
        listView.fakePullRefresh();
        waitFor(() -> list(activity, 0).getCount() == 20);
        assertEquals("Comment 21", content(activity, 0, 0));
        // The hint on the empty Weibo tab does not show at once, so each poll moves the main
        // looper's clock forward 100 ms.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return tab(activity, 1).getNoCommentHint().getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, tab(activity, 0).getNoCommentHint().getVisibility());
    }

    @Test
    public void offlineTheFirstLoadEndsItsRefreshIndicator() throws Exception {
        // With null active network info the app sees no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CommentFragmentActivity activity = open("a1", 3, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast shows that the load failed; waitForTasks lets the failing task finish before
        // the header's progress view is checked.
        waitForTasks();
        assertEquals(View.GONE,
                tab(activity, 0).getListView().findViewById(R.id.xlistview_header_progress).getVisibility());
    }
}
