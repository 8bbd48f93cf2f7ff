/*
 * Update entry that hands the acting user and time to MobileUpdateEntry and adds an item and the
 * comment detail involved. getItem overrides the parent's accessor and returns the stored item.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileCommentLikeUpdateEntry extends MobileUpdateEntry {
	private MobileItem item;
	private MobileCommentDetail commentDetail;

	MobileCommentLikeUpdateEntry() {}

	public MobileCommentLikeUpdateEntry(MobileUser actionUser, Date actionTime, MobileItem item,
			MobileCommentDetail commentDetail) {
		super(actionUser, actionTime);
		this.item = item;
		this.commentDetail = commentDetail;
	}

	@Override
	public MobileItem getItem() {
		return item;
	}

	public MobileCommentDetail getCommentDetail() {
		return commentDetail;
	}

	@Override
	public String toString() {
		return "MobileCommentLikeUpdateEntry [" + super.toString() + ", item=" + item + ", commentDetail="
				+ commentDetail + "]";
	}
}
