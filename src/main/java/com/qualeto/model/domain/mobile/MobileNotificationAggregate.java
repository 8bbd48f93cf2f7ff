/*
 * Base type of mobile notification aggregates, which Jackson tells apart by a "type" property;
 * JSON with no type property reads as this base class.
 */
package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
		defaultImpl = MobileNotificationAggregate.class)
@JsonSubTypes(@JsonSubTypes.Type(value = MobileUpdateNotificationAggregate.class, name = "UPDATE"))
public class MobileNotificationAggregate {

	/**
	 * Package-private and empty, so the JSON reader can build the object reflectively.
	 */
	MobileNotificationAggregate() {}
}
