/*
 * Notification with a type, the user behind the event and a time. The JSON creator builds either
 * this class or MobileArticleNotification from the same three properties plus an optional item, so
 * one JSON shape covers both. The type enum lists nine kinds.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MobileNotification {
	public enum MobileNotificationType {
		ITEM_LIKE, COMMENT, COMMENT_LIKE, AT, FOLLOW, INVITEE_JOIN, APP_FOLLOWING_JOIN, EMAIL_CONTACT_JOIN,
		MOBILE_CONTACT_JOIN
	}

	private MobileNotificationType type;
	private MobileUser eventUser;
	private Date time;

	MobileNotification() {}

	public MobileNotification(MobileNotificationType type, MobileUser eventUser, Date time) {
		this.type = type;
		this.eventUser = eventUser;
		this.time = time;
	}

	// notifications about an article carry the article: they are read as MobileArticleNotification
	@JsonCreator
	static MobileNotification create(@JsonProperty("type") MobileNotificationType type,
			@JsonProperty("eventUser") MobileUser eventUser, @JsonProperty("time") Date time,
			@JsonProperty("item") MobileItem item) {
		// Jackson passes null for a property missing from the input, so a missing or null item
		// gives the base class; the type value plays no part in choosing the class.
		return item == null ? new MobileNotification(type, eventUser, time)
				: new MobileArticleNotification(type, eventUser, time, item);
	}

	public MobileNotificationType getType() {
		return type;
	}

	public MobileUser getEventUser() {
		return eventUser;
	}

	public Date getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "MobileNotification [type=" + type + ", eventUser=" + eventUser + ", time=" + time + "]";
	}
}
