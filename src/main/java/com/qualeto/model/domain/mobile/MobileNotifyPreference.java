/*
 * Holds a user's notification settings: three range options for likes and comments, an email
 * frequency for follows, and two email on/off flags. Unlike the other domain types here, every
 * field has a setter, so an instance can be loaded, edited field by field and then sent back.
 */
package com.qualeto.model.domain.mobile;

public class MobileNotifyPreference {
	private MobileNotifyRangeOption notifyItemLike;
	private MobileNotifyRangeOption notifyComment;
	private MobileNotifyRangeOption notifyCommentLike;
	private MobileEmailFrequency emailFollowFrequency;
	/**
	 * Each of the two email flags is a plain boolean and cannot be null, unlike the option fields
	 * above.
	 */
	private boolean emailPrivateMsg;
	private boolean emailAt;

	/**
	 * Leaves the enum fields null and the flags false, and is reachable only from inside this
	 * package.
	 */
	MobileNotifyPreference() {
	}

	/**
	 * Arguments are stored as given, so null range or frequency values are kept and returned by
	 * the getters.
	 */
	public MobileNotifyPreference(MobileNotifyRangeOption notifyItemLike,
			MobileNotifyRangeOption notifyComment,
			MobileNotifyRangeOption notifyCommentLike,
			MobileEmailFrequency emailFollowFrequency,
			boolean emailPrivateMsg, boolean emailAt) {
		this.notifyItemLike = notifyItemLike;
		this.notifyComment = notifyComment;
		this.notifyCommentLike = notifyCommentLike;
		this.emailFollowFrequency = emailFollowFrequency;
		this.emailPrivateMsg = emailPrivateMsg;
		this.emailAt = emailAt;
	}

	public MobileNotifyRangeOption getNotifyItemLike() {
		return notifyItemLike;
	}

	/**
	 * Setters accept null and do no checks; the other fields stay untouched.
	 */
	public void setNotifyItemLike(MobileNotifyRangeOption notifyItemLike) {
		this.notifyItemLike = notifyItemLike;
	}

	public MobileNotifyRangeOption getNotifyComment() {
		return notifyComment;
	}

	public void setNotifyComment(MobileNotifyRangeOption notifyComment) {
		this.notifyComment = notifyComment;
	}

	public MobileNotifyRangeOption getNotifyCommentLike() {
		return notifyCommentLike;
	}

	public void setNotifyCommentLike(MobileNotifyRangeOption notifyCommentLike) {
		this.notifyCommentLike = notifyCommentLike;
	}

	public MobileEmailFrequency getEmailFollowFrequency() {
		return emailFollowFrequency;
	}

	public void setEmailFollowFrequency(
			MobileEmailFrequency emailFollowFrequency) {
		this.emailFollowFrequency = emailFollowFrequency;
	}

	public boolean isEmailPrivateMsg() {
		return emailPrivateMsg;
	}

	public void setEmailPrivateMsg(boolean emailPrivateMsg) {
		this.emailPrivateMsg = emailPrivateMsg;
	}

	public boolean isEmailAt() {
		return emailAt;
	}

	public void setEmailAt(boolean emailAt) {
		this.emailAt = emailAt;
	}

	@Override
	public String toString() {
		return "MobileNotifyPreference [notifyItemLike=" + notifyItemLike
				+ ", notifyComment=" + notifyComment + ", notifyCommentLike="
				+ notifyCommentLike + ", emailFollowFrequency="
				+ emailFollowFrequency + ", emailPrivateMsg=" + emailPrivateMsg
				+ ", emailAt=" + emailAt + "]";
	}
}
