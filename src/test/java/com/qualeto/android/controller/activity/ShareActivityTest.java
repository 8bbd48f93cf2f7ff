/*
 * Tests ShareActivity, which posts an article's text to a social account and is checked through
 * the server's share record. One test reaches it from the gallery's share menu as a bound user.
 * One checks the counter and that empty or over-limit text is not sent. One registers an external
 * sign-in app so an unbound user is authorized first and then shares. open waits for the prefilled
 * text and the expected top-button label: share for a bound user, authorize for an unbound one.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.sina.sso.RemoteSSO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShareActivityTest extends AppTestCase {
    /**
     * The text made for article a1 is the title in 【】, then the summary, then the source in
     * parentheses.
     */
    private static final String TEXT = "【Phones get lighter】Phones are lighter this year. (Daily Tech)";

    /** Opens the share screen and waits for its text and its top button. */
    private ShareActivity open(Intent intent, int button) throws Exception {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        EditText text = share.findViewById(R.id.edit_box);
        Button top = share.findViewById(R.id.right_text_btn);
        // The text and the button label settle asynchronously, so open waits for both.
        waitFor(() -> text.getText().length() > 0 && app.getString(button).equals(top.getText().toString()));
        return share;
    }

    /**
     * Shares article a1 to the SINA app.
     */
    private Intent toSina() {
        return new Intent(app, ShareActivity.class).putExtra("itemId", "a1")
                .putExtra("appToShare", MobileSocialConnectApp.SINA);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private List<Map<String, String>> shares() {
        // One map per share on the server, with content, app and user keys.
        return server.shares.shares;
    }

    @Test
    public void fromTheGallerysMenuTheMadeTextIsSharedToTheBoundApp() throws Exception {
        logIn("bob");
        Intent intent = new Intent(app, ImageGalleryActivity.class).putExtra("articleInfo",
                new ArticleInfo("a1", "Phones get lighter")).putStringArrayListExtra("imgUrls",
                new ArrayList<>(Arrays.asList(server.url() + "images/p1.mb")));
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        tap(gallery, R.string.share);
        // Idling lets the share menu dialog show, and its first item is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list)).performItemClick(0);

        ShareActivity share = open(shadowOf(gallery).getNextStartedActivity(), R.string.share);
        assertEquals(TEXT, ((TextView) share.findViewById(R.id.edit_box)).getText().toString());
        // The counter shows how much of 140 is left. This 62-character text leaves 108, which fits
        // with ASCII counting half: the 2 brackets plus 60/2 give 32, and 140 − 32 = 108. Below,
        // 141 full-width characters give -1.
        assertEquals("108", ((TextView) share.findViewById(R.id.word_limit)).getText().toString());
        share.findViewById(R.id.right_text_btn).performClick();
        waitFor(share::isFinishing);
        assertEquals(app.getString(R.string.toast_success_share), toast());
        assertEquals(1, shares().size());
        assertEquals(TEXT, shares().get(0).get("content"));
        assertEquals("SINA", shares().get(0).get("app"));
    }

    @Test
    public void anEmptyOrTooLongTextIsNotSent() throws Exception {
        logIn("bob");
        ShareActivity share = open(toSina(), R.string.share);
        TextView counter = share.findViewById(R.id.word_limit);
        Button top = share.findViewById(R.id.right_text_btn);

        // After the counter is clicked it reads 140, which is the count for an empty box, and the
        // send button is disabled.
        counter.performClick();
        assertEquals("140", counter.getText().toString());
        assertFalse(top.isEnabled());
        ((EditText) share.findViewById(R.id.edit_box)).setText(StringUtils.repeat("字", 141));
        assertEquals("-1", counter.getText().toString());
        // Over the limit, a click shows toast_not_share with 140, the screen stays open and
        // nothing is recorded.
        top.performClick();
        waitForTasks();
        assertEquals(app.getString(R.string.toast_not_share, 140), toast());
        assertFalse(share.isFinishing());
        assertTrue(shares().isEmpty());
    }

    @Test
    public void withTheSinaAppTheUnboundAppIsAuthorizedThenShared() throws Exception {
        logIn("alice");
        // The Sina Weibo app (a host): its sign-in service names its sign-in activity, signed with Sina's key.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: unbinding is not a disconnection
        // The binder answers with the host package and the sign-in activity, which the share
        // screen starts as checked below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.sina.weibo", "SSOService"),
                new RemoteSSO.Stub() {
                    public String getPackageName() {
                        return "com.sina.weibo";
                    }

                    public String getActivityName() {
                        return "com.sina.weibo.SSOActivity";
                    }
                });
        // The installed package carries the signature held in SinaSSOHelper's WEIBO_SIGNATURE
        // field, so it matches what the helper expects.
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        weibo.signatures = new Signature[] {new Signature(
                (String) ReflectionHelpers.getStaticField(SinaSSOHelper.class, "WEIBO_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(weibo);
        // Registering the activity lets the package manager resolve the sign-in activity that the
        // binder names.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.sina.weibo", "com.sina.weibo.SSOActivity"));
        // alice has no bound account, so the button reads authorize.
        ShareActivity share = open(toSina(), R.string.authorize);

        share.findViewById(R.id.right_text_btn).performClick();
        // The sign-in activity starts after the bind completes, so the test waits until it appears
        // before taking it.
        waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(share).getNextStartedActivity();
        assertEquals("com.sina.weibo.SSOActivity", signIn.getComponent().getClassName());
        // The tokens come back as result extras. Once they reach the server, alice is bound as
        // "Alice" and the button turns to share.
        shadowOf(share).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "t0k")
                .putExtra("expires_in", "3600").putExtra("refresh_token", "r3f"));
        waitFor(() -> app.getString(R.string.share).equals(
                ((Button) share.findViewById(R.id.right_text_btn)).getText().toString()));
        assertEquals("Alice", server.shares.accounts.get("alice").get("SINA"));
        share.findViewById(R.id.right_text_btn).performClick();
        waitFor(share::isFinishing);
        assertEquals("alice", shares().get(0).get("user"));
    }
}
