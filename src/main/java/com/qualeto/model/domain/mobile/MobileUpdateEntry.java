/*
 * Abstract base of update entries: the user who acted and when. Each subclass supplies the item
 * through getItem. Jackson picks the subclass from a "type" property: ITEM_LIKE, COMMENT or
 * COMMENT_LIKE.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * No defaultImpl is given and the class is abstract, so JSON with a missing type, or a type name
 * not listed, cannot be read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = MobileItemLikeUpdateEntry.class, name = "ITEM_LIKE"),
		@JsonSubTypes.Type(value = MobileCommentUpdateEntry.class, name = "COMMENT"),
		@JsonSubTypes.Type(value = MobileCommentLikeUpdateEntry.class, name = "COMMENT_LIKE") })
public abstract class MobileUpdateEntry {
	private MobileUser actionUser;
	private Date actionTime;

	MobileUpdateEntry() {}

	protected MobileUpdateEntry(MobileUser actionUser, Date actionTime) {
		this.actionUser = actionUser;
		this.actionTime = actionTime;
	}

	public MobileUser getActionUser() {
		return actionUser;
	}

	public Date getActionTime() {
		return actionTime;
	}

	// Each subclass must say where its item comes from; the base class stores no item.
	public abstract MobileItem getItem();

	@Override
	public String toString() {
		return "actionUser=" + actionUser + ", actionTime=" + actionTime;
	}
}
