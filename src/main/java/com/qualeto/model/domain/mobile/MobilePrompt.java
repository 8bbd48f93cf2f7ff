/*
 * Prompt kinds: a first item like and a first comment.
 */
package com.qualeto.model.domain.mobile;

public enum MobilePrompt {
	FIRST_ITEM_LIKE, FIRST_COMMENT
}
