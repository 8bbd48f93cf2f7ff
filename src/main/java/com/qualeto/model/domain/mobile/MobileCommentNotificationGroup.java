/*
 * Groups one comment detail with a list of users, and stores the list as given, so the caller's
 * list is shared and may be null.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileCommentNotificationGroup {
	private MobileCommentDetail detail;
	private List<MobileUser> likedUsers;

	MobileCommentNotificationGroup() {}

	public MobileCommentNotificationGroup(MobileCommentDetail detail, List<MobileUser> likedUsers) {
		this.detail = detail;
		this.likedUsers = likedUsers;
	}

	public MobileCommentDetail getDetail() {
		return detail;
	}

	public List<MobileUser> getLikedUsers() {
		return likedUsers;
	}

	@Override
	public String toString() {
		return "MobileCommentNotificationGroup [detail=" + detail + ", likedUsers=" + likedUsers + "]";
	}
}
