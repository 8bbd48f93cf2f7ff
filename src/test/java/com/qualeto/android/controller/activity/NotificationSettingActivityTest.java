/*
 * Tests the notification settings screen logged in and logged out. open waits for either of two
 * signs that settings have loaded. Logged in, changes are sent to the server and read back by a
 * new screen, whose record of saved settings per user is kept in server.updates, and a failed save
 * shows a toast. Logged out, only the news push switch is shown, and it is stored in the device's
 * preferences.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.RadioSelectionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NotificationSettingActivityTest extends AppTestCase {

    /**
     * Settings load asynchronously. Either a checked push box or a filled comment option shows the
     * screen has been filled in, whichever source the values came from.
     */
    private NotificationSettingActivity open() throws Exception {
        NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        waitFor(() -> ((CheckBox) screen.findViewById(R.id.push_notification_at)).isChecked()
                || !text(screen, R.id.notify_comment).isEmpty());
        return screen;
    }

    private static String text(NotificationSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void changedSettingsAreSavedReadBackAndAFailedSaveShowsItsToast() throws Exception {
        logIn("alice");
        NotificationSettingActivity screen = open();
        // The seeded account's email follow frequency is the option at index 1 of that array.
        String daily = app.getResources().getStringArray(R.array.email_follow_frequency)[1];
        assertEquals(daily, text(screen, R.id.email_follow_frequency));
        // Checked first so that the dialog found after the click below is known to come from that
        // click.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RadioSelectionDialog);

        // The click opens a radio selection dialog. Picking position 2 chooses the third option of
        // the notify range array, which is read back below.
        screen.findViewById(R.id.comment_notify).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        screen.findViewById(R.id.push_notification_at).performClick();
        // Both changes must have reached the server before a new screen is opened to read them
        // back.
        waitFor(() -> "NONE".equals(server.updates.settings("alice", "notifyPref").get("notifyComment"))
                && Boolean.FALSE.equals(server.updates.settings("alice", "pushOptions").get("pushAt")));

        NotificationSettingActivity again = open();
        String nobody = app.getResources().getStringArray(R.array.notify_range_option)[2];
        assertEquals(nobody, text(again, R.id.notify_comment));
        assertEquals(daily, text(again, R.id.email_follow_frequency));
        assertFalse(((CheckBox) again.findViewById(R.id.push_notification_at)).isChecked());

        // With the server stopped, the next change cannot be saved, and the screen shows the save
        // error toast.
        server.stop();
        again.findViewById(R.id.message_me).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null && app.getString(R.string.toast_save_error).equals(
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
    }

    @Test
    public void loggedOutOnlyTheNewsPushIsShownAndKeptOnTheDevice() throws Exception {
        NotificationSettingActivity screen = open();
        // None of the account-only sections are shown when logged out.
        assertEquals(View.GONE, screen.findViewById(R.id.email_notification).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.notification_app).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.push_setting_layout).getVisibility());
        CheckBox news = (CheckBox) screen.findViewById(R.id.push_notification_news);
        assertTrue(news.isChecked());

        news.performClick();
        PreferencesHelper prefs = inject(PreferencesHelper.class);
        // The news switch is stored under this key with a default of true, so a false value means
        // the click was saved.
        waitFor(() -> !prefs.get(Boolean.class, R.id.push_important_news, true));
        assertFalse(((CheckBox) open().findViewById(R.id.push_notification_news)).isChecked());
    }
}
