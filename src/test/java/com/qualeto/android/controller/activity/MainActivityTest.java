/*
 * Drives the main screen end to end under Robolectric, against the server that AppTestCase
 * provides. Most tests launch MainActivity with the skipCover extra. They wait until the reader
 * list shows article rows, then read the channel menu and the rows back through the private
 * helpers. Those helpers find each fragment by its simple class name used as a tag, so they work
 * only once that fragment is attached and has a view. The tests cover the launch path through
 * CoverActivity, switching channels, paging and refresh, read marks that survive a restart, unread
 * badges, the recommendations page and the menu's fallback to cached categories.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.fragment.RecommendationFragment;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {
    /**
     * Channel labels are taken from ChannelItem rather than written out, so rows are found by the
     * same names the menu adapter shows.
     */
    private static final String NOTIFICATIONS = ChannelItem.NOTIFICATION.getName();
    private static final String RECOMMENDATIONS = ChannelItem.RECOMMENDATION.getName();
    /**
     * The titles of the main channel's first page in the order the list shows them; the paging
     * test later expects a third row after these two.
     */
    private static final List<String> PAGE_ONE = Arrays.asList("Phones get lighter", "A faster network");
    /**
     * The channels that head the menu. When neither the server nor the cached categories file is
     * available, these are the only entries, as the last test checks. The first entry is also the
     * reader header's title at start.
     */
    private static final List<String> FIXED = Arrays.asList(ChannelItem.MAIN.getName(), ChannelItem.TODAY_HOT.getName(),
            ChannelItem.UPDATE.getName(), NOTIFICATIONS);

    /**
     * Returns the controller rather than the activity so that tests can pause, stop and destroy
     * it. The wait ensures the first page of articles has loaded before any assertion runs.
     */
    private ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> main = launch(new Intent(app, MainActivity.class).putExtra("skipCover", true));
        waitFor(() -> !titles(main.get()).isEmpty());
        return main;
    }

    /**
     * Fails with a NullPointerException if no fragment with that tag is attached or if it has no
     * view yet.
     */
    private static View view(MainActivity main, Class<?> fragment, int id) {
        return main.getSupportFragmentManager().findFragmentByTag(fragment.getSimpleName()).getView().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static ListView menu(MainActivity main) {
        return (ListView) view(main, ChannelListFragment.class, android.R.id.list);
    }

    /**
     * Reads every adapter position, including separator positions whose item is null. Those map to
     * null and are kept, so an index in this list is the adapter position that clickChannel and
     * channelRow pass on.
     */
    private static List<String> channels(MainActivity main) {
        return IntStream.range(0, menu(main).getCount()).mapToObj(i -> (ChannelItem) menu(main).getItemAtPosition(i))
                .map(channel -> channel == null ? null : channel.getName()).collect(Collectors.toList());
    }

    /**
     * Builds each row straight from the adapter with a null convertView, so the result does not
     * depend on which rows the ListView has laid out. Header and footer positions are skipped. For
     * example, with one header, one footer and two articles the count is 4, and i runs over 1 and
     * 2.
     */
    private static List<View> rows(MainActivity main) {
        ListView list = (ListView) view(main, ReaderListFragment.class, R.id.reader_list);
        List<View> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> titles(MainActivity main) {
        return rows(main).stream().map(row -> text(row.findViewById(R.id.title))).collect(Collectors.toList());
    }

    /**
     * The name must be present in the menu; indexOf would otherwise hand -1 to the adapter.
     */
    private static View channelRow(MainActivity main, String name) {
        return menu(main).getAdapter().getView(channels(main).indexOf(name), null, menu(main));
    }

    private static void clickChannel(MainActivity main, String name) {
        menu(main).performItemClick(channelRow(main, name), channels(main).indexOf(name), 0);
    }

    private static int titleColor(View row) {
        return ((TextView) row.findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void launcherShowsTheCoverThenTheMainScreenAndBackTwiceLeaves() throws Exception {
        // Opened from the launcher, MainActivity finishes at once and starts CoverActivity, as the
        // next two assertions check.
        Activity first = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        assertTrue(first instanceof MainActivity && first.isFinishing());
        assertTrue(launch(shadowOf(app).getNextStartedActivity()).get() instanceof CoverActivity);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // Cancelling the cover's dialog is what starts the MainActivity read on the next line.
        ShadowDialog.getLatestDialog().findViewById(MessageDialog.CANCEL_BUTTON_ID).performClick();
        MainActivity main = AppTestCase.<MainActivity>launch(shadowOf(app).getNextStartedActivity()).get();

        waitFor(() -> titles(main).size() == 2);
        assertEquals(PAGE_ONE, titles(main));
        assertEquals(FIXED.get(0), text(view(main, ReaderListFragment.class, R.id.title)));
        // The first back press only shows the exit toast. The second press, checked below,
        // finishes the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.exit_msg), text(ShadowToast.getLatestToast().getView()));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineTheDevicesSignInEndsItsProgress() throws Exception {
        // A null active network makes the device look offline, so the sign-in made at launch fails
        // with a toast. Its progress dialog must then be closed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch(new Intent(app, MainActivity.class).putExtra("skipCover", true));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuListsTheChannelsAndAChannelShowsItsArticles() throws Exception {
        MainActivity main = startMain().get();
        waitFor(() -> channels(main).contains(RECOMMENDATIONS));
        List<String> expected = new ArrayList<>(FIXED);
        // After the fixed entries come recommendations, a null separator row, and then the
        // categories served by the test server.
        expected.addAll(Arrays.asList(RECOMMENDATIONS, null, "Technology", "Culture"));
        assertEquals(expected, channels(main));

        // Opening the menu first lets the test check that picking a channel closes it again.
        tap(main, R.string.menu);
        assertTrue(main.getSlidingMenu().isMenuShowing());
        clickChannel(main, "Culture");
        waitFor(() -> titles(main).equals(Arrays.asList("A quiet museum")));
        assertEquals("Culture", text(view(main, ReaderListFragment.class, R.id.title)));
        assertFalse(main.getSlidingMenu().isMenuShowing());

        // Choosing notifications without being logged in starts LoginActivity instead of loading a
        // channel.
        clickChannel(main, NOTIFICATIONS);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChannelPagesOnLoadMoreCachesBodiesOnWifiAndRefreshBringsANewArticle() throws Exception {
        // A connected Wi-Fi network is what lets the list store article bodies as files, which is
        // checked after paging.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        MainActivity main = startMain().get();
        View list = view(main, ReaderListFragment.class, R.id.reader_list);
        assertEquals(PAGE_ONE, titles(main));

        // The footer's load-more content is shown only while another page may exist, so the test
        // waits for it before clicking.
        View footer = list.findViewById(R.id.xlistview_footer_content);
        waitFor(() -> footer.getVisibility() == View.VISIBLE);
        footer.performClick();
        waitFor(() -> titles(main).size() == 3 && footer.getVisibility() == View.GONE); // no page after this one
        assertEquals("A quiet museum", titles(main).get(2));
        FileHelper fileHelper = inject(FileHelper.class);
        String bodies = main.getString(com.qualeto.android.commons.R.string.path_article_filename);
        // Bodies are stored as files named by article id under the article path. Here one id is
        // from the first page and one from the second.
        waitFor(() -> fileHelper.exists(bodies + "/a1") && fileHelper.exists(bodies + "/a3"));

        ((ArrayNode) server.seed().get("articles")).add(new ObjectMapper().readTree(("{'id': 'a9', 'categoryId': "
                + "'tech', 'title': 'Batteries last a week', 'website': 'Daily Tech', 'time': 1765360000000, "
                + "'content': '<p>A week on one charge.</p>'}").replace('\'', '"')));
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, // pull down
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            // Each event has down and event time 0, x 50 and the given y. y grows from 10 to 600,
            // a 590 pixel drag down that triggers the list's refresh.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 50, touch[1], 0));
        }
        // After the refresh the list holds a fresh first page headed by the article just seeded on
        // the server, in place of the three rows loaded before.
        waitFor(() -> titles(main).equals(Arrays.asList("Batteries last a week", "Phones get lighter")));
    }

    @Test
    public void anArticleReadAndLeftTurnsItsRowReadAndStaysReadAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // Clicking a row's content area opens the article for a result. The request code is pinned
        // at 35.
        rows(main).get(0).findViewById(R.id.content_layout).performClick();
        ShadowActivity.IntentForResult article = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(35, article.requestCode);
        assertEquals(ArticleActivity.class.getName(), article.intent.getComponent().getClassName());

        // This simulates the article screen returning RESULT_OK with the article's id and the read
        // flag, which recolours only that row's title.
        shadowOf(main).receiveResult(article.intent, Activity.RESULT_OK,
                new Intent().putExtra("itemId", "a1").addFlags(BaseArticleActivity.FLAG_READ_ARTICLE));
        int read = main.getResources().getColor(com.qualeto.android.commons.R.color.reader_item_content_read);
        assertEquals(read, titleColor(rows(main).get(0)));
        assertNotEquals(read, titleColor(rows(main).get(1)));
        // The first activity is fully destroyed so that the next launch has to rebuild the read
        // state from what was stored.
        controller.pause().stop().destroy();

        // Lets pending background tasks finish before the relaunch, so the new activity sees what
        // they saved.
        waitForTasks();
        MainActivity again = startMain().get();
        assertEquals(read, titleColor(rows(again).get(0)));
    }

    @Test
    public void loggedInTheBadgesShowTheStandInsUnreadCounts() throws Exception {
        logIn("alice");
        MainActivity main = startMain().get();
        // The counts are asked straight from the server so that the badges can be compared with
        // them.
        JsonNode counts = inject(HttpHelper.class).get("message/notification/unread/count", new HashMap<>());
        int unread = counts.get("numNotification").asInt() + counts.get("numMsg").asInt();
        // Both sums must be non-zero, or a hidden or empty badge could pass the checks below.
        assertTrue(unread > 0 && counts.get("numFollowNotification").asInt() > 0);

        // The notice stays hidden until the first unread count has been fetched.
        assertEquals(View.GONE, view(main, ReaderListFragment.class, R.id.notice).getVisibility());
        Thread.sleep(9000); // the first count is asked 10 s after the start
        waitFor(() -> view(main, ReaderListFragment.class, R.id.notice).getVisibility() == View.VISIBLE);
        View notificationsRow = channelRow(main, NOTIFICATIONS);
        // The notifications row's badge shows notifications plus private messages together; for
        // example, 2 and 3 would show "5".
        assertEquals(String.valueOf(unread), text(notificationsRow.findViewById(R.id.notification_count)));
        // The follow count appears alone in the menu fragment's new fans badge.
        assertEquals(counts.get("numFollowNotification").asText(),
                text(view(main, ChannelListFragment.class, R.id.new_fans_notification_count)));
    }

    @Test
    public void recommendationsShowThePromotedAppsPageAndOpenLinksOutside() throws Exception {
        MainActivity main = startMain().get();
        waitFor(() -> channels(main).contains(RECOMMENDATIONS));
        clickChannel(main, RECOMMENDATIONS);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("RecommendationFragment") != null);

        WebView page = (WebView) view(main, RecommendationFragment.class, R.id.web_view);
        // The web page takes the reader list's place rather than showing beside it.
        assertTrue(page.isShown() && !view(main, ReaderListFragment.class, R.id.reader_list).isShown());
        assertEquals("http://www.appvendor.example/app/mobile/promoting/apps/page?type=android&id=app_9LWVAff",
                shadowOf(page).getLastLoadedUrl());
        // The page's client returns true for a link and opens it through an ACTION_VIEW intent to
        // another app, instead of loading it in the WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://apps.example/reader"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://apps.example/reader", opened.getDataString());
    }

    @Test
    public void withoutTheServerTheMenuFallsBackToTheCachedCategories() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra("skipCover", true);
        // A first launch while the server is up lets the menu's categories be cached before the
        // server is stopped.
        startMain().pause().stop().destroy();
        server.stop();

        ActivityController<MainActivity> second = launch(intent);
        // With the server stopped, the server's categories can only come from the cached file.
        waitFor(() -> channels(second.get()).contains("Culture"));
        second.pause().stop().destroy();

        // Once the cache file is deleted too, only the fixed channels remain.
        inject(FileHelper.class).delete(app.getString(R.string.path_reader_channels_filename), false);
        MainActivity third = AppTestCase.<MainActivity>launch(intent).get();
        waitFor(() -> !channels(third).isEmpty());
        assertEquals(FIXED, channels(third));
    }
}
