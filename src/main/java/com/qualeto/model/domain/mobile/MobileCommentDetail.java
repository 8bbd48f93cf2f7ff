/*
 * Pairs a comment with its like count and whether the logged-in user liked it. Only the count and
 * the flag have setters, so a like or unlike can be applied in place while the comment stays as
 * built.
 */
package com.qualeto.model.domain.mobile;

public class MobileCommentDetail {
	private MobileComment comment;
	private long likeCount;
	private boolean likedByLogin;

	MobileCommentDetail() {}

	public MobileCommentDetail(MobileComment comment, long likeCount, boolean likedByLogin) {
		this.comment = comment;
		this.likeCount = likeCount;
		this.likedByLogin = likedByLogin;
	}

	public MobileComment getComment() {
		return comment;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(long likeCount) {
		this.likeCount = likeCount;
	}

	public boolean isLikedByLogin() {
		return likedByLogin;
	}

	public void setLikedByLogin(boolean likedByLogin) {
		this.likedByLogin = likedByLogin;
	}

	@Override
	public String toString() {
		return "MobileCommentDetail [comment=" + comment + ", likeCount=" + likeCount + ", likedByLogin="
				+ likedByLogin + "]";
	}
}
