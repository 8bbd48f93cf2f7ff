/*
 * Holds an image id with its height and width, which cannot be changed once set.
 */
package com.qualeto.model.domain.mobile;

public class MobileImage {
	private String id;
	/**
	 * Boxed, so the height and width may be null; callers must check before unboxing.
	 */
	private Integer height;
	private Integer width;

	MobileImage() {}

	public MobileImage(String id, Integer height, Integer width) {
		this.id = id;
		this.height = height;
		this.width = width;
	}

	public String getId() {
		return id;
	}

	public Integer getHeight() {
		return height;
	}

	public Integer getWidth() {
		return width;
	}

	@Override
	public String toString() {
		return "MobileImage [id=" + id + ", height=" + height + ", width=" + width + "]";
	}
}
