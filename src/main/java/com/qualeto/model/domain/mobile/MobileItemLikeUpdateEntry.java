/*
 * Update entry that pairs an acting user and time with a full item entry. getItem reads the item
 * out of that entry, so it throws NullPointerException when the entry is null.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileItemLikeUpdateEntry extends MobileUpdateEntry {
	private MobileItemEntry itemEntry;

	MobileItemLikeUpdateEntry() {}

	public MobileItemLikeUpdateEntry(MobileUser actionUser, Date actionTime, MobileItemEntry itemEntry) {
		super(actionUser, actionTime);
		this.itemEntry = itemEntry;
	}

	public MobileItemEntry getItemEntry() {
		return itemEntry;
	}

	@Override
	public MobileItem getItem() {
		return itemEntry.getItem();
	}

	@Override
	public String toString() {
		return "MobileItemLikeUpdateEntry [" + super.toString() + ", itemEntry=" + itemEntry + "]";
	}
}
