/*
 * Holds a channel's id, name and description and gives them value equality. A subclass can build
 * it from the three strings or from a site category, whose id, name and description are copied.
 * equals and hashCode both use all three fields, with null handled, so equal items hash alike.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.IdModel;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

public class BaseChannelItem implements IdModel {

	private String id;
	private String name;
	private String description;

	protected BaseChannelItem() {
		super();
	}

	protected BaseChannelItem(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	protected BaseChannelItem(MobileSiteCategory category) {
		this(category.getId(), category.getName(), category.getDescription());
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
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: with all three fields null, the result is 31 * (31 * (31 * 1)) = 29791.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass never equals a plain
		// BaseChannelItem, even with the same three fields.
		if (getClass() != obj.getClass())
			return false;
		BaseChannelItem other = (BaseChannelItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}
}
