/*
 * Adapter for user lists that shows avatar and screen name. RELATION lists add a follow/unfollow
 * button for every user except the login user. setUsers replaces the backing list and addUsers
 * appends a page to it, while updateFollowed flips the stored follow state locally. The button
 * carries the user and the bind-time following flag as tags, and each row re-skins through its
 * holder.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

	public enum UserListType {
		LIKER, RELATION
	}

	private UserListType userListType;
	private MobileUser loginUser;
	private ImageLoader imageLoader;
	private LayoutInflater factory;
	private List<MobileUserInfo> users = new ArrayList<MobileUserInfo>();

	public UserListAdapter(Context context, UserListType userListType, MobileUser loginUser, ImageLoader imageLoader) {
		this.userListType = userListType;
		this.loginUser = loginUser;
		this.imageLoader = imageLoader;
		factory = LayoutInflater.from(context);
	}

	public void setUsers(List<MobileUserInfo> users) {
		// Keeps the caller's list as the backing store, so later addUsers calls append to that
		// same list object.
		this.users = users;
		notifyDataSetChanged();
	}

	public void addUsers(List<MobileUserInfo> users) {
		this.users.addAll(users);
		notifyDataSetChanged();
	}

	/**
	 * Toggles the flag rather than setting it, for each matching entry. Following true becomes
	 * false, so calling it twice for one user restores the original state.
	 */
	public void updateFollowed(MobileUser user) {
		for (MobileUserInfo info : users) {
			if (info.getUser().equals(user)) {
				info.setFollowing(!info.isFollowing());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public MobileUserInfo getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserListItem item;
		if (convertView == null) {
			convertView = factory.inflate(R.layout.user_list_item, parent, false);
			item = new UserListItem(convertView);
			convertView.setTag(item);
		} else {
			item = (UserListItem) convertView.getTag();
		}
		MobileUserInfo info = getItem(position);
		MobileUser user = info.getUser();
		imageLoader.displayRoundAvatar(user.getImageName(), item.avatar);
		item.avatar.setTag(user.getScreenName());
		item.screenName.setTag(user.getScreenName());
		item.screenName.setText(user.getScreenName());
		// The button is hidden in LIKER lists and on the login user's own row.
		if (userListType == UserListType.RELATION && !user.equals(loginUser)) {
			item.follow.setVisibility(View.VISIBLE);
			item.follow.setText(info.isFollowing() ? R.string.unfollow : R.string.follow);
			// The button's text and background both swap on the following flag, so a reused row
			// never keeps the previous user's state.
			item.follow.setBackgroundResource(info.isFollowing() ? R.drawable.ic_btn_state_2_bg
					: R.drawable.ic_btn_state_1_bg);
			item.follow.setTag(user);
			// The keyed tag holds the following state at bind time as a Boolean, while the plain
			// tag keeps the MobileUser.
			item.follow.setTag(R.id.user_info_tag, info.isFollowing());
		} else {
			item.follow.setVisibility(View.GONE);
		}
		item.updateSkins(imageLoader.skinMode());
		return convertView;
	}

	private static final class UserListItem extends SkinViewHolder {
		private ImageView avatar;
		private TextView screenName;
		private Button follow;

		UserListItem(View view) {
			super(view);
			avatar = (ImageView) view.findViewById(R.id.avatar);
			screenName = (TextView) view.findViewById(R.id.screen_name);
			follow = (Button) view.findViewById(R.id.follow_btn);
		}

		@Override
		protected void updateResources(SkinMode skinMode) {
			// Sets the background on the row's container view as well as the name colour, unlike
			// the chat and message holders, which change only text colours.
			Utils.updateViewBackgroundResource(container, R.drawable.round_corner_item_single_bg_normal,
					R.drawable.round_corner_item_single_bg_normal_night, skinMode);
			Utils.updateTextColor(screenName, R.color.color_14, R.color.color_9, skinMode);
		}
	}
}
