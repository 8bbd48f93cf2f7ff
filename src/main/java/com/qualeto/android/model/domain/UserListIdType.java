/*
 * Lists two id kinds: item id and comment id.
 */
package com.qualeto.android.model.domain;

public enum UserListIdType {
	ITEM_ID, COMMENT_ID
}
