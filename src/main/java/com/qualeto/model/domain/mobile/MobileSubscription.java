/*
 * Subscription with an id, title, description and image URL. It is filled once by the constructor
 * and is Java-serializable, along with MobileSubscriptionInfo, which holds it.
 */
package com.qualeto.model.domain.mobile;

import java.io.Serializable;

public class MobileSubscription implements Serializable {
	/**
	 * Fixed version id for Java serialization. Without it, the JVM would derive the id from the
	 * class shape, and any field change would reject earlier serialized copies.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String description;
	private String imageUrl;

	MobileSubscription() {}

	public MobileSubscription(String id, String title, String description, String imageUrl) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public String toString() {
		return "MobileSubscription [id=" + id + ", title=" + title + ", description=" + description + ", imageUrl="
				+ imageUrl + "]";
	}
}
