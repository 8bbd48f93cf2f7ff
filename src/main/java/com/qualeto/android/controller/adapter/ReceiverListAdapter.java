/*
 * Shows a list of message receivers as rows with a round avatar and screen name, restyled for the
 * image loader's skin mode. The receiver list can be replaced and read back by callers.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class ReceiverListAdapter extends BaseAdapter {
	private ImageLoader loader;
	private List<MobileUserInfo> infos;
	private LayoutInflater factory;

	public ReceiverListAdapter(Context context) {
		factory = LayoutInflater.from(context);
		infos = new ArrayList<MobileUserInfo>();
		// The image loader comes from the RoboGuice injector for this context, not from the
		// caller.
		loader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
	}

	/**
	 * Held by reference and redrawn at once; getReceivers returns the same list object.
	 */
	public void setReceivers(List<MobileUserInfo> infos) {
		this.infos = infos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return infos.size();
	}

    public List<MobileUserInfo> getReceivers() {
        return infos;
    }

	@Override
	public MobileUserInfo getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReceiverListItem item;
		// The holder is created once per inflated row and kept in the tag; recycled rows reuse it.
		if (convertView == null) {
			convertView = factory.inflate(R.layout.receiver_list_item, parent,
					false);
			item = new ReceiverListItem(convertView);
			convertView.setTag(item);
		} else {
			item = (ReceiverListItem) convertView.getTag();
		}
		MobileUserInfo info = getItem(position);
		loader.displayRoundAvatar(info.getUser().getImageName(), item.avatar);
		item.receiverName.setText(info.getUser().getScreenName());
		// Skins are applied on every bind, so rows follow mode changes on the next redraw.
		item.updateSkins(loader.skinMode());
		return convertView;
	}

	private final static class ReceiverListItem extends SkinViewHolder {
		private View container;
		private ImageView avatar;
		private TextView receiverName;

		ReceiverListItem(View view) {
			super(view);
			container = view;
			avatar = (ImageView) view.findViewById(R.id.avatar);
			receiverName = (TextView) view.findViewById(R.id.receiver_name);
		}

		/**
		 * Switches the row background and name colour between the day and night resources.
		 */
		@Override
		public void updateResources(SkinMode skinMode) {
			Utils.updateViewBackgroundResource(container, R.color.color_13,
					R.color.receiver_list_item_bg, skinMode);
			Utils.updateTextColor(receiverName, R.color.color_14,
					R.color.color_9, skinMode);
		}
	}
}
