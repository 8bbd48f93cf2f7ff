/*
 * Drives SettingsActivity with Robolectric. Image load mode and article text size are chosen
 * through dialogs and read back from PreferencesHelper. Clearing the cache deletes ordinary files
 * but keeps the channel cache file. About opens a screen showing the version, and logout clears
 * the user, stops push and opens login. start builds a fresh screen for each use, and confirm
 * presses OK in the latest MessageDialog.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends AppTestCase {

    /**
     * Each call builds a new activity that reads the saved preferences again; the logout test
     * relies on this.
     */
    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Presses OK in whichever dialog was shown last, so it must follow the click that opens the
     * dialog.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(MessageDialog.OK_BUTTON_ID).performClick();
    }

    @Test
    public void chosenLoadModeAndTextSizeAreSavedForTheArticle() {
        SettingsActivity settings = start();
        PreferencesHelper prefHelper = inject(PreferencesHelper.class);

        settings.findViewById(R.id.load_mode).performClick();
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        // populateItems creates the list's rows so a click by position works. Clicking NEVER's
        // ordinal assumes the list follows the enum's order.
        shadowOf(modes).populateItems();
        shadowOf(modes).performItemClick(ImageLoadMode.NEVER.ordinal());
        assertEquals(ImageLoadMode.NEVER, prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, null));
        // With NEVER saved, images are not auto-loaded on any network.
        assertFalse(Utils.shouldAutoLoadImage(prefHelper, inject(NetworkHelper.class)));

        ((View) settings.findViewById(R.id.article_text_size_desc).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(100);
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        // Progress 100 followed by OK saves 25 and labels it "25.0".
        assertEquals(25f, prefHelper.get(Float.class, R.id.article_text_size, 0f), 0.01);
        assertEquals("25.0", ((TextView) settings.findViewById(R.id.article_text_size_desc)).getText().toString());
    }

    @Test
    public void clearingTheCacheKeepsTheUndeletableFiles() throws Exception {
        FileHelper fileHelper = inject(FileHelper.class);
        File article = fileHelper.write("<p>body</p>", "articles/a1", false);
        // The channel cache file is the one that clearing must leave in place.
        File channels = fileHelper.write("[]", app.getString(R.string.path_reader_channels_filename), false);
        SettingsActivity settings = start();

        ((View) settings.findViewById(R.id.cache_size).getParent()).performClick();
        confirm();

        waitFor(() -> !article.exists());
        assertTrue(channels.exists());
        // The size label drops to "0KB" once clearing ends.
        waitFor(() -> "0KB".equals(((TextView) settings.findViewById(R.id.cache_size)).getText().toString()));
    }

    @Test
    public void aboutOpensTheScreenThatShowsTheVersion() throws Exception {
        SettingsActivity settings = start();

        tap(settings, R.string.about_us);

        // launch builds whichever activity the settings screen started; the version is formatted
        // with "1.0".
        AboutActivity about = AppTestCase.<AboutActivity>launch(shadowOf(settings).getNextStartedActivity()).get();
        assertEquals(about.getString(R.string.version_name, "1.0"),
                ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void logoutClearsTheUserAndTheSettingsStopsPushAndOpensLogin() throws Exception {
        logIn("alice");
        // A size of 25 is saved before logout so the test can show logout resets it.
        inject(PreferencesHelper.class).save(25f, R.id.article_text_size);
        SettingsActivity settings = start();
        TextView textSize = settings.findViewById(R.id.article_text_size_desc);
        assertEquals("25.0", textSize.getText().toString());

        settings.findViewById(R.id.logout).performClick();
        confirm();

        assertFalse(inject(UserService.class).isLoggedIn());
        // The first started service is PushService, with the MQTT stop extra set true.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), push.getComponent().getClassName());
        assertTrue(push.getBooleanExtra(PushService.MQTT_STOP_INTENT, false));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A new screen shows the default_text_size integer as a float, so an integer n reads
        // "n.0".
        textSize = start().findViewById(R.id.article_text_size_desc);
        assertEquals(String.valueOf((float) app.getResources().getInteger(R.integer.default_text_size)),
                textSize.getText().toString());
    }
}
