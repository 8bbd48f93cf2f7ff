/*
 * Item entry for the reader list with two additions: a reason and a display time. toString puts
 * them ahead of the base entry's own text.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileReaderItemEntry extends MobileItemEntry {
	private String reason;
	private Date displayTime;

	MobileReaderItemEntry() {}

	/**
	 * Passes every value of the given entry, read through its getters, to the superclass
	 * constructor, so itemEntry must not be null. Reason and displayTime are stored as given.
	 */
	public MobileReaderItemEntry(MobileItemEntry itemEntry, String reason, Date displayTime) {
		super(itemEntry.getItem(), itemEntry.getWebsiteName(), itemEntry.getNumUsersLikeIt(),
				itemEntry.getNumUsersWithoutNameLikeIt(), itemEntry.getNumUsersCommentIt(),
				itemEntry.getNumWeiboCommentIt(), itemEntry.isLikedByLoginUser(), itemEntry.getObBigImageIds());
		this.reason = reason;
		this.displayTime = displayTime;
	}

	public String getReason() {
		return reason;
	}

	public Date getDisplayTime() {
		return displayTime;
	}

	@Override
	public String toString() {
		return "MobileReaderItemEntry [reason=" + reason + ", displayTime=" + displayTime + ", " + super.toString()
				+ "]";
	}
}
