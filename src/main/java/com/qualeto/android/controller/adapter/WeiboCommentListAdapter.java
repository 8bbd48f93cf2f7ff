/*
 * Renders comments with the commenter's weibo image, weibo name, time and content. The avatar is
 * tagged with a separate screen name from the comment and the content with the whole comment, so
 * listeners can act on a tapped row.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSinaComment;

public class WeiboCommentListAdapter extends CommentListAdapter<MobileSinaComment> {

	public WeiboCommentListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentItem item;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.weibo_comment_list_item, null);
			item = new CommentItem(convertView);
			convertView.setTag(item);
		} else {
			item = (CommentItem) convertView.getTag();
		}
		MobileSinaComment comment = getItem(position);
		imageLoader.displayRoundImage(comment.getWeiboImageUrl(), item.avatar);
		// The avatar tag takes getQualetoScreenName, not the weibo name shown beside it.
		item.avatar.setTag(comment.getQualetoScreenName());
		item.screenName.setText(comment.getWeiboName());
		item.creationTime.setText(Utils.calcDisplayTime(comment.getCreationTime()));
		item.commentContent.setText(comment.getContent());
		item.commentContent.setTag(comment);
		return convertView;
	}

	/**
	 * Plain holder: these rows are not recoloured on a skin change.
	 */
	private static class CommentItem {
		private ImageView avatar;
		private TextView screenName;
		private TextView creationTime;
		private TextView commentContent;

		CommentItem(View view) {
			avatar = (ImageView) view.findViewById(R.id.avatar);
			screenName = (TextView) view.findViewById(R.id.screen_name);
			creationTime = (TextView) view.findViewById(R.id.creation_time);
			commentContent = (TextView) view.findViewById(R.id.comment_content);
		}
	}
}
