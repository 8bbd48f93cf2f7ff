/*
 * Renders site comments with avatar, screen name, time, like count and content. Newly posted
 * comments are added at the top, and comments are removed by id. The avatar and name views are
 * tagged with the screen name and the content view with the whole comment detail, so listeners can
 * recover the row's data from the tapped view.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.Iterator;

public class SiteCommentListAdapter extends CommentListAdapter<MobileCommentDetail> {

	public SiteCommentListAdapter(Context context) {
		super(context);
	}

	/**
	 * Puts the comment on top without a reload, shifting every existing row down by one.
	 */
	public void addFirstComment(MobileCommentDetail commentDetail) {
		comments.add(0, commentDetail);
		notifyDataSetChanged();
	}

	public void removeComment(String commentId) {
		// Walks the whole list with the iterator, so every entry with the id is removed, not only
		// the first. Removing through the iterator avoids a ConcurrentModificationException.
		Iterator<MobileCommentDetail> iter = comments.iterator();
		while (iter.hasNext()) {
			if (commentId.equals(iter.next().getComment().getId())) {
				iter.remove();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentItem item;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.site_comment_list_item, null);
			item = new CommentItem(convertView);
			convertView.setTag(item);
		} else {
			item = (CommentItem) convertView.getTag();
		}
		MobileCommentDetail detail = getItem(position);
		MobileComment comment = detail.getComment();
		String screenName = comment.getUser().getScreenName();
		imageLoader.displayAvatar(comment.getUser().getImageName(), item.avatar);
		item.avatar.setTag(screenName);
		item.screenName.setTag(screenName);
		// A null screen name is shown as the anonymous-user string, while both tags keep the null.
		item.screenName.setText(screenName == null ? context.getString(R.string.anonymous_user) : screenName);
		item.creationTime.setText(Utils.calcDisplayTime(comment.getCommentTime()));
		// Passes the like count, the liked-by-login flag and the current skin mode to TextUtil in
		// one call.
		TextUtil.setNum(item.commentLikes, detail.getLikeCount(), detail.isLikedByLogin(), imageLoader.skinMode());
		TextUtil.setCommentContent(item.commentContent, comment.getContent(), null);
		item.commentContent.setTag(detail);
		return convertView;
	}

	/**
	 * Plain holder without skin tracking, unlike the rows built on SkinViewHolder.
	 */
	private static class CommentItem {
		private ImageView avatar;
		private TextView screenName;
		private TextView creationTime;
		private TextView commentLikes;
		private TextView commentContent;

		CommentItem(View view) {
			avatar = (ImageView) view.findViewById(R.id.avatar);
			screenName = (TextView) view.findViewById(R.id.screen_name);
			creationTime = (TextView) view.findViewById(R.id.creation_time);
			commentLikes = (TextView) view.findViewById(R.id.comment_likes);
			commentContent = (TextView) view.findViewById(R.id.comment_content);
		}
	}
}
