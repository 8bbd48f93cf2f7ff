/*
 * Supplies the channel-specific parts of the base offline-download settings screen for ChannelItem
 * lists. These are the title, the rows shown, the default set of items to download, the JSON type
 * of the stored channel list, and the intent that starts the download service. Both the row list
 * and the default selection start with the liked-items entry (only when logged in), then the main
 * channel, then the given channels, each converted to a ProcessItem by create.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadSettingActivity extends BaseOfflineDownloadSettingActivity<ChannelItem> {

    /**
     * Has a null id. It is used as a key when reading the download-state map in processItems and
     * is offered only to logged-in users.
     */
    public static final ProcessItem MY_LIKES = new ProcessItem(null, "我的喜欢");
    public static final ProcessItem MAIN = new ProcessItem(ChannelItem.MAIN.getId(), ChannelItem.MAIN.getName());

    @Inject
    private TopBar topBar;
    @Inject
    private UserService userService;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.offline_download_settings));
    }

    @Override
    protected void initChannelList(List<ChannelItem> channels) {
        // Counts the rows added so far, so that MAIN gets the top rounded background only when it
        // is the first row: logged out gives "above", logged in gives "middle".
        int i = 0;
        if (userService.isLoggedIn()) {
            addItem(MY_LIKES, R.drawable.round_corner_item_above_bg);
            i++;
        }
        addItem(MAIN, i == 0 ? R.drawable.round_corner_item_above_bg : R.drawable.round_corner_item_middle_bg);
        i++;
        // Only the last channel gets the bottom rounded background, so with an empty channel list
        // no row is drawn with it.
        for (int j = 0; j < channels.size(); j++) {
            addItem(
                    create(channels.get(j)),
                    j == channels.size() - 1
                            ? R.drawable.round_corner_item_below_bg
                            : R.drawable.round_corner_item_middle_bg);
        }
    }

    @Override
    protected ArrayList<ProcessItem> processItems(
            Map<ProcessItem, Boolean> processItemToDownloadState, List<ChannelItem> channels) {
        ArrayList<ProcessItem> processItems = new ArrayList<ProcessItem>();
        // Treats a missing entry (null) as selected, so the item is left out only when the map
        // explicitly holds FALSE.
        if (userService.isLoggedIn() && !Boolean.FALSE.equals(processItemToDownloadState.get(MY_LIKES))) {
            processItems.add(MY_LIKES);
        }
        if (!Boolean.FALSE.equals(processItemToDownloadState.get(MAIN))) {
            processItems.add(MAIN);
        }
        // Channels are added without consulting the state map. The size check runs after each add
        // and counts MY_LIKES and MAIN, so at least one channel is added whenever the list is
        // non-empty.
        for (ChannelItem channel : channels) {
            processItems.add(create(channel));
            if (processItems.size() >= MAX_DOWNLOAD_CHANNEL) {
                break;
            }
        }
        return processItems;
    }

    @Override
    protected TypeReference<List<ChannelItem>> getChannelsTypeRef() {
        // The anonymous subclass keeps the full generic type List<ChannelItem> available at
        // runtime for Jackson deserialization.
        return new TypeReference<List<ChannelItem>>() {
        };
    }

    @Override
    protected ProcessItem create(ChannelItem channel) {
        return new ProcessItem(channel.getId(), channel.getName());
    }

    @Override
    protected Intent createDownloadServiceIntent() {
        Intent intent =
                new Intent(OfflineDownloadSettingActivity.this, OfflineDownloadService.class);
        // Passes the notification icon resource to the service under the "icResId" extra.
        intent.putExtra("icResId", R.drawable.ic_notification);
        return intent;
    }
}
