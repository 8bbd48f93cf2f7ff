/*
 * Binds a comment-like update: the base class fills the shared parts, then this sets the liked
 * comment's like count in a TextView inflated from the comment stub.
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
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class CommentLikeUpdateItem extends BaseCommentLikeUpdateItem {

	private TextView likedCommentNumLikes;

	public CommentLikeUpdateItem(View commentUpdateItem) {
		super(commentUpdateItem);

		ViewStub commentStub = (ViewStub) commentUpdateItem.findViewById(R.id.comment_stub);
		// A ViewStub can be inflated only once, which holds because this runs once per holder; the
		// stub's layout root must be a TextView.
		likedCommentNumLikes = (TextView) commentStub.inflate();
	}

	@Override
	protected void displaySpecific(int position, MobileUpdateEntry updateEntry, 
			ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy) {
		super.displaySpecific(position, updateEntry, imageLoader, imageDisplayPolicy);

		// The cast throws ClassCastException for any entry that is not a
		// MobileCommentLikeUpdateEntry.
		MobileCommentDetail displayCommentDetail = ((MobileCommentLikeUpdateEntry) updateEntry).getCommentDetail();
		TextUtil.setNum(likedCommentNumLikes, 
				displayCommentDetail.getLikeCount(), 
				displayCommentDetail.isLikedByLogin(), 
				imageLoader.skinMode());
	}
}
