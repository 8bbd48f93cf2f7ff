/*
 * Shows an update entry in which someone liked a comment. It shows the liked comment's text with
 * its author's screen name and, below it, the article's metadata. The comment detail and list
 * position are stored as view tags, and skin changes extend the base resources with this layout's
 * own backgrounds and colors.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentLikeUpdateItem extends UpdateItem {
	private TextView likedCommentContent;
	private TextView commentLikeBottomTitle;
	private LinearLayout likeCommentContentLayout;

	public BaseCommentLikeUpdateItem(View container) {
		super(container);
		likedCommentContent = (TextView) container.findViewById(R.id.liked_comment_content);
		commentLikeBottomTitle = (TextView) container.findViewById(R.id.bottom_title);
		likeCommentContentLayout = (LinearLayout) container.findViewById(R.id.like_commemt_content);
		// Tells the base update item which description string to use for this entry type.
		setTypeDescId(R.string.update_comment_like_desc);
	}
	
	@Override
	protected void displaySpecific(int position, MobileUpdateEntry entry, ImageLoader imageLoader, ImageDisplayPolicy policy) {
		// The entry must be a MobileCommentLikeUpdateEntry, or the cast throws ClassCastException.
		MobileCommentLikeUpdateEntry updateEntry = (MobileCommentLikeUpdateEntry) entry;
		MobileCommentDetail displayCommentDetail = updateEntry.getCommentDetail();
		MobileComment displayComment = displayCommentDetail.getComment();
		TextUtil.setCommentContent(likedCommentContent, displayComment.getContent(), displayComment.getUser().getScreenName());
		commentLikeBottomTitle.setText(entry.getItem().getMetadata());
		// The bottom title carries the list position and the content layout carries the comment
		// detail, so code reading these tags can find which entry and comment were touched.
		commentLikeBottomTitle.setTag(position);
		likeCommentContentLayout.setTag(displayCommentDetail);
	}
	
	@Override
	public void updateResources(SkinMode skinMode) {
		// The base resources are applied first, and then this layout's backgrounds and text
		// colors.
		super.updateResources(skinMode);
		Utils.updateViewBackgroundResource(likeCommentContentLayout, R.drawable.update_like_comment_bg, R.drawable.update_like_comment_bg_night, skinMode);
		Utils.updateViewBackgroundResource(commentLikeBottomTitle, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
		Utils.updateTextColor(likedCommentContent, R.color.color_8, R.color.color_9, skinMode);
		// This call runs after the one above on the same view, so its color pair is the one that
		// ends up applied.
		Utils.updateTextColor(likedCommentContent, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(commentLikeBottomTitle, R.color.color_14, R.color.color_4, skinMode);
	}
	
}
