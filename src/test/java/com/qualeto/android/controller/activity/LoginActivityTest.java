/*
 * Tests the login screen for e-mail, Sina Weibo sign-in (through the installed Weibo app or a web
 * page) and QQ web sign-in. The helpers find buttons by their text and pick one class out of the
 * app's started-activity queue. Most tests start login through LoginActivity.startFrom and play
 * the outside party themselves, either the Weibo app's bound service and sign-in activity or the
 * OAuth page's redirect. They end with assertMainScreenOpensFor, which waits for the login and
 * checks the main screen intent.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.sina.sso.RemoteSSO;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {
    /**
     * Declaring this action unbindable makes the app behave as if the Weibo app's sign-in service
     * were not there.
     */
    private static final String WEIBO_SSO_SERVICE = "com.sina.weibo.remotessoservice";

    /**
     * Depth-first search from view for the first Button whose text equals text. It returns null
     * when none matches, and click then throws NullPointerException.
     */
    static View button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int text) {
        // text is a string resource id, resolved with the activity's resources before the search.
        button(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
    }

    /** The next activity of this class the app started, skipping the others. */
    static Intent started(Class<?> type) {
        // Every intent it skips is consumed and lost to later calls; it returns null once the
        // queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private LoginActivity startLogin() {
        // startFrom only records the login intent, so the test builds LoginActivity from that
        // intent and then clears the queue, leaving later lookups to see only what login starts.
        LoginActivity.startFrom(Robolectric.setupActivity(Activity.class));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return login;
    }

    private static void logInWith(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login, R.string.login);
    }

    private void assertMainScreenOpensFor(Activity login, String name) throws Exception {
        UserService userService = inject(UserService.class);
        // Login is asynchronous, so the wait comes before the user name is read.
        waitFor(userService::isLoggedIn);
        assertEquals(name, userService.getLoginUserInfo().getUser().getName());
        assertTrue(login.isFinishing());
        Intent main = started(MainActivity.class);
        // The main screen intent must carry skipCover set to true; a missing extra reads as false
        // and fails.
        assertTrue(main.getBooleanExtra("skipCover", false));
    }

    @Test
    public void loginWithEmailKeepsTheCookieAndUserAndOpensTheMainScreen() throws Exception {
        LoginActivity login = startLogin();

        logInWith(login, "alice@example.com", "secret1");

        assertMainScreenOpensFor(login, "alice");
        UserService userService = inject(UserService.class);
        assertEquals("alice@example.com", userService.getLoginUserInfo().getEmail());
        HttpHelper httpHelper = inject(HttpHelper.class);
        String cookie = httpHelper.getCookie();
        assertTrue(cookie.startsWith("qsid="));
        httpHelper.setCookie(null);
        // With the cookie cleared, checkAuthentication restores the same cookie, as the cover test
        // checks too.
        assertTrue(userService.checkAuthentication());
        assertEquals(cookie, httpHelper.getCookie());
    }

    @Test
    public void badInputIsStoppedByTheValidatorAndAWrongPasswordByTheServer() throws Exception {
        LoginActivity login = startLogin();
        // An empty e-mail is stopped on the screen: the validator toast shows and no progress
        // dialog opens, because no request is made.
        logInWith(login, "", "secret1");
        // Idling the main looper lets the validator's toast post.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.validator_email_empty), toast());
        assertNull(ShadowDialog.getLatestDialog());

        logInWith(login, "alice@example.com", "secret2");

        // A wrong password reaches the server, and the server's message comes back as the toast.
        waitFor(() -> "Wrong e-mail or password".equals(toast()));
        assertFalse(inject(UserService.class).isLoggedIn());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aScreenThatNeedsALoginSendsToLoginWhichGoesBackToIt() throws Exception {
        Intent userPage = new Intent(app, UserActivity.class);
        // Only create runs: without a login, UserActivity finishes and starts the login screen.
        UserActivity page = Robolectric.buildActivity(UserActivity.class, userPage).create().get();
        assertTrue(page.isFinishing());
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

        logInWith(login, "bob@example.com", "secret2");

        waitFor(() -> login.isFinishing());
        assertEquals("bob", inject(UserService.class).getLoginUserInfo().getUser().getName());
        // After login, the login screen starts the screen that sent it there, and nothing else.
        assertEquals(UserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Starts the login screen with the Weibo app installed: the test plays its sign-in service and activity, signed with its certificate. */
    private LoginActivity startLoginWithWeiboApp() throws Exception {
        // The private static WEIBO_SIGNATURE is read by reflection so that the Weibo package set
        // up here is signed with that certificate.
        Field signature = SinaSSOHelper.class.getDeclaredField("WEIBO_SIGNATURE");
        signature.setAccessible(true);
        ComponentName ssoActivity = new ComponentName("com.sina.weibo", "com.sina.weibo.SSOActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ssoActivity);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.sina.weibo").signatures =
                new Signature[] {new Signature((String) signature.get(null))};
        // Unbinding should not trigger onServiceDisconnected, matching Android's behaviour as the
        // trailing comment notes.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: unbinding is not a disconnection
        // Binding to the sign-in service returns a stub that names the sign-in activity the login
        // screen should start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.sina.weibo", "SSOService"),
                new RemoteSSO.Stub() {
                    public String getPackageName() {
                        return ssoActivity.getPackageName();
                    }

                    public String getActivityName() {
                        return ssoActivity.getClassName();
                    }
                });
        return startLogin();
    }

    /** Taps Sina; the Weibo app's sign-in activity answers with a token that expires in the given seconds. */
    private static void signInWithWeiboApp(LoginActivity login, String expiresIn) {
        click(login, R.string.login_by_sina);
        // Idling lets the service connection arrive, after which the screen starts the sign-in
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sso = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo.SSOActivity", sso.getComponent().getClassName());
        assertNull(shadowOf(login).peekNextStartedActivityForResult()); // and not the web page too
        assertEquals("YOUR_SINA_APP_KEY", sso.getStringExtra("appKey"));
        // The result plays the Weibo app's answer: an access token, its lifetime in seconds and a
        // refresh token.
        shadowOf(login).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("access_token", "sina-token-1001")
                .putExtra("expires_in", expiresIn).putExtra("refresh_token", "refresh-1001"));
    }

    @Test
    public void sinaAppSignInLogsTheUserOfTheWeiboAccountIn() throws Exception {
        LoginActivity login = startLoginWithWeiboApp();

        signInWithWeiboApp(login, "86400");

        assertMainScreenOpensFor(login, "alice");
    }

    @Test
    public void anElapsedWeiboAppTokenFallsBackToTheWebPageAndOneThatNeverExpiresLogsIn() throws Exception {
        LoginActivity login = startLoginWithWeiboApp();

        // "-60" is a token that expired a minute earlier, so the screen falls back to the
        // WeiboConnectActivity web page.
        signInWithWeiboApp(login, "-60");
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        assertEquals(WeiboConnectActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // "0" is taken as a token that never expires, so this sign-in logs the user in.
        signInWithWeiboApp(login, "0");

        assertMainScreenOpensFor(login, "alice");
    }

    private WeiboConnectActivity openWebSignIn(LoginActivity login, int button) throws Exception {
        click(login, button);
        // The web page starts after the button's work finishes, so the test waits for it.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent connect = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(WeiboConnectActivity.class.getName(), connect.getComponent().getClassName());
        return Robolectric.buildActivity(WeiboConnectActivity.class, connect).setup().get();
    }

    /** The test plays the OAuth page: the user signs in, and the page redirects to the callback with the query. */
    private static void redirect(WeiboConnectActivity connect, String callbackParam, String query) {
        WebView webView = (WebView) connect.findViewById(R.id.web_view);
        // The callback URL sits in a query parameter of the page the web view loaded last;
        // starting a page load at it plus the query hands the result to the activity's
        // WebViewClient.
        String callback = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter(callbackParam);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, callback + query, null);
    }

    @Test
    public void withoutTheWeiboAppSinaSignsInOnTheWebPage() throws Exception {
        // With the sign-in service unbindable, the Sina button goes straight to the web page.
        shadowOf(app).declareActionUnbindable(WEIBO_SSO_SERVICE);
        LoginActivity login = startLogin();
        WeiboConnectActivity connect = openWebSignIn(login, R.string.login_by_sina);

        redirect(connect, "redirect_uri", "&code=sina-code-1001");

        assertMainScreenOpensFor(login, "alice");
        // Once the callback is handled, the web sign-in screen finishes as well.
        assertTrue(connect.isFinishing());
    }

    @Test
    public void qqWebSignInMakesAUserForANewWeiboAccount() throws Exception {
        LoginActivity login = startLogin();
        WeiboConnectActivity connect = openWebSignIn(login, R.string.login_by_qq);
        WebView webView = (WebView) connect.findViewById(R.id.web_view);
        // The QQ callback must echo the oauth_token that the screen put in the loaded URL,
        // together with a verifier.
        String token = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("oauth_token");

        redirect(connect, "oauth_callback", "&oauth_token=" + token + "&oauth_verifier=qq-verifier-2002");

        waitFor(inject(UserService.class)::isLoggedIn);
        MobileUser user = inject(UserService.class).getLoginUserInfo().getUser();
        // A Weibo account with no user yet gets a new foreign user, whose name the server's seed
        // records against the second Weibo account (index 1).
        assertEquals("_Dave", user.getScreenName());
        assertTrue(inject(UserService.class).getLoginUserInfo().isForeignUser());
        assertEquals(user.getName(), server.seed().get("weiboAccounts").get(1).get("user").asText());
        assertMainScreenOpensFor(login, user.getName());
    }
}
