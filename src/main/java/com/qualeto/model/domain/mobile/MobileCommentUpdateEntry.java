/*
 * Update entry that keeps the acting user and time in MobileUpdateEntry and adds an item, a
 * comment detail and a second detail for the comment replied to. getItem returns the stored item
 * directly.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileCommentUpdateEntry extends MobileUpdateEntry {
	private MobileItem item;
	private MobileCommentDetail commentDetail;
	/**
	 * Holds whatever the constructor received; nothing here requires it to be set.
	 */
	private MobileCommentDetail repliedCommentDetail;

	MobileCommentUpdateEntry() {}

	public MobileCommentUpdateEntry(MobileUser actionUser, Date actionTime, MobileItem item,
			MobileCommentDetail commentDetail, MobileCommentDetail repliedCommentDetail) {
		super(actionUser, actionTime);
		this.item = item;
		this.commentDetail = commentDetail;
		this.repliedCommentDetail = repliedCommentDetail;
	}

	@Override
	public MobileItem getItem() {
		return item;
	}

	public MobileCommentDetail getCommentDetail() {
		return commentDetail;
	}

	public MobileCommentDetail getRepliedCommentDetail() {
		return repliedCommentDetail;
	}

	@Override
	public String toString() {
		return "MobileCommentUpdateEntry [" + super.toString() + ", item=" + item + ", commentDetail="
				+ commentDetail + ", repliedCommentDetail=" + repliedCommentDetail + "]";
	}
}
