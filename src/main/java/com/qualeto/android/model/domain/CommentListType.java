/*
 * Maps each comment list source to its URL path prefix.
 */
package com.qualeto.android.model.domain;

public enum CommentListType {
	QUALETO("comment/list/"),
	WEIBO("comment/weibo/list/")
	;
	private final String url;

	private CommentListType(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
