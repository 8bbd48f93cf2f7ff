/*
 * User with an id, name, screen name, image name and description. Screen name and description can
 * be changed later. Equality and hashing use the name alone, so hash sets and maps treat users by
 * name.
 */
package com.qualeto.model.domain.mobile;

public class MobileUser {
	private String id;
	private String name;
	private String screenName;
	private String imageName;
	private String description;

	MobileUser() {}

	public MobileUser(String id, String name, String screenName, String imageName, String description) {
		this.id = id;
		this.name = name;
		this.screenName = screenName;
		this.imageName = imageName;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getImageName() {
		return imageName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Uses the name only, matching equals. A null name hashes to 0.
	 */
	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	/**
	 * Two users with the same name are equal even if their ids differ; for example, ids "1" and
	 * "2" both named "a" compare equal. Ids, screen names and descriptions are ignored, so the
	 * setters never change equality. Subclasses never equal this class, because of the getClass
	 * check.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MobileUser other = (MobileUser) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public String toString() {
		return "MobileUser [id=" + id + ", name=" + name + ", screenName=" + screenName + ", imageName=" + imageName
				+ ", description=" + description + "]";
	}
}
