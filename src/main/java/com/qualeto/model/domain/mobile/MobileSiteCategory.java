/*
 * Site category with an id, a name and a description, set once by the constructor and only read
 * after that.
 */
package com.qualeto.model.domain.mobile;

public class MobileSiteCategory {
	private String id;
	private String name;
	private String description;

	/**
	 * Left for JSON reading, which fills the fields directly.
	 */
	MobileSiteCategory() {}

	public MobileSiteCategory(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "MobileSiteCategory [id=" + id + ", name=" + name + ", description=" + description + "]";
	}
}
