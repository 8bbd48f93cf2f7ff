/*
 * Binds a comment update after the base class fills the shared parts. It shows like counts for the
 * comment and for the comment it replies to, in two TextViews inflated from stubs in the
 * constructor.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class CommentUpdateItem extends BaseCommentUpdateItem {
	private TextView commentNumLikes;
	private TextView repliedCommentNumLikes;

	public CommentUpdateItem(View commentUpdateItem) {
		super(commentUpdateItem);

		ViewStub commentStub = (ViewStub) commentUpdateItem.findViewById(R.id.comment_stub);
		// Both stubs are inflated up front, once per holder, so each of these fields refers to a
		// TextView for the life of the holder.
		commentNumLikes = (TextView) commentStub.inflate();

		ViewStub repliedCommentStub = (ViewStub) commentUpdateItem.findViewById(R.id.replied_comment_stub);
		repliedCommentNumLikes = (TextView) repliedCommentStub.inflate();
	}

	@Override
	protected void displaySpecific(int position, MobileUpdateEntry updateEntry, 
			ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy) {
		super.displaySpecific(position, updateEntry, imageLoader, imageDisplayPolicy);

		// The cast throws ClassCastException for any entry that is not a MobileCommentUpdateEntry.
		MobileCommentUpdateEntry mobileCommentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
		MobileCommentDetail displayCommentDetail = mobileCommentUpdateEntry.getCommentDetail();
		MobileCommentDetail repliedCommentDetail = mobileCommentUpdateEntry.getRepliedCommentDetail();

		TextUtil.setNum(commentNumLikes, 
				displayCommentDetail.getLikeCount(),
				displayCommentDetail.isLikedByLogin(), 
				imageLoader.skinMode());

		// A comment may reply to nothing; when the replied detail is null, the second counter is
		// left untouched.
		if (repliedCommentDetail != null) {
			TextUtil.setNum(repliedCommentNumLikes, 
					repliedCommentDetail.getLikeCount(), 
					repliedCommentDetail.isLikedByLogin(),
					imageLoader.skinMode());
		}
	}
}
