/*
 * Shows notification aggregates as list rows, each with a title and a vertical stack of update
 * items built afresh on every bind. getView reuses or creates a NotificationAggregateView holder
 * and clears its update container on reuse. It then adds one like item when the item has likes,
 * and one update item for each comment notification group, before applying the skin. Screen names
 * become clickable spans that open a user screen, and comment text is split around @mentions using
 * TextUtil.AT_SCREEN_NAME_PATTERN. Subclasses can replace the holder and item factories and the
 * protected display hooks.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class BaseNotificationAggregateAdapter extends BaseAdapter {

	protected Context context;
	private LayoutInflater inflater;

	private ImageLoader imageLoader;

	/**
	 * Replaced as a whole by setNotificationAggregates and read directly by getCount and getItem;
	 * the list passed in is stored as is, so changes made to it later show only after
	 * notifyDataSetChanged.
	 */
	private List<MobileNotificationAggregate> notificationAggregates;

	public BaseNotificationAggregateAdapter(Context context,
			ImageLoader imageLoader) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.notificationAggregates = new ArrayList<MobileNotificationAggregate>();
	}

	@Override
	public int getCount() {
		return notificationAggregates.size();
	}

	@Override
	public MobileNotificationAggregate getItem(int position) {
		return notificationAggregates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	public void setNotificationAggregates(
			List<MobileNotificationAggregate> notificationAggregates) {
		this.notificationAggregates = notificationAggregates;
		notifyDataSetChanged();
	}

	public List<MobileNotificationAggregate> getNotificationAggregates() {
		return notificationAggregates;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationAggregateView notificationAggregateView;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.notification_aggregate,
					null);
			// In Android, registering even a null listener marks the view clickable, so the row
			// handles its own touches instead of passing them on as list item clicks.
			convertView.setOnClickListener(null);

			notificationAggregateView = createNotificationAggregateView(convertView);
			convertView.setTag(notificationAggregateView);
		} else {
			// recycled view: drop the update items of its previous row
			notificationAggregateView = (NotificationAggregateView) convertView
					.getTag();
			notificationAggregateView.updates.removeAllViews();
		}
		MobileNotificationAggregate aggregate = getItem(position);
		// Every aggregate is cast to MobileUpdateNotificationAggregate; any other subtype in the
		// list throws ClassCastException here.
		MobileUpdateNotificationAggregate articleAggregate = (MobileUpdateNotificationAggregate) aggregate;

		// The title colour follows imageLoader.isDayMode(): color_1 in day mode and color_4
		// otherwise.
		notificationAggregateView.title
				.setTextColor(context.getResources().getColor(
						imageLoader.isDayMode() ? R.color.color_1
								: R.color.color_4));
		notificationAggregateView.title
				.setText(articleAggregate.getItem().getMetadata());
		// The item is stored as the title's tag so that code holding the title view can recover
		// which item the row refers to.
		notificationAggregateView.title.setTag(articleAggregate.getItem());
		// Adds at most one like item per row, naming every user who liked the item; it is added
		// before the comment items, so it sits at the top of the stack.
		if (articleAggregate.getItemLikeNotifications().size() > 0) {
			notificationAggregateView.displayLikeItem(
					createNotificationItem(inflater, imageLoader.skinMode()),
					articleAggregate);
		}
		if (articleAggregate.getCommentNotificationGroups().size() > 0) {
			// One freshly inflated update item for each comment group, in list order; item views
			// are not pooled, so each bind of a recycled row inflates new ones.
			for (MobileCommentNotificationGroup commentNotificationGroup : articleAggregate
					.getCommentNotificationGroups()) {
				notificationAggregateView
						.displayUpdateItem(
								createNotificationItem(inflater,
										imageLoader.skinMode()),
								commentNotificationGroup);
			}
		}

		// The skin is applied last, once all update items exist.
		notificationAggregateView.updateSkins(imageLoader.skinMode());

		return convertView;
	}

	protected NotificationAggregateView createNotificationAggregateView(
			View convertView) {
		return new NotificationAggregateView(convertView);
	}

	protected NotificationUpdateItem createNotificationItem(
			LayoutInflater inflater, SkinMode skinMode) {
		return new NotificationUpdateItem(inflater, skinMode);
	}

	/**
	 * Collects each notification's event user and passes the list on, so like lines and
	 * comment-like lines render names the same way.
	 */
	private void appendScreenNames(SectionClickableTextView textView,
			List<? extends MobileNotification> notifications) {
		List<MobileUser> users = new ArrayList<MobileUser>(notifications.size());
		for (MobileNotification n : notifications) {
			users.add(n.getEventUser());
		}
		appendScreenNames(users, textView);
	}

	/**
	 * Joins the names with "、", each name its own span; for example users A, B and C give A、B、C.
	 * An empty list appends nothing.
	 */
	protected void appendScreenNames(List<MobileUser> users,
			SectionClickableTextView textView) {
		int size = users.size();
		for (int i = 0; i < size; ++i) {
			appendUserSpan(textView, users.get(i).getScreenName(),
					R.color.highlight_clickable, false);
			if (i < users.size() - 1) {
				textView.append("、");
			}
		}
	}

	/**
	 * Each span carries an intent built from the user component URI and a bundle for the screen
	 * name; atPrefix changes only the displayed text, not the name passed to the bundle.
	 */
	protected void appendUserSpan(SectionClickableTextView view,
			String screenName, int colorResId, boolean atPrefix) {
		view.append(
				(atPrefix ? "@" : "") + screenName,
				new SectionClickableTextView.SectionClickableSpan(context, colorResId,
						Utils.createIntent(context, R.string.uri_user_component,
								BaseUserActivity.createBundle(screenName))));
	}

	protected class NotificationAggregateView extends SkinViewHolder {
		private TextView title;
		private ImageView footer;
		private LinearLayout updates;

		NotificationAggregateView(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			footer = (ImageView) view.findViewById(R.id.footer);
			updates = (LinearLayout) view.findViewById(R.id.updates);
		}

		/**
		 * Hides the timestamp and like counter, which a like item has no use for; subclasses can
		 * override it to hide a different set.
		 */
		protected void omitViews(NotificationUpdateItem updateItem) {
			updateItem.creationTime.setVisibility(View.GONE);
			updateItem.commentLikes.setVisibility(View.GONE);
		}

		private void displayLikeItem(NotificationUpdateItem updateItem,
				MobileUpdateNotificationAggregate articleAggregate) {
			BaseNotificationAggregateAdapter.this.appendScreenNames(updateItem.content,
					articleAggregate.getItemLikeNotifications());
			updateItem.content.append(BaseNotificationAggregateAdapter.this.context
					.getString(R.string.users_liked_this_article));
			omitViews(updateItem);
			updateItem.commentLikeUsers.setVisibility(View.GONE);
			updates.addView(updateItem.itemView);
		}

		protected void displayUpdateItem(NotificationUpdateItem updateItem,
				MobileCommentNotificationGroup commentNotificationGroup) {
			MobileCommentDetail commentDetail = commentNotificationGroup
					.getDetail();
			MobileComment comment = commentDetail.getComment();

			// Trimming happens before matching, so every match offset below refers to the trimmed
			// string.
			String pureContent = comment.getContent().trim();
			Matcher matcher = TextUtil.AT_SCREEN_NAME_PATTERN
					.matcher(pureContent);
			// Marks where the previous match ended; for text "hi @bob ok" with one match covering
			// "@bob", this appends "hi ", then the mention span, then " ok" at the end.
			int unmatched = 0;
			while (matcher.find()) {
				// plain text before the mention, then the @screenName as a clickable span
				updateItem.content.append(pureContent.substring(unmatched,
						matcher.start()));
				BaseNotificationAggregateAdapter.this.appendUserSpan(updateItem.content, matcher.group(1),
						R.color.highlight_at_user, true);
				unmatched = matcher.end();
			}
			// Appends the tail after the last match, or the whole text when nothing matched.
			updateItem.content.append(pureContent.substring(unmatched));

			updateItem.creationTime.setText(Utils
					.calcDisplayTime(comment.getCommentTime()));
			displayLikedNum(updateItem.commentLikes,
					commentDetail.getLikeCount(),
					commentDetail.isLikedByLogin(),
					BaseNotificationAggregateAdapter.this.imageLoader.skinMode());

			List<MobileUser> likedUsers = commentNotificationGroup
					.getLikedUsers();
			// Item views are freshly inflated for every bind, so only the empty case has to set
			// visibility.
			if (likedUsers.isEmpty()) {
				updateItem.commentLikeUsers.setVisibility(View.GONE);
			} else {
				displayCommentLikeUsers(likedUsers,
						updateItem.commentLikeUsers);
			}

			// The same comment detail is tagged on the content, the whole item and the like
			// counter, so whichever of them is clicked can recover the comment.
			updateItem.content.setTag(commentDetail);
			updateItem.itemView.setTag(commentDetail);
			updateItem.commentLikes.setTag(commentDetail);

			updates.addView(updateItem.itemView);
		}

		protected void displayLikedNum(TextView view, long num,
				Boolean likedByLoginUser, SkinMode skinMode) {
			TextUtil.setNum(view, num, likedByLoginUser, skinMode);
		}

		protected void displayCommentLikeUsers(List<MobileUser> likedUsers,
				SectionClickableTextView textView) {
			// The format string receives the number of liked users, and the clickable names are
			// appended after it.
			textView.append(BaseNotificationAggregateAdapter.this.context.getString(R.string.users_liked_this_comment,
					likedUsers.size()));
			BaseNotificationAggregateAdapter.this.appendScreenNames(likedUsers, textView);
		}

		/**
		 * Only the title and footer backgrounds switch here; update items take their skin once, in
		 * the NotificationUpdateItem constructor.
		 */
		@Override
		protected void updateResources(SkinMode skinMode) {
			Utils.updateViewBackgroundResource(title,
					R.drawable.notification_title_bg,
					R.drawable.notification_title_bg_night, skinMode);
			Utils.updateViewBackgroundResource(footer,
					R.drawable.notification_update_footer,
					R.drawable.notification_update_footer_night, skinMode);
		}
	}

	protected class NotificationUpdateItem {
		protected View itemView;
		protected SectionClickableTextView content;
		protected TextView creationTime;
		private TextView commentLikes;
		private SectionClickableTextView commentLikeUsers;

		NotificationUpdateItem(LayoutInflater inflater, SkinMode skinMode) {
			// Inflated without a parent, then added to the updates container by the display
			// methods.
			itemView = inflater.inflate(R.layout.notification_update_item, null);
			content = (SectionClickableTextView) itemView
					.findViewById(R.id.comment_content);
			creationTime = (TextView) itemView.findViewById(R.id.creation_time);
			commentLikes = (TextView) itemView.findViewById(R.id.comment_likes);
			commentLikeUsers = (SectionClickableTextView) itemView
					.findViewById(R.id.comment_like_users);

			// The skin mode is the one current when the item is built.
			updateResources(skinMode);
		}

		protected void updateResources(SkinMode skinMode) {
			Utils.updateViewBackgroundResource(itemView,
					R.drawable.notification_update_bg,
					R.drawable.notification_update_bg_night, skinMode);
			Utils.updateViewBackgroundResource(commentLikeUsers,
					R.drawable.notification_update_comment_like_users_bg,
					R.drawable.notification_update_comment_like_users_bg_night,
					skinMode);
			Utils.updateTextColor(content, R.color.color_7, R.color.color_4,
					skinMode);
			Utils.updateTextColor(creationTime, R.color.color_8, R.color.color_9,
					skinMode);
			Utils.updateTextColor(commentLikeUsers, R.color.color_8,
					R.color.color_9, skinMode);
			Utils.updateTextColor(commentLikes, R.color.color_8, R.color.color_9,
					skinMode);
		}
	}
}
