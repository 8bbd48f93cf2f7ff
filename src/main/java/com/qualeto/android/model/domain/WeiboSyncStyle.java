/*
 * Maps each sync style to a placeholder template and back. toStyle returns the style whose
 * template equals the given string exactly. Any other string, null included, falls back to
 * TITLE_CONTENT_THUMBNAIL.
 */
package com.qualeto.android.model.domain;

public enum WeiboSyncStyle {
	TITLE_CONTENT_THUMBNAIL("{title}{content}{thumbnail}"),
	TITLE_CONTENT("{title}{content}"),
	TITLE_THUMBNAIL("{title}{thumbnail}"),
	TITLE("{title}")
	;
	private final String format;

	private WeiboSyncStyle(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public static WeiboSyncStyle toStyle(String format) {
		for (WeiboSyncStyle style : values()) {
			// Example: "{title}" returns TITLE, while "{title} " with a trailing space matches
			// nothing and yields the default.
			if (style.format.equals(format)) {
				return style;
			}
		}
		return TITLE_CONTENT_THUMBNAIL;
	}
}
