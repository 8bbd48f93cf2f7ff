/*
 * Pairs a user with whether they are being followed.
 */
package com.qualeto.model.domain.mobile;

public class MobileUserInfo {
	private MobileUser user;
	private boolean following;

	MobileUserInfo() {}

	public MobileUserInfo(MobileUser user, boolean following) {
		this.user = user;
		this.following = following;
	}

	public MobileUser getUser() {
		return user;
	}

	public boolean isFollowing() {
		return following;
	}

	/**
	 * The only setter here: the follow flag can change while the user itself stays the same.
	 */
	public void setFollowing(boolean following) {
		this.following = following;
	}

	@Override
	public String toString() {
		return "MobileUserInfo [user=" + user + ", following=" + following + "]";
	}
}
