/*
 * Pairs a subscription with whether it is subscribed. It is Java-serializable through its one
 * object field, which is a MobileSubscription.
 */
package com.qualeto.model.domain.mobile;

import java.io.Serializable;

public class MobileSubscriptionInfo implements Serializable {
	/**
	 * Serialization writes the nested subscription as well, which works because MobileSubscription
	 * implements Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private MobileSubscription subscription;
	private boolean subscribed;

	MobileSubscriptionInfo() {}

	public MobileSubscriptionInfo(MobileSubscription subscription, boolean subscribed) {
		this.subscription = subscription;
		this.subscribed = subscribed;
	}

	public MobileSubscription getSubscription() {
		return subscription;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	@Override
	public String toString() {
		return "MobileSubscriptionInfo [subscription=" + subscription + ", subscribed=" + subscribed + "]";
	}
}
