/*
 * User group with an id and a name, set once by the constructor.
 */
package com.qualeto.model.domain.mobile;

public class MobileUserGroup {
	private String id;
	private String name;

	MobileUserGroup() {}

	public MobileUserGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "MobileUserGroup [id=" + id + ", name=" + name + "]";
	}
}
