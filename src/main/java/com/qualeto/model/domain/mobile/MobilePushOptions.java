package com.qualeto.model.domain.mobile;

/**
 * Holds seven independent push notification flags, each read and written through its own getter
 * and setter. No constructor is declared, so the default public one creates an instance with every
 * flag false until a setter turns it on.
 */
public class MobilePushOptions {
	private boolean pushImportantNews;
	private boolean pushQualetoNotify;
	private boolean pushNewPrivateMsg;
	private boolean pushNewFollowing;
	private boolean pushAt;
	private boolean pushCommentLiked;
	private boolean pushFriendJoin;

	/**
	 * Each getter returns the stored flag as it is, and each setter replaces only its own flag.
	 */
	public boolean isPushImportantNews() {
		return pushImportantNews;
	}

	public void setPushImportantNews(boolean pushImportantNews) {
		this.pushImportantNews = pushImportantNews;
	}

	public boolean isPushQualetoNotify() {
		return pushQualetoNotify;
	}

	public void setPushQualetoNotify(boolean pushQualetoNotify) {
		this.pushQualetoNotify = pushQualetoNotify;
	}

	public boolean isPushNewPrivateMsg() {
		return pushNewPrivateMsg;
	}

	public void setPushNewPrivateMsg(boolean pushNewPrivateMsg) {
		this.pushNewPrivateMsg = pushNewPrivateMsg;
	}

	public boolean isPushNewFollowing() {
		return pushNewFollowing;
	}

	public void setPushNewFollowing(boolean pushNewFollowing) {
		this.pushNewFollowing = pushNewFollowing;
	}

	public boolean isPushAt() {
		return pushAt;
	}

	public void setPushAt(boolean pushAt) {
		this.pushAt = pushAt;
	}

	public boolean isPushCommentLiked() {
		return pushCommentLiked;
	}

	public void setPushCommentLiked(boolean pushCommentLiked) {
		this.pushCommentLiked = pushCommentLiked;
	}

	public boolean isPushFriendJoin() {
		return pushFriendJoin;
	}

	public void setPushFriendJoin(boolean pushFriendJoin) {
		this.pushFriendJoin = pushFriendJoin;
	}

	@Override
	public String toString() {
		// Lists all seven flags in the order they are declared.
		return "MobilePushOptions [pushImportantNews=" + pushImportantNews
				+ ", pushQualetoNotify=" + pushQualetoNotify
				+ ", pushNewPrivateMsg=" + pushNewPrivateMsg
				+ ", pushNewFollowing=" + pushNewFollowing + ", pushAt="
				+ pushAt + ", pushCommentLiked=" + pushCommentLiked
				+ ", pushFriendJoin=" + pushFriendJoin + "]";
	}
}
