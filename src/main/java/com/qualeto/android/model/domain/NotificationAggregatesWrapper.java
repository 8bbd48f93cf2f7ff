/*
 * Wraps a list of notification aggregates in one object. The no-argument constructor leaves an
 * empty ArrayList, while the public constructor stores the caller's list as given, null included.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobileNotificationAggregate;

import java.util.ArrayList;
import java.util.List;

public class NotificationAggregatesWrapper {

	private List<MobileNotificationAggregate> notificationAggregates = new ArrayList<MobileNotificationAggregate>();

	NotificationAggregatesWrapper() {
		super();
	}

	public NotificationAggregatesWrapper(List<MobileNotificationAggregate> notificationAggregates) {
		this.notificationAggregates = notificationAggregates;
	}

	public List<MobileNotificationAggregate> getNotificationAggregates() {
		return notificationAggregates;
	}
}
