/*
 * Base for the offline-download tests. It writes the seed server's categories into the channel
 * cache file and creates an OfflineDownloadService. It registers that service's binder with the
 * application so the download activity's bindService reaches it, and it reads back the rows the
 * screen lists. openDownloadScreen sets the shared service field, so tests call it before touching
 * service.
 */
package com.qualeto.android.controller.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.robolectric.Robolectric;

/** The offline download screens over the seed's channels, bound to a service built the way Android does. */
abstract class OfflineDownloadTestCase extends AppTestCase {
    /**
     * Set only by openDownloadScreen and null before that call. Tests call onStartCommand on it by
     * hand.
     */
    protected OfflineDownloadService service;

    /** Writes the seed's categories as the channel cache, the way ChannelListFragment does. */
    protected void writeChannels() throws Exception {
        // One ChannelItem per seed category, built from the category's id and name, in the seed's
        // order.
        List<ChannelItem> channels = new ArrayList<>();
        for (JsonNode c : server.seed().path("site").path("categories")) {
            channels.add(new ChannelItem(new MobileSiteCategory(c.get("id").asText(), c.get("name").asText(), null)));
        }
        // The list goes to the file named by path_reader_channels_filename, which both download
        // screens read.
        inject(FileHelper.class).write(channels, app.getString(R.string.path_reader_channels_filename), false);
    }

    /** Opens the download screen, playing Android's part in binding it to the service. */
    protected OfflineDownloadActivity openDownloadScreen() throws Exception {
        // The service is only created, not started, so nothing downloads until a test delivers an
        // intent to onStartCommand.
        return openDownloadScreen(Robolectric.buildService(OfflineDownloadService.class).create().get());
    }

    protected OfflineDownloadActivity openDownloadScreen(OfflineDownloadService running) throws Exception {
        service = running;
        // Registers the service's own binder for its component, so the activity's bind call gets
        // this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OfflineDownloadService.class),
                service.onBind(new Intent()));
        OfflineDownloadActivity screen = Robolectric.buildActivity(OfflineDownloadActivity.class).setup().get();
        // The screen is treated as ready once the button's tag has been set.
        waitFor(() -> screen.findViewById(R.id.button).getTag() != null);
        return screen;
    }

    protected Intent lastStartedService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Returns the most recent started-service intent; with none started, get(-1) throws.
        return started.get(started.size() - 1);
    }

    protected static View row(OfflineDownloadActivity screen, int index) {
        return ((ViewGroup) screen.findViewById(R.id.channel_list)).getChildAt(index);
    }

    protected static List<String> rows(OfflineDownloadActivity screen) {
        List<String> titles = new ArrayList<>();
        // Titles come out in on-screen order, read from each row's title view.
        for (int i = 0; i < ((ViewGroup) screen.findViewById(R.id.channel_list)).getChildCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
