/*
 * Tests the share grid of the article screen. loadedArticle opens a1 and checks that sharing
 * before the content is shown only toasts a wait message. It then plays the page through
 * ArticleActivityTest.page so the shared text exists. openGrid presses share, runs the main
 * looper, and takes the grid from the dialog; click presses a cell's view as built by the adapter.
 * install makes the package manager resolve an intent, which decides whether a cell starts an app
 * or toasts that none was found. Which entries the grid holds depends on the WEIXIN_APP_ID
 * meta-data.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.RecordingWebView.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.RecordingWebView;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = RecordingWebView.class)
public class BaseArticleActivityTest extends AppTestCase {
    /**
     * The shared text: the title in 【】 followed by the body text.
     */
    private static final String MADE = "【Phones get lighter】Phones are lighter this year.";

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Opens the article; the page (article.html, run by the WebView) takes the content and reports it shown. */
    private ArticleActivity loadedArticle() throws Exception {
        RecordingWebView.loaded.clear();
        ArticleInfo info = new ArticleInfo("a1", "Phones get lighter");
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                BaseArticleActivity.createDefaultIntent(app, info)).setup().get();
        article.findViewById(R.id.share).performClick();
        assertEquals(app.getString(R.string.toast_wait_article_loaded), toast());

        waitForTasks(); // the content task has queued its job before the page drains the queue
        ArticleActivityTest.page(article, null, null);
        assertTrue(js("setContent").contains("\"content\":\"<p>Phones are lighter this year.</p>\""));
        ArticleActivityTest.page(article, "setContentFinish", "{}");
        return article;
    }

    private static GridView openGrid(ArticleActivity article) {
        article.findViewById(R.id.share).performClick();
        // Runs pending main-thread work so the dialog is showing before its content is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.fade_dialog_content))
                .getChildAt(0);
    }

    private List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(app.getString(((ShareItemResource) grid.getAdapter().getItem(i)).getNameResId()));
        }
        return names;
    }

    /** An app (a host) that takes the intent. */
    private void install(Intent intent) {
        // Only the package and class names are set; that is enough for the package manager to
        // report the intent as resolvable.
        ResolveInfo taker = new ResolveInfo();
        taker.activityInfo = new ActivityInfo();
        taker.activityInfo.packageName = "com.example.taker";
        taker.activityInfo.name = "Taker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, taker);
    }

    private static void click(GridView grid, int position) {
        ListAdapter adapter = grid.getAdapter();
        // Builds a fresh view for the cell and clicks it, with no layout of the grid needed.
        adapter.getView(position, null, grid).performClick();
    }

    @Test
    public void theGridHidesWeChatWithoutAnAppIdAndSmsSendsTheMadeContent() throws Exception {
        ArticleActivity article = loadedArticle();
        GridView grid = openGrid(article);
        // Without an app id, the two entries for the com.tencent.mm app are left out, so SMS sits
        // at position 2.
        assertEquals(strings(R.string.sina_weibo, R.string.qq_weibo, R.string.share_sms, R.string.share_email,
                R.string.share_more), names(grid));

        // An app taking smsto: lets the SMS cell start it with the shared text in sms_body.
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        click(grid, 2);
        Intent sent = shadowOf(article).getNextStartedActivity();
        assertEquals("smsto:", sent.getDataString());
        assertEquals(MADE, sent.getStringExtra("sms_body"));

        // Nothing takes the email intent, so cell 3 only toasts with the entry's name.
        click(openGrid(article), 3);
        assertEquals(app.getString(R.string.no_app_found, "邮件"), toast());
        // Cell 0 opens the app's own ShareActivity for the item.
        click(openGrid(article), 0);
        Intent share = shadowOf(article).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("a1", share.getStringExtra("itemId"));
    }

    @Test
    public void withAWeChatAppIdTheWeChatItemsHandTheContentToWeChat() throws Exception {
        // Puts the app id into the package's manifest meta-data before the screen reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("WEIXIN_APP_ID", "wx0123");
        install(new Intent(Intent.ACTION_SEND).setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                .setType("text/plain"));
        ArticleActivity article = loadedArticle();
        GridView grid = openGrid(article);
        // With the id, two entries follow the first two, which moves SMS to position 4.
        assertEquals(strings(R.string.sina_weibo, R.string.qq_weibo, R.string.share_weixin,
                R.string.share_pengyouquan, R.string.share_sms, R.string.share_email, R.string.share_more),
                names(grid));

        // Cell 3 targets the ShareToTimeLineUI class, which the install above resolves for text.
        click(grid, 3);
        Intent weixin = shadowOf(article).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", weixin.getComponent().getClassName());
        assertEquals(MADE, weixin.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing installed resolves what cell 2 sends, so it toasts.
        click(openGrid(article), 2);
        assertEquals(app.getString(R.string.no_app_found, "微信"), toast());

        // with images loaded on any network, the page's pass over its images puts the first one in the cache
        inject(PreferencesHelper.class).save(ImageLoadMode.ALWAYS, R.id.image_load_mode);
        ArticleActivity again = loadedArticle();
        File image = Utils.getImageCacheFile(app, server.url() + "item_images/a1/p1.mb");
        ArticleActivityTest.waitForImages(inject(ImageDownloadService.class));
        // Registering the image type lets the timeline cell send the cached first image.
        install(new Intent(Intent.ACTION_SEND).setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                .setType("image/*"));
        click(openGrid(again), 3);
        Intent withImage = shadowOf(again).getNextStartedActivity();
        Uri stream = withImage.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme()); // WeChat cannot read the app's private files
        // The read grant lets the receiving app open the content URI.
        assertTrue((withImage.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor shared = app.getContentResolver().query(stream, null, null, null, null)) { // what WeChat sees of it
            assertTrue(shared.moveToFirst());
            // The provider reports the cached file's name and size, so that is the file it serves.
            assertEquals(image.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(image.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
