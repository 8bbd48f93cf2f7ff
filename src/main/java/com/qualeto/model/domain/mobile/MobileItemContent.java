/*
 * Holds an item's content string and two string lists, thumbnail URLs and ids, each stored and
 * returned as given. Nothing here ties the two lists together, so keeping their lengths and order
 * matched is left to whoever builds the object.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileItemContent {
	private String itemContent;
	private List<String> bigImageThumbnailUrls;
	private List<String> bigImageIds;

	MobileItemContent() {}

	public MobileItemContent(String itemContent, List<String> bigImageThumbnailUrls, List<String> bigImageIds) {
		this.itemContent = itemContent;
		this.bigImageThumbnailUrls = bigImageThumbnailUrls;
		this.bigImageIds = bigImageIds;
	}

	public String getItemContent() {
		return itemContent;
	}

	public List<String> getBigImageThumbnailUrls() {
		return bigImageThumbnailUrls;
	}

	public List<String> getBigImageIds() {
		return bigImageIds;
	}

	@Override
	public String toString() {
		return "MobileItemContent [itemContent=" + itemContent + ", bigImageThumbnailUrls=" + bigImageThumbnailUrls
				+ ", bigImageIds=" + bigImageIds + "]";
	}
}
