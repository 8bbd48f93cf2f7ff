/*
 * UPDATE subtype of the notification aggregate. Jackson picks this class when the "type" property
 * reads UPDATE. It holds one item, together with its like notifications and its grouped comment
 * notifications, set by the constructor.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileUpdateNotificationAggregate extends MobileNotificationAggregate {
	private MobileItem item;
	private List<MobileArticleNotification> itemLikeNotifications;
	private List<MobileCommentNotificationGroup> commentNotificationGroups;

	/**
	 * For JSON reading, which fills the fields directly and sets no value for absent properties.
	 */
	MobileUpdateNotificationAggregate() {}

	/**
	 * Stores both lists as given, so a caller changing them afterwards also changes what this
	 * aggregate returns.
	 */
	public MobileUpdateNotificationAggregate(MobileItem item, List<MobileArticleNotification> itemLikeNotifications,
			List<MobileCommentNotificationGroup> commentNotificationGroups) {
		this.item = item;
		this.itemLikeNotifications = itemLikeNotifications;
		this.commentNotificationGroups = commentNotificationGroups;
	}

	public MobileItem getItem() {
		return item;
	}

	public List<MobileArticleNotification> getItemLikeNotifications() {
		return itemLikeNotifications;
	}

	public List<MobileCommentNotificationGroup> getCommentNotificationGroups() {
		return commentNotificationGroups;
	}

	@Override
	public String toString() {
		return "MobileUpdateNotificationAggregate [item=" + item + ", itemLikeNotifications=" + itemLikeNotifications
				+ ", commentNotificationGroups=" + commentNotificationGroups + "]";
	}
}
