/*
 * Three range settings for notifications: all, followings, or none.
 */
package com.qualeto.model.domain.mobile;

public enum MobileNotifyRangeOption {
	ALL, FOLLOWINGS, NONE
}
