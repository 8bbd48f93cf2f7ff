/*
 * Pairs one private message with a count of unread messages as a chat summary, set once and then
 * only read.
 */
package com.qualeto.model.domain.mobile;

public class MobilePrivateMsgChatInfo {
	private MobilePrivateMsg privateMsg;
	/**
	 * Stored exactly as given; the constructor does not check for negative counts.
	 */
	private long numUnreadMsgs;

	MobilePrivateMsgChatInfo() {}

	public MobilePrivateMsgChatInfo(MobilePrivateMsg privateMsg, long numUnreadMsgs) {
		this.privateMsg = privateMsg;
		this.numUnreadMsgs = numUnreadMsgs;
	}

	public MobilePrivateMsg getPrivateMsg() {
		return privateMsg;
	}

	public long getNumUnreadMsgs() {
		return numUnreadMsgs;
	}

	@Override
	public String toString() {
		return "MobilePrivateMsgChatInfo [privateMsg=" + privateMsg + ", numUnreadMsgs=" + numUnreadMsgs + "]";
	}
}
