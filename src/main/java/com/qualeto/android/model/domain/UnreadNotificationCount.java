/*
 * Serializable holder of four unread counters, with two derived totals and a reset.
 */
package com.qualeto.android.model.domain;

import java.io.Serializable;

public class UnreadNotificationCount implements Serializable{

	private static final long serialVersionUID = 4525284475850146223L;
	private int numNotification;
	private int numMsg;
	private int numFriendNotification;
	private int numFollowNotification;

	public int getNumNotification() {
		return numNotification;
	}

	public void setNumNotification(int numNotification) {
		this.numNotification = numNotification;
	}

	public int getNumMsg() {
		return numMsg;
	}

	public void setNumMsg(int numMsg) {
		this.numMsg = numMsg;
	}

	public int getNumFriendNotification() {
		return numFriendNotification;
	}

	public void setNumFriendNotification(int numFriendNotification) {
		this.numFriendNotification = numFriendNotification;
	}

	public int getNumFollowNotification() {
		return numFollowNotification;
	}

	public void setNumFollowNotification(int numFollowNotification) {
		this.numFollowNotification = numFollowNotification;
	}
	
	/**
	 * Notifications plus messages; with 2 notifications and 3 messages this gives 5.
	 */
	public int getUnreadNotificationCount() {
		return numNotification + numMsg;
	}

	public int getNotificationCount() {
		// Adds follow notifications to the unread total but leaves friend notifications out;
		// counts of 2, 3, 4 friend and 5 follow give 10.
		return numNotification + numMsg + numFollowNotification;
	}

	public void clear() {
		// Resets all four counters, including the friend count.
		numNotification = 0;
		numMsg = 0;
		numFriendNotification = 0;
		numFollowNotification = 0;
	}
}
