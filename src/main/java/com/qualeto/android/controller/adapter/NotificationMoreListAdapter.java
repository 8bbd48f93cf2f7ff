/*
 * Lists notifications as rows: the event user's round avatar, a relative display time, and a
 * description built from styled spans. The user's name links to the user screen. For article
 * notifications, the article metadata links to the article screen. A recycled row reuses the
 * holder stored in its tag; its description is cleared first because text is only ever appended.
 * Skin colours follow the image loader's current skin mode.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationMoreListAdapter extends BaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Replaced wholesale by setNotifications; the given list is held by reference.
	 */
	private List<MobileNotification> notifications;

	public NotificationMoreListAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
		notifications = new ArrayList<MobileNotification>();
	}

	/**
	 * Triggers an immediate redraw; a null list would fail in getCount.
	 */
	public void setNotifications(List<MobileNotification> notifications) {
		this.notifications = notifications;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationItem item;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.notification_more_list_item, null);
			item = new NotificationItem(convertView);
			convertView.setTag(item);
		} else {
			item = (NotificationItem) convertView.getTag();
			// Cleared because the description is built by appending spans below; otherwise a
			// recycled row would keep the previous notification's text.
			item.description.setText("");
		}
		MobileNotification notification = notifications.get(position);
		imageLoader.displayRoundAvatar(notification.getEventUser()
				.getImageName(), item.avatar);
		item.creationTime.setText(Utils.calcDisplayTime(notification.getTime()));

		// The link to the user screen is built for every notification from the event user's screen
		// name.
		Intent userIntent = Utils.createIntent(context,
				R.string.uri_user_component,
				BaseUserActivity.createBundle(notification.getEventUser()
						.getScreenName()));

		// Stays null for notifications that are not article notifications.
		Intent articleIntent = null;
		if (notification instanceof MobileArticleNotification) {
			articleIntent = BaseArticleActivity.createDefaultIntent(context,
					new ArticleInfo(
							((MobileArticleNotification) notification)
									.getItem()));

		}

		// Every description starts with the event user's name as a clickable span.
		item.description
				.append(notification.getEventUser().getScreenName(),
						new SectionClickableTextView.SectionClickableSpan(
								context,
								R.color.notification_more_list_item_text_clickable,
								userIntent));
		// color_14 in DAY mode and color_4 in every other mode, for the plain connecting phrases.
		int textColor = R.color.color_14;
		if (imageLoader.skinMode() != SkinMode.DAY) {
			textColor = R.color.color_4;
		}
		// Each case appends a fixed phrase and the article metadata as a link. COMMENT_LIKE also
		// adds a closing phrase after the metadata. Any other type leaves only the user's name.
		switch (notification.getType()) {
		case ITEM_LIKE:
			item.description.append(" 喜欢了 ",
					new SectionClickableTextView.ColorSpan(context, textColor));
			item.description
					.append(((MobileArticleNotification) notification).getItem()
							.getMetadata(),
							new SectionClickableTextView.SectionClickableSpan(
									context,
									R.color.notification_more_list_item_text_clickable,
									articleIntent));
			break;
		case COMMENT:
			item.description.append(" 评论了 ",
					new SectionClickableTextView.ColorSpan(context, textColor));
			item.description
					.append(((MobileArticleNotification) notification).getItem()
							.getMetadata(),
							new SectionClickableTextView.SectionClickableSpan(
									context,
									R.color.notification_more_list_item_text_clickable,
									articleIntent));
			break;
		case COMMENT_LIKE:
			item.description.append(" 喜欢了我对 ",
					new SectionClickableTextView.ColorSpan(context, textColor));

			item.description
					.append(((MobileArticleNotification) notification).getItem()
							.getMetadata(),
							new SectionClickableTextView.SectionClickableSpan(
									context,
									R.color.notification_more_list_item_text_clickable,
									articleIntent));

			item.description.append(" 的评论 ",
					new SectionClickableTextView.ColorSpan(context, textColor));
			break;

		case AT:
			item.description.append(" @了我 ",
					new SectionClickableTextView.ColorSpan(context, textColor));
			item.description
					.append(((MobileArticleNotification) notification).getItem()
							.getMetadata(),
							new SectionClickableTextView.SectionClickableSpan(
									context,
									R.color.notification_more_list_item_text_clickable,
									articleIntent));
			break;
		}

		// The avatar carries the screen name in its tag so a click handler can tell which user was
		// tapped.
		item.avatar
				.setTag(notification.getEventUser().getScreenName());

		item.updateSkins(imageLoader.skinMode());

		return convertView;
	}

	/**
	 * Holder caching the row's subviews; the skin swaps only the rounded item background between
	 * day and night drawables.
	 */
	private static class NotificationItem extends SkinViewHolder {
		private ImageView avatar;
		private SectionClickableTextView description;
		private TextView creationTime;
		private RelativeLayout itemLayout;

		public NotificationItem(View convertView) {
			super(convertView);
			itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.item_layout);
			avatar = (ImageView) convertView.findViewById(R.id.avatar);
			description = (SectionClickableTextView) convertView
					.findViewById(R.id.description);
			creationTime = (TextView) convertView
					.findViewById(R.id.creation_time);
		}

		@Override
		protected void updateResources(SkinMode skinMode) {
			Utils.updateViewBackgroundResource(itemLayout,
					R.drawable.round_corner_item_single_bg,
					R.drawable.round_corner_item_single_bg_night, skinMode);
		}
	}

}
