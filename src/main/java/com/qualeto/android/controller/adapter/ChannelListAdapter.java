/*
 * Drives a channel list in which null entries are subtitle rows and all other entries are channel
 * rows. getView inflates a layout per type and keeps a holder under R.id.view_tag, with the
 * channel itself as the plain tag. It highlights the current channel with a selected background,
 * icon and white text, and only the notification channel shows a count. setCurrentChannel,
 * setNotificationCount and add refresh the list; setChannels does not.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SUBTITLE = 1;

	private LayoutInflater factory;
	private List<ChannelItem> channels;
	private ChannelItem currentChannel;
	private int notificationCount;

	private int white;
	private int gray;

	public ChannelListAdapter(Context context) {
		this.factory = LayoutInflater.from(context);
		this.channels = new ArrayList<ChannelItem>();

		this.white = context.getResources().getColor(android.R.color.white);
		this.gray = context.getResources().getColor(R.color.gray);
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public ChannelItem getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A null entry marks a subtitle; for [null, A, B], row 0 is a subtitle and rows 1 and 2
		// are channels.
		return getItem(position) == null ? TYPE_SUBTITLE : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (convertView == null) {
			switch (viewType) {
			case TYPE_ITEM:
				convertView = factory.inflate(R.layout.channel_list_item, parent, false);
				ChannelItemViewHoder viewHolder = new ChannelItemViewHoder(convertView);
				// Uses a keyed tag so the plain tag stays free for the channel set during binding.
				convertView.setTag(R.id.view_tag, viewHolder);
				break;
			case TYPE_SUBTITLE:
				convertView = factory.inflate(R.layout.channel_list_subtitle, parent, false);
				break;
			}
		}

		// Subtitle rows are not bound; their layout is used as inflated.
		if (viewType != TYPE_SUBTITLE) { // Item
			ChannelItem channel = getItem(position);
			convertView.setTag(channel);
			ChannelItemViewHoder viewHolder = (ChannelItemViewHoder)convertView.getTag(R.id.view_tag);
			
			viewHolder.channelName.setText(channel.getName());
			if (channels.get(position).equals(
					ChannelItem.NOTIFICATION)) {
				// Only the notification channel shows a count, formatted by Utils.setViewNum from
				// the stored value.
				Utils.setViewNum(viewHolder.notificationCountView, notificationCount);
			} else {
				viewHolder.notificationCountView.setVisibility(View.GONE);
			}
			// With currentChannel null, equals is false for every row, so none is shown as
			// selected.
			if (channel.equals(currentChannel)) {
				convertView
						.setBackgroundResource(R.drawable.channel_list_item_bg_selected);
				viewHolder.image.setImageResource(channel
						.getSelectedResId());
				viewHolder.channelName.setTextColor(white);
			} else {
				convertView
						.setBackgroundResource(R.drawable.channel_list_item_bg);
				viewHolder.image
						.setImageResource(channel.getNormalResId());
				viewHolder.channelName.setTextColor(gray);
			}
		}

		return convertView;
	}

	public void setChannels(List<ChannelItem> channels) {
		// Stored without notifyDataSetChanged, so the list shows the new channels only after a
		// later refresh.
		this.channels = channels;
	}

	public void setCurrentChannel(ChannelItem channel) {
		this.currentChannel = channel;
		notifyDataSetChanged();
	}

	public void setNotificationCount(int notificationCount) {
		this.notificationCount = notificationCount;
		notifyDataSetChanged();
	}

	public void add(int location, ChannelItem channel) {
		this.channels.add(location, channel);
		notifyDataSetChanged();
	}

	public ChannelItem getCurrentChannel() {
		return currentChannel;
	}

	private static final class ChannelItemViewHoder {
		private ImageView image;
		private TextView channelName;
		private TextView notificationCountView;

		private ChannelItemViewHoder(View view) {
			image = (ImageView) view.findViewById(R.id.image);
			channelName = (TextView) view.findViewById(R.id.name);
			notificationCountView = (TextView) view
					.findViewById(R.id.notification_count);
		}
	}
}
