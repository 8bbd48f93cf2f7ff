/*
 * Tests the offline download service through its Messenger protocol. bind registers a client whose
 * main-looper Handler records each progress total from the "totle" key. start hands the service
 * ProcessItems and a notification icon through onStartCommand, and the tests wait for the latest
 * total to reach 100 before reading what FileHelper cached. Cancel messages go through the same
 * messenger, so bind must run before cancel.
 */
package com.qualeto.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.activity.OfflineDownloadSettingActivity;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfflineDownloadServiceTest extends AppTestCase {
    /**
     * Appended by the client handler and read by the waitFor conditions. The copy-on-write list
     * gives each read a consistent snapshot while appends go on.
     */
    private final List<Float> totals = new CopyOnWriteArrayList<>();
    /**
     * Set by bind and used by cancel, so it is null until bind has run.
     */
    private Messenger messenger;

    /** Builds the service and registers a client over its Messenger, as the download screen does once bound. */
    private OfflineDownloadService bind() throws Exception {
        OfflineDownloadService service = Robolectric.buildService(OfflineDownloadService.class).create().get();
        Message register = Message.obtain(null, R.id.offline_download_msg_register_client);
        // replyTo tells the service where to send progress; only progress messages are recorded,
        // so totals holds nothing else.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.offline_download_msg_update_progress) {
                    totals.add(msg.getData().getFloat("totle"));
                }
            }
        });
        // Calls onBind directly and wraps the returned binder, standing in for a bound connection.
        messenger = new Messenger(service.onBind(new Intent()));
        messenger.send(register);
        return service;
    }

    /** Builds and binds the service and starts it as the download screen does. */
    private void start(ProcessItem... items) throws Exception {
        OfflineDownloadService service = bind();
        Intent intent = new Intent(app, OfflineDownloadService.class)
                .putParcelableArrayListExtra("processItems", new ArrayList<>(List.of(items)))
                .putExtra("icResId", R.drawable.ic_notification);
        // Flags 0 and start id 1, as for a first start.
        service.onStartCommand(intent, 0, 1);
    }

    private void waitFor100() throws InterruptedException {
        // Accepts 99.5 rather than exactly 100, so a sum of fractional shares landing just under
        // 100 still ends the wait. The callers then check the final value with their own
        // tolerance.
        waitFor(() -> !totals.isEmpty() && totals.get(totals.size() - 1) >= 99.5f);
    }

    private List<String> cachedItemIds(String module) throws Exception {
        // Reads the module cached under this path and lists its item ids in order, duplicates
        // included.
        List<String> ids = new ArrayList<>();
        for (MobileReaderItemEntry entry : inject(FileHelper.class).read(module, MobileReaderModule.class)
                .getItemEntries()) {
            ids.add(entry.getItem().getId());
        }
        return ids;
    }

    @Test
    public void downloadsAChannelsPagesAndBodiesIntoTheCacheAndReports100() throws Exception {
        start(OfflineDownloadSettingActivity.MAIN);

        waitFor100();
        assertEquals(100f, totals.get(totals.size() - 1), 0.01f); // the images' shares are fractions
        assertEquals(List.of("a1", "a2", "a3"), cachedItemIds("reader_modules/首页"));
        FileHelper files = inject(FileHelper.class);
        assertEquals("<p>Phones are lighter this year.</p>", files.readAsString("articles/a1", false));
        assertEquals("<p>The museum opens its doors.</p>", files.readAsString("articles/a3", false));
    }

    /** Cancels the item as the download screen does when its button is tapped. */
    private void cancel(ProcessItem item) throws Exception {
        Message cancel = Message.obtain(null, R.id.offline_download_msg_cancel_subscription);
        cancel.getData().putParcelable("processItem", item);
        messenger.send(cancel);
        // The assertions after a cancel read totals at once, so pending work is run here first for
        // the reply to arrive.
        waitForTasks();
    }

    @Test
    public void aCancelBeforeTheDownloadStartsOrAfterItEndsIsAnsweredWithTheTotal() throws Exception {
        bind();
        // With nothing started, the one reply to a cancel is a total of 0, so totals holds exactly
        // that value.
        cancel(OfflineDownloadSettingActivity.MAIN);
        assertEquals(List.of(0f), totals);

        start(OfflineDownloadSettingActivity.MAIN);
        waitFor100();
        // Once the download has reached 100, a cancel is again answered with 0.
        cancel(OfflineDownloadSettingActivity.MAIN);
        assertEquals(0f, totals.get(totals.size() - 1), 0f);
    }

    @Test
    public void myLikesGoToThePrivateCacheAndAnEmptyChannelCountsAsDone() throws Exception {
        logIn("alice");
        start(OfflineDownloadSettingActivity.MY_LIKES, new ProcessItem("sports", "Sports"));

        waitFor100();
        // The true argument asks FileHelper for the private cache location, where the liked items'
        // module must now exist.
        assertTrue(inject(FileHelper.class).getCacheFile("reader_modules/我的喜欢", true).exists());
        assertEquals(List.of("a1", "a2", "a3"), cachedItemIds("reader_modules/我的喜欢"));
        // Checks the highest total reached, not the last one.
        assertEquals(100f, Collections.max(totals), 0f);
    }
}
