/*
 * Shows an update entry for a comment, with an optional block for the comment it replies to. The
 * comment's text loses a leading @-mention before display, the replied block is shown or hidden
 * per entry, and the item metadata, position and comment details are stored as view tags. Skin
 * changes add this layout's backgrounds and colors on top of the base ones.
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
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentUpdateItem extends UpdateItem {
	private TextView commentContent;
	private LinearLayout repliedCommentLayout;
	private TextView repliedCommentContent;
	private TextView commentBottomTitle;

	public BaseCommentUpdateItem(View container) {
		super(container);
		commentContent = (TextView) container.findViewById(R.id.comment_content);
		repliedCommentLayout = (LinearLayout) container.findViewById(R.id.replied_comment_layout);
		repliedCommentContent = (TextView) container.findViewById(R.id.replied_comment_content);
		commentBottomTitle = (TextView) container.findViewById(R.id.bottom_title);
		setTypeDescId(R.string.update_comment_desc);
	}

	@Override
	protected void displaySpecific(int position, MobileUpdateEntry entry, ImageLoader imageLoader, ImageDisplayPolicy policy) {
		// The entry must be a MobileCommentUpdateEntry, or the cast throws ClassCastException.
		MobileCommentUpdateEntry updateEntry = (MobileCommentUpdateEntry) entry;
		MobileCommentDetail repliedCommentDetail = updateEntry.getRepliedCommentDetail();
		MobileCommentDetail displayCommentDetail = updateEntry.getCommentDetail();
		// The regex strips one leading "@name" followed by an ASCII or full-width colon and any
		// spaces. The name may hold CJK ideographs, letters, digits, "_" or "-". E.g. "@user_1:
		// hi" becomes "hi", while "@a b: hi" stays as it is, because a space ends the name before
		// any colon.
		TextUtil.setCommentContent(commentContent, displayCommentDetail.getComment().getContent().replaceFirst("^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:：]\\s*)", ""), null);
		// A holder can be bound again to another entry, so the replied block is set visible or
		// gone on every bind rather than only when a reply exists.
		if (repliedCommentDetail != null) {
			repliedCommentLayout.setVisibility(View.VISIBLE);
			repliedCommentLayout.setTag(repliedCommentDetail);
			MobileComment repliedComment = repliedCommentDetail.getComment();
			TextUtil.setCommentContent(repliedCommentContent, repliedComment.getContent(), repliedComment.getUser().getScreenName());
		} else {
			repliedCommentLayout.setVisibility(View.GONE);
		}
		commentBottomTitle.setText(updateEntry.getItem().getMetadata());
		commentBottomTitle.setTag(position);
		// The comment content view carries its detail and the bottom title carries the position,
		// for code that reads these tags.
		commentContent.setTag(displayCommentDetail);
	}
	
	@Override
	public void updateResources(SkinMode skinMode) {
		// The base resources are applied first, and then this layout's backgrounds and text
		// colors.
		super.updateResources(skinMode);
		Utils.updateViewBackgroundResource(commentContent, R.drawable.comment_text_bg, R.drawable.comment_text_bg_night, skinMode);
		Utils.updateViewBackgroundResource(repliedCommentLayout, R.drawable.update_reply_comment_bg, R.drawable.update_reply_comment_bg_night, skinMode);
		Utils.updateViewBackgroundResource(commentBottomTitle, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
		Utils.updateTextColor(commentContent, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(repliedCommentContent, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(commentBottomTitle, R.color.color_14, R.color.color_4, skinMode);
	}
}
