/*
 * Binds a microblog account through the web authorization path and then opens that account's sync
 * settings. The test taps the unbound qq_weibo button and builds the OAuth activity from the
 * intent that the tap started. It plays the callback redirect into that activity's WebView client
 * and hands the activity's result back to the binding screen. The button should then offer sync
 * settings, and the server should record the bound account. The shows helper waits both for a
 * button label and for the loading dialog to close.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class WeiboBindingActivityTest extends AppTestCase {

    /** Waits for the state on the button and for the user detail load to end (its spinner gone). */
    private void shows(Button button, int text) throws Exception {
        waitFor(() -> app.getString(text).equals(button.getText().toString())
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bindingThroughTheWebPathMakesTheAppBoundAndThenOpensItsSyncSettings() throws Exception {
        logIn("alice");
        WeiboBindingActivity binding = Robolectric.buildActivity(WeiboBindingActivity.class).setup().get();
        Button qq = binding.findViewById(R.id.qq_weibo);
        shows(qq, R.string.unbinding_weibo);

        qq.performClick();
        ShadowActivity shadow = shadowOf(binding);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent oauthIntent = shadow.getNextStartedActivity();
        assertEquals(WeiboOAuthActivity.class.getName(), oauthIntent.getComponent().getClassName());
        WeiboOAuthActivity oauth = Robolectric.buildActivity(WeiboOAuthActivity.class, oauthIntent).setup().get();
        // The QQ authorization page (a host) sends the browser back to the callback with the token and a verifier.
        WebView webView = oauth.findViewById(R.id.web_view);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The callback is joined to the token with '&', so it is expected to carry a query string
        // already; the verifier is added on the next line.
        String back = page.getQueryParameter("oauth_callback") + "&oauth_token=" + page.getQueryParameter("oauth_token");
        // No page is really loaded, so onPageStarted is called with the callback URL the way a
        // redirect would call it, and this call ends the OAuth activity.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, back + "&oauth_verifier=v1", null);
        waitFor(oauth::isFinishing);
        // The two activities were built separately, so the OAuth activity's result code is handed
        // to the binding activity by hand.
        shadow.receiveResult(oauthIntent, shadowOf(oauth).getResultCode(), null);

        shows(qq, R.string.weibo_sync_setting);
        // The server keys bound accounts by user and then by app, here alice mapped to QQ as
        // Alice.
        assertEquals(Collections.singletonMap("QQ", "Alice"), server.shares.accounts.get("alice"));
        qq.performClick();
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent setting = shadow.getNextStartedActivity();
        assertEquals(WeiboSettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals("QQ", setting.getStringExtra("app"));
    }
}
