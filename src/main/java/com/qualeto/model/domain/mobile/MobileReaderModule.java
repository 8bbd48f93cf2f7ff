/*
 * Reader entries that can grow page by page, with a mark for the next page and a map from list
 * position to view type. The constructor, append and update each end by calling updateModule, so
 * the map always follows the current list. Because the map is transient, a module read from JSON
 * has an empty map until updateModule runs.
 */
package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileReaderModule {
	private static final int IMAGES_VIEW_TYPE_MIN_IMAGES = 3;

	private List<MobileReaderItemEntry> itemEntries = new ArrayList<MobileReaderItemEntry>();
	/**
	 * -1 means there is no further page, and hasNext tests for exactly that value.
	 */
	private long nextPageMark = -1;
	private transient Map<Integer, Integer> viewPositionToType = new HashMap<Integer, Integer>();

	public MobileReaderModule() {}

	public MobileReaderModule(List<MobileReaderItemEntry> itemEntries, long nextPageMark) {
		this.itemEntries = itemEntries;
		this.nextPageMark = nextPageMark;
		updateModule();
	}

	public List<MobileReaderItemEntry> getItemEntries() {
		return itemEntries;
	}

	public long getNextPageMark() {
		return nextPageMark;
	}

	public boolean hasNext() {
		return nextPageMark != -1;
	}

	public Map<Integer, Integer> getViewPositionToType() {
		return viewPositionToType;
	}

	/**
	 * Adds the other module's entries after these ones in place, takes its page mark, then
	 * recomputes view types for every position. itemEntries must accept additions.
	 */
	public void append(MobileReaderModule module) {
		itemEntries.addAll(module.getItemEntries());
		nextPageMark = module.getNextPageMark();
		updateModule();
	}

	/**
	 * Works on a copy of the other module's list, so later appends here leave that module's
	 * entries untouched.
	 */
	public void update(MobileReaderModule module) {
		itemEntries = new ArrayList<MobileReaderItemEntry>(module.getItemEntries());
		nextPageMark = module.getNextPageMark();
		updateModule();
	}

	/**
	 * Maps each index to 1 when its entry has three or more big image ids, else 0. For example,
	 * counts 0, 3 and 5 give {0=0, 1=1, 2=1}. Clearing first drops positions left over from a
	 * longer list.
	 */
	public void updateModule() {
		viewPositionToType.clear();
		for (int i = 0; i < itemEntries.size(); i++) {
			viewPositionToType.put(i,
					itemEntries.get(i).getObBigImageIds().size() >= IMAGES_VIEW_TYPE_MIN_IMAGES ? 1 : 0);
		}
	}

	@Override
	public String toString() {
		return "MobileReaderModule [itemEntries=" + itemEntries + ", nextPageMark=" + nextPageMark
				+ ", viewPositionToType=" + viewPositionToType + "]";
	}
}
