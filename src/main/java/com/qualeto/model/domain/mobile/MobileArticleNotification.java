/*
 * Notification that also carries a MobileItem. MobileNotification.create builds this subtype
 * whenever the input has an item, so callers test for this type to reach getItem. toString nests
 * the parent's text inside its own.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileArticleNotification extends MobileNotification {
	private MobileItem item;

	MobileArticleNotification() {}

	public MobileArticleNotification(MobileNotificationType type, MobileUser eventUser, Date time, MobileItem item) {
		super(type, eventUser, time);
		this.item = item;
	}

	public MobileItem getItem() {
		return item;
	}

	@Override
	public String toString() {
		return "MobileArticleNotification [" + super.toString() + ", item=" + item + "]";
	}
}
