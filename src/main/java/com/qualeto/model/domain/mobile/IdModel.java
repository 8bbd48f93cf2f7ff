/*
 * Contract for types that expose a string identifier.
 */
package com.qualeto.model.domain.mobile;

public interface IdModel {
	String getId();
}
