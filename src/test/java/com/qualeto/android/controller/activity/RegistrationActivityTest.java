/*
 * Covers sign-up. register opens LoginActivity from a bare activity, taps its register text, fills
 * email and password in the started RegistrationActivity and submits. One test checks that a new
 * user is created on the server and logged in, that both screens close and that MainActivity is
 * opened. The other checks that an email already in use gets a toast and adds no user. The click,
 * started and toast helpers come from LoginActivityTest.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.LoginActivityTest.click;
import static com.qualeto.android.controller.activity.LoginActivityTest.started;
import static com.qualeto.android.controller.activity.LoginActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationActivityTest extends AppTestCase {
    /**
     * Kept from register so the first test can check that login finishes as well.
     */
    private LoginActivity login;

    private RegistrationActivity register(String email, String password) {
        // startFrom needs an activity to launch from, and a bare Activity is enough.
        LoginActivity.startFrom(Robolectric.setupActivity(Activity.class));
        login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        // click finds the control by its string resource, here the register text.
        click(login, R.string.register);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class,
                started(RegistrationActivity.class)).setup().get();
        ((EditText) registration.findViewById(R.id.email)).setText(email);
        ((EditText) registration.findViewById(R.id.password)).setText(password);
        click(registration, R.string.register);
        return registration;
    }

    @Test
    public void registrationMakesAUserWhoIsThenLoggedIn() throws Exception {
        RegistrationActivity registration = register("dave@example.com", "secret4");

        UserService userService = inject(UserService.class);
        waitFor(userService::isLoggedIn);
        MobileUser user = userService.getLoginUserInfo().getUser();
        assertEquals("_dave", user.getScreenName());
        assertEquals("dave@example.com", userService.getLoginUserInfo().getEmail());
        // The server record holds the password exactly as typed.
        assertEquals("secret4", server.user(user.getName()).get("password").asText());
        assertTrue(registration.isFinishing() && login.isFinishing());
        // skipCover true is the extra MainActivity gets after sign-up.
        assertTrue(started(MainActivity.class).getBooleanExtra("skipCover", false));
    }

    @Test
    public void anEmailAlreadyRegisteredIsRefused() throws Exception {
        // The user count is taken before the attempt so the test can show that a refused email
        // adds no user.
        int users = server.seed().get("users").size();
        RegistrationActivity registration = register("alice@example.com", "secret9");

        waitFor(() -> "This e-mail is already registered".equals(toast()));
        assertFalse(inject(UserService.class).isLoggedIn());
        assertFalse(registration.isFinishing());
        assertEquals(users, server.seed().get("users").size());
    }
}
