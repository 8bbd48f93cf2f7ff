/*
 * Checks that a session the server rejects logs the user out. After Alice logs in, the HTTP
 * helper's cookie is swapped for an unknown session, and the profile settings screen's right text
 * button is tapped. The test then waits for UserService to report logged out, with null user info,
 * the login activity started and authentication failing.
 */
package com.qualeto.android.model.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.ProfileSettingActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserServiceTest extends AppTestCase {

    @Test
    public void aSessionTheServerNoLongerKnowsLogsTheUserOutToTheLoginScreen() throws Exception {
        logIn("alice");
        // Replaces the session set by logIn, so the next request carries a session id the server
        // does not know.
        inject(HttpHelper.class).setCookie("qsid=expired; Path=/");
        Intent intent = Utils.createIntent(app, R.string.uri_profile_setting_component, null);
        ProfileSettingActivity profile = Robolectric.buildActivity(ProfileSettingActivity.class, intent).setup().get();

        profile.findViewById(R.id.right_text_btn).performClick();

        UserService userService = inject(UserService.class);
        // The logout happens after the tap returns, so it is awaited before the asserts.
        waitFor(() -> !userService.isLoggedIn());
        assertNull(userService.getLoginUserInfo());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(userService.checkAuthentication());
    }
}
