/*
 * Holds a popup entry's shown name and its value. The one-argument constructor uses the name as
 * the value too.
 */
package com.qualeto.android.model.domain;

public class TopBarPopupItem {

	private String name;
	private String value;

	public TopBarPopupItem(String name) {
		this(name, name);
	}

	public TopBarPopupItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
