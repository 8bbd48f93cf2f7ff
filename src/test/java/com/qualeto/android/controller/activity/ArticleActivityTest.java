/*
 * Tests the article screen end to end against the test server, with RecordingWebView in place of
 * the WebView so the scripts the activity runs can be read back with js. The read helpers play the
 * page's side of the exchange. They build the activity, check that it loads article.html, and let
 * background tasks queue the content. They then report the page finished and wait for the content
 * and, when online, the article info, before sending setContentFinish. The tests press the
 * screen's buttons or send page actions through page. They check the bars, likes, reading options,
 * image loading and the gallery, offline reading from the cache, and link handling.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.RecordingWebView.js;
import static java.util.Collections.emptySet;
import static org.apache.commons.lang.StringEscapeUtils.escapeJavaScript;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.qualeto.android.AppTestCase;
import com.qualeto.android.RecordingWebView;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.stub.ArticleRoutes;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * RecordingWebView stands in as the WebView's shadow, so loaded URLs and the scripts each function
 * received are recorded.
 */
@Config(shadows = RecordingWebView.class)
public class ArticleActivityTest extends AppTestCase {
    private JsonNode article(String id) {
        return server.article(id);
    }

    /** Plays what article.html does: it finishes loading, then navigates to qualeto://hybrid?info={action,args}. */
    static void page(ArticleActivity activity, String action, String args) throws Exception {
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // With no action, it only reports the page as finished; with one, the client must claim
        // the hybrid URL by returning true.
        if (action == null) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/article.html");
        } else {
            // args is raw JSON inserted unquoted: action loadImage with args {"url":"u"} gives
            // {"action":"loadImage","args":{"url":"u"}}, which is then URL-encoded.
            String info = "{\"action\":\"" + action + "\",\"args\":" + args + "}";
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                    "qualeto://hybrid?info=" + URLEncoder.encode(info, "UTF-8")));
        }
    }

    /** Waits until the page's pass over its images has ended (ImageDownloadService drops the article): a reader taps later. */
    static void waitForImages(ImageDownloadService images) throws Exception {
        // The service's private map of articles whose images are being handled is read by
        // reflection; an empty map means the pass has ended.
        Field processing = ImageDownloadService.class.getDeclaredField("itemIdToProcessArticle");
        processing.setAccessible(true);
        Map<?, ?> articles = (Map<?, ?>) processing.get(images);
        waitFor(articles::isEmpty);
    }

    /** Waits until AQuery's file store, one thread, has written the image it began to cache (it creates the file first). */
    private static void waitForImageStore() throws Exception {
        // The executor is private and reached by reflection. Submitting an empty task and waiting
        // on it returns only after the tasks queued before it on that thread have run.
        Method store = AQUtility.class.getDeclaredMethod("getFileStoreExecutor");
        store.setAccessible(true);
        ((ExecutorService) store.invoke(null)).submit(() -> { }).get();
    }

    /** Opens the article, lets the page load its content, and waits for the bar's counts when online. */
    private ArticleActivity read(String itemId, String title) throws Exception {
        return read(BaseArticleActivity.createDefaultIntent(app, new ArticleInfo(itemId, title)));
    }

    private ArticleActivity read(Intent intent) throws Exception {
        // Clearing the record makes index 0 the first URL this activity loads.
        RecordingWebView.loaded.clear();
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/article.html", RecordingWebView.loaded.get(0));
        waitForTasks(); // the content task has queued its job before the page drains the queue
        page(activity, null, null);
        // Offline there is no article info to wait for, so the content alone ends the wait.
        waitFor(() -> js("setContent") != null
                && (js("setArticleInfo") != null || !inject(NetworkHelper.class).isConnected()));
        // Tells the activity the page has shown the content, as article.html would.
        page(activity, "setContentFinish", "{}");
        return activity;
    }

    @Test
    public void readingAnArticleShowsTheBodyAndTheCountsAndReturnsItAsRead() throws Exception {
        ArticleActivity activity = read("a1", "Phones get lighter");

        assertTrue(js("setContent").contains("Phones are lighter this year."));
        assertTrue(js("setArticleInfo").contains("\"likeCount\":3"));
        // The bar shows a1's like count of 3 and comment count of 4 from the server.
        assertEquals("3", ((TextView) activity.findViewById(R.id.like)).getText().toString());
        assertEquals("4", ((TextView) activity.findViewById(R.id.comment)).getText().toString());
        // Opening the article adds one entry to its views on the server.
        waitFor(() -> article("a1").path("views").size() == 1);

        activity.findViewById(R.id.back).performClick();

        // Back finishes with RESULT_OK, the item id, and FLAG_READ_ARTICLE as the result intent's
        // flags.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("a1", shadowOf(activity).getResultIntent().getStringExtra("itemId"));
        assertEquals(BaseArticleActivity.FLAG_READ_ARTICLE, shadowOf(activity).getResultIntent().getFlags());
        // ActivityService still lists the activity after it finishes, and drops it only once it is
        // destroyed.
        ActivityService activities = inject(ActivityService.class);
        assertTrue(activities.contains(ArticleActivity.class));
        new Instrumentation().callActivityOnDestroy(activity); // Android destroys the finished page
        assertFalse(activities.contains(ArticleActivity.class));
    }

    @Test
    public void theBarsComeBackAtTheEndOfAPageShownAtTwiceItsSize() throws Exception {
        ArticleActivity activity = read("a1", "Phones get lighter");
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        RecordingWebView page = Shadow.extract(webView);
        page.contentHeight = 400;
        page.scale = 2; // the page ends 800 screen pixels down
        View bar = activity.findViewById(R.id.bottom_menu_layout);
        long now = SystemClock.uptimeMillis();
        // A 200-pixel upward drag, from y 400 to y 200, scrolls the page down and hides the bar.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 100, 200, 0));
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // The bottom scroll position is the page's 800 pixels less the view's height; 100 pixels
        // short of it the bar stays hidden, and at the end it comes back.
        int end = 800 - webView.getHeight();
        webView.scrollTo(0, end - 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        webView.scrollTo(0, end);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void likingAsksToLogInThenShowsTheFirstLikePromptAndTogglesTheLike() throws Exception {
        ArticleActivity activity = read("a1", "Phones get lighter");
        TextView like = (TextView) activity.findViewById(R.id.like);

        // Without a login, a like starts LoginActivity instead of liking.
        like.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        logIn("erin");
        like.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // The first like shows a MessageDialog; pressing OK lets the like go through.
        ShadowDialog.getLatestDialog().findViewById(MessageDialog.OK_BUTTON_ID).performClick();

        // The count goes from 3 to 4, the server records one ITEM_LIKE by this user for a1, and
        // the page is told to show the liked state.
        waitFor(() -> "4".equals(like.getText().toString()));
        assertEquals(1, server.actions(a -> a.is("ITEM_LIKE", "erin") && a.itemId.equals("a1")).size());
        assertEquals("javascript:updateLikeState(true)", js("updateLikeState"));
        // The server stores that the first-like prompt was shown to this user.
        waitFor(() -> server.shares.prompts.getOrDefault("erin", emptySet()).contains("FIRST_ITEM_LIKE"));

        // A second press unlikes: the count returns to 3, the server's like action is gone, and
        // the page shows the state as not liked.
        like.performClick();

        waitFor(() -> "3".equals(like.getText().toString()));
        assertEquals(0, server.actions(a -> a.is("ITEM_LIKE", "erin")).size());
        assertEquals("javascript:updateLikeState(false)", js("updateLikeState"));
    }

    @Test
    public void readingOptionsTurnTheNightModeOnAndTheTextSizeUpForThisPageAndTheNext() throws Exception {
        ArticleActivity activity = read("a1", "Phones get lighter");

        // The more button opens the options dialog; night mode and text size act on the open page
        // at once.
        activity.findViewById(R.id.more).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.article_more_night_mode).performClick();
        SeekBar size = (SeekBar) options.findViewById(R.id.article_more_text_size);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(size).getOnSeekBarChangeListener();
        // The listener is called as a drag would call it: start, change to the bar's maximum from
        // the user, then stop.
        drag.onStartTrackingTouch(size);
        drag.onProgressChanged(size, size.getMax(), true);
        drag.onStopTrackingTouch(size);

        // The bar's maximum gives 25sp, which applyDimension turns into the pixel value the page
        // receives.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25f, app.getResources().getDisplayMetrics());
        assertEquals("javascript:updateSkins(true)", js("updateSkins"));
        assertEquals("javascript:setFontSize(" + px + ")", js("setFontSize"));
        activity.findViewById(R.id.back).performClick();
        // The next article's content starts with both settings, so they were kept beyond this
        // page.
        read("a2", "A faster network");
        assertTrue(js("setContent").contains("\"textSize\":" + px + ",\"isNightMode\":true"));
    }

    @Test
    public void aTappedImageLoadsAndTheGallerySavesAndSharesIt() throws Exception {
        // External storage is reported as mounted, so the gallery can save to the qualeto folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArticleActivity activity = read("a1", "Phones get lighter");
        String image = server.url() + "item_images/a1/p2.mb";
        File cached = Utils.getImageCacheFile(app, image);
        assertFalse(cached.exists());

        // Waits for the page's own image pass to end, so the tap below is the only image work in
        // flight.
        waitForImages(inject(ImageDownloadService.class));
        page(activity, "loadImage", "{\"url\":\"" + image + "\"}");
        // Once the image is loaded, the page is told to swap the remote URL for the cached file
        // path, both escaped for a JavaScript string.
        waitFor(() -> ("javascript:replaceImageSrc('" + escapeJavaScript(image) + "', '" + escapeJavaScript(cached.getPath())
                + "')").equals(js("replaceImageSrc")));
        page(activity, "showImageInGallery", "{\"url\":\"" + image + "\"}");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // The gallery opens on the tapped image, the second of the article's two.
        assertEquals("2/2", ((TextView) gallery.findViewById(R.id.index)).getText().toString());
        // The gallery fetches a larger copy sized to the screen width under the tmw path.
        String big = server.url() + "item_images/a1/p2/tmw" + app.getResources().getDisplayMetrics().widthPixels;
        waitFor(() -> Utils.getImageCacheFile(app, big).exists());
        // The cache file appears before its bytes are written, so the store thread is drained
        // before the file is saved and read.
        waitForImageStore();
        tap(gallery, R.string.gallery_save);
        File bigCached = Utils.getImageCacheFile(app, big);
        File saved = new File(Environment.getExternalStorageDirectory(), "qualeto/" + bigCached.getName() + ".jpg");
        waitForTasks(); // the file is there as soon as the copy begins
        // The saved copy, named after the cache file plus .jpg, must match the cache file byte for
        // byte.
        assertArrayEquals(FileUtils.readFileToByteArray(bigCached), FileUtils.readFileToByteArray(saved));

        tap(gallery, R.string.share);
        // Item 2 of the share menu starts an intent wrapping another in EXTRA_INTENT, whose text
        // is the title in 【】 followed by the body.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list)).performItemClick(2);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("【Phones get lighter】Phones are lighter this year.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineAReadArticleOpensFromTheCacheAndItsViewIsRecordedAtTheNextStart() throws Exception {
        logIn("alice");
        // A first read online caches the article and records one view.
        read("a3", "A quiet museum").findViewById(R.id.back).performClick();
        waitFor(() -> article("a3").path("views").size() == 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app offline; the current one is kept so it can be
        // restored.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline, the content still comes from the cache, and the server's view count stays at 1
        // until the network returns.
        read("a3", "A quiet museum").findViewById(R.id.back).performClick();
        assertTrue(js("setContent").contains("The museum opens its doors."));
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(1, article("a3").path("views").size());
        // Creating the main activity sends the view held while offline, bringing the count to 2.
        Robolectric.buildActivity(MainActivity.class).create();

        waitFor(() -> article("a3").path("views").size() == 2);
        assertEquals("[\"VIEWED\",\"VIEWED\"]", article("a3").get("views").toString());
    }

    @Test
    public void anInternalLinkToAnArticleOpensItAndAnyOtherOpensTheWebPage() throws Exception {
        ArticleActivity activity = read("a1", "Phones get lighter");

        // A link to an article the server knows opens another ArticleActivity, read through the
        // same helper.
        page(activity, "clickOnInternalLink", "{\"url\":\"http://dailytech.example/faster-network\"}");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        read(shadowOf(app).getNextStartedActivity());
        assertTrue(js("setContent").contains("The new network is faster."));

        // Any other URL opens WebViewActivity at that address under the source-link title.
        page(activity, "clickOnInternalLink", "{\"url\":\"http://elsewhere.example/\"}");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        assertEquals("http://elsewhere.example/", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.source_link), ((TextView) web.findViewById(R.id.top_bar_title)).getText());
    }
}
