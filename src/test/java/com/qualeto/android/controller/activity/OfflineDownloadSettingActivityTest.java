/*
 * Drives the offline-download settings screen with Robolectric, on top of the channel cache and
 * bound service set up by OfflineDownloadTestCase. It checks three things: a channel switched off
 * is saved and dropped from both the download list and the service restart, a daily alarm repeats
 * a download and unchecking removes it, and the time picker survives a recreated screen. Each test
 * calls writeChannels before opening any screen, because both screens build their rows from that
 * cache.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.view.SettingCheckBox;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class OfflineDownloadSettingActivityTest extends OfflineDownloadTestCase {

    /**
     * Builds a settings activity from the given intent, or from none when null, and waits for
     * three switches to appear, one for each seeded channel. It returns the list view, so callers
     * reach the settings activity through getContext.
     */
    private ViewGroup channelSwitches(Intent intent) throws Exception {
        ViewGroup list = Robolectric.buildActivity(OfflineDownloadSettingActivity.class, intent).setup().get()
                .findViewById(R.id.channel_list);
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    @Test
    public void switchedOffChannelIsSavedAndLeftOutOfTheDownloadList() throws Exception {
        writeChannels();
        OfflineDownloadActivity screen = openDownloadScreen();
        assertEquals(List.of("首页", "Technology", "Culture"), rows(screen));

        // The top-right button starts settings for a result; the recorded intent is replayed to
        // build that screen as the download screen requested it.
        screen.findViewById(R.id.right_text_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ViewGroup switches = channelSwitches(request.intent);
        SettingCheckBox culture = (SettingCheckBox) switches.getChildAt(2);
        assertEquals("Culture", culture.getText().toString());
        assertTrue(culture.isChecked());
        // Culture is at index 2 and starts checked, so one click turns it off.
        culture.performClick();
        Activity settings = (Activity) switches.getContext();
        // The result code is read after finish, which is when Robolectric reports what the screen
        // handed back.
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Handing RESULT_OK back makes the download screen reload. The restart intent then carries
        // restartService true and only MAIN plus the tech item, with Culture gone.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(screen).equals(List.of("首页", "Technology")));
        Intent restart = lastStartedService();
        assertTrue(restart.getBooleanExtra("restartService", false));
        assertEquals(List.of(OfflineDownloadSettingActivity.MAIN, new ProcessItem("tech", "Technology")),
                restart.getParcelableArrayListExtra("processItems"));
        // A fresh settings screen with no intent still shows Culture unchecked, so the choice was
        // persisted and not just held in the old view.
        assertFalse(((SettingCheckBox) channelSwitches(null).getChildAt(2)).isChecked());
    }

    @Test
    public void dailyAlarmDownloadsAgainAfterACompletedDownloadAndUncheckingCancelsIt() throws Exception {
        writeChannels();
        OfflineDownloadActivity screen = openDownloadScreen();
        // The started intent is delivered by hand with start id 1, which lets the download run
        // until the progress reaches 100%.
        service.onStartCommand(lastStartedService(), 0, 1);
        TextView progress = screen.findViewById(R.id.progress);
        waitFor(() -> "100%".equals(progress.getText().toString()));

        Activity settings = (Activity) channelSwitches(null).getContext();
        SettingCheckBox timing = settings.findViewById(R.id.timing_download);
        timing.performClick();
        // Idling the main looper lets the confirmation dialog appear before its positive button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
        // The alarm's PendingIntent keeps the service intent it will fire, so the test can deliver
        // that intent itself.
        Intent daily = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();

        FileHelper files = inject(FileHelper.class);
        // Culture's module is deleted, then the alarm intent is delivered with start id 2. The
        // module file coming back together with 100% shows that the alarm starts a full new
        // download.
        files.delete("reader_modules/Culture", false);
        service.onStartCommand(daily, 0, 2);
        waitFor(() -> files.exists("reader_modules/Culture") && "100%".equals(progress.getText().toString()));

        // A second click unchecks the timing box, and the scheduled alarm must then disappear.
        timing.performClick();
        waitFor(() -> alarms.peekNextScheduledAlarm() == null);
    }

    @Test
    public void theDownloadTimePickerIsKeptWhenTheScreenIsRecreated() throws Exception {
        writeChannels();
        ActivityController<OfflineDownloadSettingActivity> screen =
                Robolectric.buildActivity(OfflineDownloadSettingActivity.class).setup();
        // Settings load in the background and must be ready before the time row is clicked.
        waitForTasks();
        screen.get().findViewById(R.id.download_time_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate builds a new activity instance. The picker is looked up by its "timePicker" tag
        // in the new instance's fragment manager, so it has to survive as a DialogFragment.
        screen.recreate();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("timePicker")).getDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTasks();
        // contains allows any text around 7:30 in the label.
        assertTrue(((TextView) screen.get().findViewById(R.id.download_time)).getText().toString().contains("7:30"));
    }
}
