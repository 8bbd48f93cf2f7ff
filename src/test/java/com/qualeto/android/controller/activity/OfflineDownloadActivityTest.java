/*
 * Checks the offline download screen against the download service set up by
 * OfflineDownloadTestCase. The test writes the channels, opens the screen, and passes the intent
 * the screen started to the service's onStartCommand by hand. It then stops, restarts and cancels
 * downloads through the screen's buttons. Finally it reopens the screen on the same service and
 * checks that the finished progress and the cancelled row are still shown.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;

import org.junit.Test;

public class OfflineDownloadActivityTest extends OfflineDownloadTestCase {

    /**
     * A negative row reads the view from the whole screen; otherwise the view is read inside that
     * row.
     */
    private static String text(OfflineDownloadActivity screen, int row, int id) {
        return ((TextView) (row < 0 ? screen.findViewById(id) : row(screen, row).findViewById(id))).getText().toString();
    }

    @Test
    public void channelsAreStoppedStartedAndCanceledOverTheMessenger() throws Exception {
        writeChannels();
        OfflineDownloadActivity screen = openDownloadScreen();
        shadowOf(Looper.getMainLooper()).idle();
        // The command is delivered with start id 1 using the last started service intent, since
        // nothing starts the service under Robolectric otherwise.
        service.onStartCommand(lastStartedService(), 0, 1);
        // Polls for up to 2000 times 5 ms, about 10 seconds, and stops as soon as the main looper
        // has work queued.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5); // until the worker (now processing) has posted its first progress message
        }
        TextView button = screen.findViewById(R.id.button);
        String download = app.getString(R.string.start_to_downlaod);
        String canceled = app.getString(R.string.canceled);
        assertEquals(app.getString(R.string.stop_downlaoding), button.getText().toString());
        // Stopping turns the main button back to its start label and marks row 2 as cancelled.
        button.performClick();
        assertEquals(download, button.getText().toString());
        assertEquals(canceled, text(screen, 2, R.id.button));

        button.performClick();
        // Row 2's own button is clicked after the restart, and the row still shows cancelled once
        // all is done.
        row(screen, 2).findViewById(R.id.button).performClick();
        waitFor(() -> "100%".equals(text(screen, -1, R.id.progress)));
        assertEquals(download, button.getText().toString());
        for (int i = 0; i < 2; i++) {
            // Finished rows keep no working tag and show neither a button label nor a progress
            // text.
            assertEquals(false, row(screen, i).findViewById(R.id.button).getTag(R.id.process_item_working_tag));
            assertEquals("", text(screen, i, R.id.button) + text(screen, i, R.id.progress));
        }
        assertEquals(canceled, text(screen, 2, R.id.button));

        // A new screen bound to the same service shows the state the service kept: the cancelled
        // row and the full progress.
        OfflineDownloadActivity again = openDownloadScreen(service);
        waitFor(() -> canceled.equals(text(again, 2, R.id.button)));
        assertEquals("100%", text(again, -1, R.id.progress));
    }
}
