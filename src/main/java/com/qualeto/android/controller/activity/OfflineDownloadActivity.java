package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadActivity extends
		BaseOfflineDownloadActivity<ChannelItem> {
	@Inject
	private TopBar topBar;

    @Inject
    private UserService userService;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.offline_download));
		// Request code 0 for the settings screen; the result is not handled here.
		topBar.setRightBtn("设置", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(OfflineDownloadActivity.this,
						OfflineDownloadSettingActivity.class), 0);
			}
		});
	}

	/**
	 * Rows form one rounded group: above for the first, middle inside, below for the last, single
	 * for a lone row. Example: logged in, MY_LIKES and MAIN on, three channels gives above,
	 * middle, middle, middle, below.
	 */
	@Override
	protected void initDownloadList(
			Map<ProcessItem, Boolean> processItemToDownloadState,
			List<ChannelItem> channels) {
		int startIndex = 0;
        // A missing entry counts as enabled; only an explicit FALSE turns a row off. Signed-out
        // users get MY_LIKES turned off, and the state is saved.
        if(!userService.isLoggedIn() && !Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.MY_LIKES))) {
            processItemToDownloadState.put(OfflineDownloadSettingActivity.MY_LIKES, false);
            prefHelper.save(processItemToDownloadState, "offline_download_channel_state");
        }
		if (userService.isLoggedIn() && !Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.MY_LIKES))) {
			addItem(startIndex, OfflineDownloadSettingActivity.MY_LIKES,
					R.drawable.round_corner_item_above_bg);
			++startIndex;
		}
		if (!Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.MAIN))) {
			int drawableResId;
			// MAIN is first only when MY_LIKES was not added, and last only when no channels
			// follow.
			if (startIndex == 0) {
				if (channels.size() > 0) {
					drawableResId = R.drawable.round_corner_item_above_bg;
				} else {
					drawableResId = R.drawable.round_corner_item_single_bg;
				}
			} else {
				if (channels.size() > 0) {
					drawableResId = R.drawable.round_corner_item_middle_bg;
				} else {
					drawableResId = R.drawable.round_corner_item_below_bg;
				}
			}
			addItem(startIndex, OfflineDownloadSettingActivity.MAIN,
					drawableResId);
			++startIndex;
		}
		// at most 30 channels are offered for download
		for (int i = 0; i < channels.size()
				&& getCurrentDownloadChannelCount() < BaseOfflineDownloadSettingActivity.MAX_DOWNLOAD_CHANNEL; ++i) {
			// A channel is last when it ends the list or is the one that reaches
			// MAX_DOWNLOAD_CHANNEL.
			boolean lastOne = i == channels.size() - 1
					|| getCurrentDownloadChannelCount() + 1 == BaseOfflineDownloadSettingActivity.MAX_DOWNLOAD_CHANNEL;
			int drawableResId;
			if (startIndex == 0 && i == 0) {
				if (lastOne) {
					drawableResId = R.drawable.round_corner_item_single_bg;
				} else {
					drawableResId = R.drawable.round_corner_item_above_bg;
				}
			} else {
				if (lastOne) {
					drawableResId = R.drawable.round_corner_item_below_bg;
				} else {
					drawableResId = R.drawable.round_corner_item_middle_bg;
				}
			}
			// Channel rows are placed after the fixed rows counted in startIndex.
			addItem(i + startIndex, create(channels.get(i)), drawableResId);
		}
	}

	@Override
	protected TypeReference<List<ChannelItem>> getChannelsTypeRef() {
		return new TypeReference<List<ChannelItem>>() {
		};
	}

	@Override
	protected ProcessItem create(ChannelItem channel) {
		return new ProcessItem(channel.getId(), channel.getName());
	}

	@Override
	protected Intent createDownloadServiceIntent() {
		Intent intent = new Intent(this, OfflineDownloadService.class);
		// The service gets its notification icon through this extra.
		intent.putExtra("icResId",
				R.drawable.ic_notification);
		return intent;
	}
}
