/*
 * Tests ScreenNameSettingActivity, where a user replaces a provisional name once. The first test
 * walks from the user page to account settings to the name screen, saves "Carol", and checks the
 * server, the logged-in user and both earlier screens; each result is handed back by hand. The
 * second checks that a provisional-style name such as "_Caroline" is refused locally with a toast
 * and no dialog or server change, and that a name the server already holds is refused. The start,
 * text and textOf helpers come from the sibling tests.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.controller.activity.AccountSettingActivityTest.textOf;
import static com.qualeto.android.controller.activity.LoginActivityTest.toast;
import static com.qualeto.android.controller.activity.UserActivityTest.start;
import static com.qualeto.android.controller.activity.UserActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ScreenNameSettingActivityTest extends AppTestCase {

    /**
     * Types the name and presses the top-right save button.
     */
    private static void save(ScreenNameSettingActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.screen_name)).setText(name);
        screen.findViewById(R.id.right_text_btn).performClick();
    }

    @Test
    public void chosenNameReachesTheServerAndShowsInAccountSettings() throws Exception {
        logIn("carol");
        // Mine, then Account, then Name
        UserActivity page = start(UserActivity.class, Utils.createIntent(app, R.string.uri_user_component,
                BaseUserActivity.createBundle("_carol")));
        // The page must show carol's seeded name before its button is pressed.
        waitFor(() -> "_carol".equals(text(page, R.id.screen_name)));
        page.findViewById(R.id.button).performClick();
        // The page's button starts account settings for a result; the intent is kept so that
        // result can be returned later.
        Intent account = shadowOf(page).getNextStartedActivityForResult().intent;
        AccountSettingActivity settings = start(AccountSettingActivity.class, account);
        settings.findViewById(R.id.screen_name).performClick();
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        ScreenNameSettingActivity screen = Robolectric.buildActivity(ScreenNameSettingActivity.class, open).setup().get();

        save(screen, "Carol");

        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Carol", server.user("carol").get("screenName").asText());
        // The logged-in user held on the device is updated too, not only the server record.
        assertEquals("Carol", inject(UserService.class).getLoginUserInfo().getUser().getScreenName());
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, null);
        assertTrue(textOf(settings, R.id.screen_name).endsWith("Carol"));
        // once chosen, the name can no longer be changed
        assertFalse(settings.findViewById(R.id.screen_name).hasOnClickListeners());
        settings.finish();
        // Passing the account screen's result back makes the user page show "Carol" while it stays
        // open.
        shadowOf(page).receiveResult(account, shadowOf(settings).getResultCode(), null);
        waitFor(() -> "Carol".equals(text(page, R.id.screen_name)));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aProvisionalNameIsRefusedHereAndATakenOneByTheServer() throws Exception {
        logIn("carol");
        Intent intent = Utils.createIntent(app, R.string.uri_screenname_setting_component, null);
        ScreenNameSettingActivity screen = Robolectric.buildActivity(ScreenNameSettingActivity.class, intent).setup().get();

        save(screen, "_Caroline");
        // Tasks are drained so any request would have run before the checks.
        waitForTasks();
        assertEquals(screen.getString(R.string.toast_screen_name_invalid), toast());
        // No dialog is shown, and the server keeps "_carol".
        assertNull(ShadowDialog.getLatestDialog());
        // the seed's provisional name is another: had "_Caroline" been sent, the stand-in would hold it
        assertEquals("_carol", server.user("carol").get("screenName").asText());

        // "Alice" already belongs to alice on the server, so this refusal comes back as a server
        // toast and the screen stays open.
        save(screen, "Alice");
        waitFor(() -> "This screen name is taken".equals(toast()));
        assertFalse(screen.isFinishing());
    }
}
