/*
 * Backs a conversation's message list. Messages the login user sent use a right-hand layout and
 * received ones a left-hand layout. Earlier batches are prepended and single messages appended,
 * and index lookup and deletion work on that same ordered list. Each row caches its views in a
 * skin-aware holder that reapplies colours only when the skin mode changes.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class MessageDetailListAdapter extends BaseAdapter {
	/**
	 * There is one view type per layout. The list view hands a recycled view only to rows of the
	 * same type, so a left-hand layout is never reused for a sent message.
	 */
	private static final int TYPE_RECEIVED = 0;
	private static final int TYPE_SENT = 1;

	private Context context;
	private MobileUser loginUser;
	private ImageLoader imageLoader;
	private List<MobilePrivateMsg> privateMsgs;

	public MessageDetailListAdapter(Context context, MobileUser loginUser) {
		this.context = context;
		this.loginUser = loginUser;
		imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
		privateMsgs = new ArrayList<MobilePrivateMsg>();
	}

	// earlier messages go before those already shown
	public void addPrivateMsg(List<MobilePrivateMsg> earlierMsgs) {
		privateMsgs.addAll(0, earlierMsgs);
		notifyDataSetChanged();
	}

	/**
	 * Adds one message after all those already shown.
	 */
	public void addPrivateMsg(MobilePrivateMsg privateMsg) {
		privateMsgs.add(privateMsg);
		notifyDataSetChanged();
	}

	/**
	 * index is a row position, because rows map one to one onto the list.
	 */
	public String getIdByIndex(int index) {
		return privateMsgs.get(index).getId();
	}

	public void delete(int index) {
		privateMsgs.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return privateMsgs.size();
	}

	@Override
	public MobilePrivateMsg getItem(int position) {
		return privateMsgs.get(position);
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
		// Sent versus received is decided by MobileUser equality between the sender and the login
		// user.
		return getItem(position).getSender().equals(loginUser) ? TYPE_SENT : TYPE_RECEIVED;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItem item;
		if (convertView == null) {
			// The layout is picked only on inflation. Reuse is still correct because recycling
			// stays within one view type.
			convertView = View.inflate(context,
					getItemViewType(position) == TYPE_SENT ? R.layout.message_detail_list_item_right
							: R.layout.message_detail_list_item_left, null);
			item = new MessageItem(convertView);
			convertView.setTag(item);
		} else {
			item = (MessageItem) convertView.getTag();
		}
		MobilePrivateMsg privateMsg = getItem(position);
		imageLoader.displayRoundAvatar(privateMsg.getSender().getImageName(), item.avatar);
		item.message.setText(privateMsg.getContent());
		// Stores the row position on the message view, so code reading the tag can map the view
		// back to its index for getIdByIndex or delete.
		item.message.setTag(position);
		item.creationTime.setText(Utils.calcDisplayTime(privateMsg.getCreationTime()));
		// Skin colours go last; the holder skips them when the row already carries the current
		// mode.
		item.updateSkins(imageLoader.skinMode());
		return convertView;
	}

	/**
	 * Only text colours change with the skin; the avatar keeps its loaded image.
	 */
	private static class MessageItem extends SkinViewHolder {
		private ImageView avatar;
		private TextView message;
		private TextView creationTime;

		MessageItem(View view) {
			super(view);
			avatar = (ImageView) view.findViewById(R.id.avatar);
			message = (TextView) view.findViewById(R.id.message);
			creationTime = (TextView) view.findViewById(R.id.creation_time);
		}

		@Override
		protected void updateResources(SkinMode skinMode) {
			Utils.updateTextColor(message, R.color.color_7, R.color.color_4, skinMode);
			Utils.updateTextColor(creationTime, R.color.color_8, R.color.color_9, skinMode);
		}
	}
}
