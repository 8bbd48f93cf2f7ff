/*
 * Binds one reader entry to its row views and recolors the row when the skin mode or read state
 * changes. display fills the texts and counts, delegates the picture to displayImage, stores the
 * read flag and position as tags, and finishes with updateSkins. The container keeps the last
 * applied skin as a tag, so the full resource swap runs only when the mode changes. The read
 * colors are refreshed on every bind.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

public class ArticleItem extends SkinViewHolder {
	private TextView title;
	private TextView webSiteName;
	private TextView displayTime;
	private TextView itemNumLikes;
	private TextView numComments;
	private ImageView contentThumbnail;
	private LinearLayout contentLayout;
	/**
	 * Created lazily the first time an entry has a reason, then kept for all later binds of this
	 * holder.
	 */
	private ArticleItemReason articleItemReason;
	
	public ArticleItem(View container) {
		super(container);
		title = (TextView) container.findViewById(R.id.title);
		webSiteName = (TextView) container.findViewById(R.id.web_site_name);
		displayTime = (TextView) container.findViewById(R.id.display_time);
		itemNumLikes = (TextView) container.findViewById(R.id.item_num_likes);
		numComments = (TextView) container.findViewById(R.id.num_comments);
		contentThumbnail = (ImageView) container
				.findViewById(R.id.content_thumbnail);
		contentLayout = (LinearLayout) container.findViewById(R.id.content_layout);
	}

	public void display(ImageLoader imageLoader, MobileReaderItemEntry itemEntry, int position,
			ImageDisplayPolicy policy, boolean hideWebSiteName, boolean hideDisplayTime, boolean read) {
		// Must be set before updateSkins, because updateReadStatus unboxes this tag and would
		// throw NullPointerException if it were missing.
		container.setTag(R.id.reader_item_read_tag, read);
		MobileItem item = itemEntry.getItem();
		title.setText(item.getMetadata());
		Utils.setViewText(webSiteName, itemEntry.getWebsiteName(), hideWebSiteName ? View.GONE : View.VISIBLE);
		Utils.setViewText(displayTime, Utils.calcDisplayTime(itemEntry.getDisplayTime()), hideDisplayTime ? View.GONE : View.VISIBLE);
		// The like count adds named and anonymous likes, e.g. 3 + 2 shows 5. The comment count
		// below adds user and Weibo comments the same way.
		Utils.setViewNum(itemNumLikes, itemEntry.getNumUsersLikeIt()
				+ itemEntry.getNumUsersWithoutNameLikeIt());
		Utils.setViewNum(numComments,
				itemEntry.getNumUsersCommentIt() + itemEntry.getNumWeiboCommentIt());
		displayImage(imageLoader, itemEntry, policy);
		if (itemEntry.getReason() != null) {
			if (articleItemReason == null) {
				articleItemReason = new ArticleItemReason(contentLayout);
			}
		}
		// Once created, the reason view is refreshed on every bind, even when the current entry's
		// reason is null.
		if (articleItemReason != null) {
			articleItemReason.display(imageLoader, itemEntry.getReason());
		}
		contentLayout.setTag(position);
		updateSkins(imageLoader.skinMode());
	}

	protected void displayImage(ImageLoader imageLoader,
			MobileReaderItemEntry itemEntry, ImageDisplayPolicy policy) {
		String imageUrl = null;
		// With no image ids the URL stays null, and the policy is still called, so the thumbnail
		// from the previous bind is replaced.
		if (!itemEntry.getObBigImageIds().isEmpty()) {
			imageUrl = Utils.getImageUrl(itemEntry.getObBigImageIds().get(0),
					ImageOperator.THUMBNAIL_ITEM, itemEntry.getItem().getId());
		}
		policy.updateImage(imageLoader, contentThumbnail, imageUrl);
	}

	public ImageView getContentThumbnail() {
		return contentThumbnail;
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		SkinMode oldSkinMode = (SkinMode) container.getTag(R.id.item_skin_tag);
		// When the skin changed, updateResources swaps the backgrounds and also reapplies read
		// colors, and the new mode is recorded. Otherwise only the read colors are refreshed,
		// since the read flag may differ from the last bind.
		if (Utils.shouldUpdateSkin(oldSkinMode, skinMode)) {
			updateResources(skinMode);
			container.setTag(R.id.item_skin_tag, skinMode);
		} else {
			updateReadStatus(skinMode);
		}
	}
	
	/**
	 * Read rows use the read color pair for every text. Unread rows use color_7/color_4 for the
	 * title and color_8/color_9 for the rest. In each pair the second id is the night variant, and
	 * skinMode picks between them.
	 */
	private void updateReadStatus(SkinMode skinMode) {
		boolean read = (Boolean) container.getTag(R.id.reader_item_read_tag);
		Utils.updateTextColor(title, read ? R.color.reader_item_content_read : R.color.color_7,
				read ? R.color.reader_item_content_read_night : R.color.color_4,  skinMode);
		Utils.updateTextColor(webSiteName, read ? R.color.reader_item_content_read : R.color.color_8,
				read ? R.color.reader_item_content_read_night : R.color.color_9,  skinMode);
		Utils.updateTextColor(displayTime, read ? R.color.reader_item_content_read : R.color.color_8,
				read ? R.color.reader_item_content_read_night : R.color.color_9,  skinMode);
		Utils.updateTextColor(itemNumLikes, read ? R.color.reader_item_content_read : R.color.color_8,
				read ? R.color.reader_item_content_read_night : R.color.color_9,  skinMode);
		Utils.updateTextColor(numComments, read ? R.color.reader_item_content_read : R.color.color_8,
				read ? R.color.reader_item_content_read_night : R.color.color_9,  skinMode);
	}
	
	@Override
	protected void updateResources(SkinMode skinMode) {
		// Backgrounds are replaced only here, when the skin changes, and then the text colors are
		// brought in line through updateReadStatus.
		Utils.updateViewBackgroundResource(contentLayout, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, skinMode);
		Utils.updateViewBackgroundResource(itemNumLikes, R.drawable.ic_unliked, R.drawable.ic_unliked_night, skinMode);
		Utils.updateViewBackgroundResource(numComments, R.drawable.ic_comment, R.drawable.ic_comment_night, skinMode);
		updateReadStatus(skinMode);
	}
}
