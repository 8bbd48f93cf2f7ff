/*
 * Backs the private-message conversation list. Row 0 is a fixed new-message entry, and each later
 * row shows one conversation with the other party's avatar, name, last message, time and unread
 * count. Two view types stop the list from recycling a new-message row into a conversation row or
 * the reverse. The other party is found by comparing each message against the login user.
 * Conversation rows re-skin through their holder.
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
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class BaseChatInfosListAdapter extends BaseAdapter {
	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1, as the list view requires.
	 */
	private static final int TYPE_NEW_MSG = 0;
	private static final int TYPE_CHAT_INFO = 1;

	protected Context context;
	private MobileUser loginUser;
	private ImageLoader imageLoader;
	private List<MobilePrivateMsgChatInfo> chatInfos;

	public BaseChatInfosListAdapter(Context context, MobileUser loginUser,
			ImageLoader imageLoader) {
		this.context = context;
		this.loginUser = loginUser;
		this.imageLoader = imageLoader;
		this.chatInfos = new ArrayList<MobilePrivateMsgChatInfo>();
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<MobilePrivateMsgChatInfo> getChatInfos() {
		return chatInfos;
	}

	public void setChatInfos(List<MobilePrivateMsgChatInfo> chatInfos) {
		// Keeps the caller's list itself as the backing store, so later edits the caller makes to
		// that list change what the adapter shows.
		this.chatInfos = chatInfos;
		notifyDataSetChanged();
	}

	/**
	 * chatIndex indexes chatInfos directly, so it equals the row position minus one.
	 */
	public String getFriendNameByChatIndex(int chatIndex) {
		return getFriend(chatInfos.get(chatIndex).getPrivateMsg())
				.getScreenName();
	}

	public void deleteChatByChatIndex(int chatIndex) {
		chatInfos.remove(chatIndex);
		notifyDataSetChanged();
	}

	// row 0 is the "write a private message" row, chat i is row i + 1
	@Override
	public int getCount() {
		return chatInfos.size() + 1;
	}

	@Override
	public MobilePrivateMsgChatInfo getItem(int position) {
		return position == 0 ? null : chatInfos.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow chat indices: the new-message row gets -1 and row 3 gets 2, the same index
		// that getFriendNameByChatIndex and deleteChatByChatIndex take.
		return position - 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_NEW_MSG : TYPE_CHAT_INFO;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The new-message row has no holder. Its root view is cast to TextView and recoloured on
		// every bind.
		if (position == 0) {
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.chat_info_new_msg_item, null);
			}
			Utils.updateTextColor((TextView) convertView, R.color.color_7,
					R.color.color_4, imageLoader.skinMode());
			return convertView;
		}
		ChatInfoItem item;
		// Conversation rows cache their child views in a ChatInfoItem stored as the view tag, so
		// recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.chat_info_list_item,
					null);
			item = new ChatInfoItem(convertView);
			convertView.setTag(item);
		} else {
			item = (ChatInfoItem) convertView.getTag();
		}
		MobilePrivateMsgChatInfo chatInfo = getItem(position);
		MobilePrivateMsg privateMsg = chatInfo.getPrivateMsg();
		MobileUser friend = getFriend(privateMsg);
		imageLoader.displayRoundAvatar(friend.getImageName(), item.avatar);
		item.screenName.setText(friend.getScreenName());
		item.message.setText(privateMsg.getContent());
		item.creationTime.setText(Utils.calcDisplayTime(privateMsg
				.getCreationTime()));
		Utils.setViewNum(item.numUnreadMsgs, chatInfo.getNumUnreadMsgs());
		// Colours are applied after data binding. The holder skips the work when this view already
		// carries the current mode.
		item.updateSkins(imageLoader.skinMode());
		return convertView;
	}

	private MobileUser getFriend(MobilePrivateMsg privateMsg) {
		// Whichever side is not the login user is the friend: if the login user received the
		// message, the sender is returned, otherwise the receiver. This relies on MobileUser
		// equality.
		return privateMsg.getReceiver().equals(loginUser) ? privateMsg
				.getSender() : privateMsg.getReceiver();
	}

	/**
	 * Only the name, message and time colours follow the skin; the avatar and unread badge keep
	 * their inflated look.
	 */
	private static class ChatInfoItem extends SkinViewHolder {
		private ImageView avatar;
		private TextView screenName;
		private TextView message;
		private TextView creationTime;
		private TextView numUnreadMsgs;

		ChatInfoItem(View view) {
			super(view);
			avatar = (ImageView) view.findViewById(R.id.avatar);
			screenName = (TextView) view.findViewById(R.id.screen_name);
			message = (TextView) view.findViewById(R.id.message);
			creationTime = (TextView) view.findViewById(R.id.creation_time);
			numUnreadMsgs = (TextView) view
					.findViewById(R.id.notification_count);
		}

		@Override
		protected void updateResources(SkinMode skinMode) {
			Utils.updateTextColor(screenName, R.color.color_7,
					R.color.color_4, skinMode);
			Utils.updateTextColor(message, R.color.color_8, R.color.color_9,
					skinMode);
			Utils.updateTextColor(creationTime, R.color.color_8,
					R.color.color_9, skinMode);
		}
	}
}
