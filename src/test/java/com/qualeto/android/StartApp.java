/*
 * Starts the app under Robolectric the way the launcher does and prints what the main screen shows
 * to standard output. It starts the package's launch activity, then the activity that one started
 * next (the cover). It waits for the cover to finish or show a MessageDialog, and presses the
 * dialog's cancel button if one is up. If the first activity has finished by then, the next
 * started activity is taken as the main screen. Once the menu and the article list hold data, it
 * prints each menu channel (a null item prints as a dashed line), then each article entry's
 * metadata under the screen's title.
 */
package com.qualeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the app as Android does (the Application, then the manifest's launcher activity) against the
 * server stand-in with the test seed, and prints what the main screen shows. Run it with
 * {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Robolectric records each activity an activity asks to start, so the next line can read
        // the one this launch activity started.
        Activity main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity cover = start(shadowOf(app).getNextStartedActivity());
        // Waiting for either outcome keeps the run going both when the cover closes by itself and
        // when it stops on a dialog.
        waitFor(() -> cover.isFinishing() || ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, so a plain start skips the cancel press.
        if (update != null) {
            System.out.println("The cover offers an update; answered: " + update.<TextView>findViewById(
                    MessageDialog.CANCEL_BUTTON_ID).getText());
            update.findViewById(MessageDialog.CANCEL_BUTTON_ID).performClick();
        }
        // When the first activity handed over to another one, that later activity is the screen to
        // read.
        if (main.isFinishing()) {
            main = start(shadowOf(app).getNextStartedActivity());
        }
        ListView menu = main.findViewById(android.R.id.list);
        ListView list = main.findViewById(R.id.reader_list);
        // The article list also counts its header and footer views, so it holds articles only once
        // its count passes them; with one header and one footer, it needs a count of at least 3.
        waitFor(() -> menu.getCount() > 0 && list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        System.out.println("Menu:");
        for (int i = 0; i < menu.getCount(); i++) {
            ChannelItem channel = (ChannelItem) menu.getItemAtPosition(i);
            System.out.println(channel == null ? "  ----" : "  " + channel.getName());
        }
        System.out.println("Articles of " + main.<TextView>findViewById(R.id.title).getText() + ":");
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof MobileReaderItemEntry) {
                System.out.println("  " + ((MobileReaderItemEntry) list.getItemAtPosition(i)).getItem().getMetadata());
            }
        }
    }

    /**
     * Prints the class Android is about to start, then builds it through launch and returns the
     * running activity.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("Android starts " + intent.getComponent().getClassName());
        return launch(intent).get();
    }
}
