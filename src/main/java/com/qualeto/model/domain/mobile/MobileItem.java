/*
 * Item record holding a string id, a metadata string kept unparsed here, a thumbnail URL and a
 * creation time, exposed through getters only. The Date is returned as stored, so changes made to
 * it show through.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileItem {
	private String id;
	private String metadata;
	private String thumbnailUrl;
	private Date creationTime;

	MobileItem() {}

	public MobileItem(String id, String metadata, String thumbnailUrl, Date creationTime) {
		this.id = id;
		this.metadata = metadata;
		this.thumbnailUrl = thumbnailUrl;
		this.creationTime = creationTime;
	}

	public String getId() {
		return id;
	}

	public String getMetadata() {
		return metadata;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "MobileItem [id=" + id + ", metadata=" + metadata + ", thumbnailUrl=" + thumbnailUrl
				+ ", creationTime=" + creationTime + "]";
	}
}
