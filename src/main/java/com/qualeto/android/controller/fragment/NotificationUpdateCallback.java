/*
 * Declares a callback that asks its implementer to refresh a notification count.
 */
package com.qualeto.android.controller.fragment;

public interface NotificationUpdateCallback {
	void updateNotificationCount();
}
