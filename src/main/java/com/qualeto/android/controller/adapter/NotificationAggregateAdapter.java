package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;

import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileUser;

public class NotificationAggregateAdapter extends
		BaseNotificationAggregateAdapter {
	public NotificationAggregateAdapter(Context context,
			ImageLoader imageLoader) {
		super(context, imageLoader);
	}

    @Override
    protected NotificationAggregateView createNotificationAggregateView(View convertView) {
        return new NotificationAggregateViewV2(convertView);
    }

	/**
	 * Row view used in place of the base one by createNotificationAggregateView, for every row
	 * this adapter creates.
	 */
	private class NotificationAggregateViewV2 extends
			NotificationAggregateView {
		NotificationAggregateViewV2(View convertView) {
			super(convertView);
		}

		/**
		 * The root comment author's screen name, styled as clickable, and a " : " separator are
		 * appended to updateItem.content before the base call, so they come ahead of the base
		 * content. The group's detail, root comment and user must be non-null.
		 */
		@Override
		protected void displayUpdateItem(NotificationUpdateItem updateItem,
				MobileCommentNotificationGroup notificationGroup) {
			MobileCommentDetail commentDetail = notificationGroup
					.getDetail();
			MobileComment rootComment = commentDetail.getComment();
			MobileUser commentUser = rootComment.getUser();
			appendUserSpan(updateItem.content,
					commentUser.getScreenName(),
					R.color.highlight_clickable, false);
			updateItem.content.append(" : ");
			super.displayUpdateItem(updateItem, notificationGroup);

		}
	}

}
