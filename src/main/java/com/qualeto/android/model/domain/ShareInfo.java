/*
 * Holds the text and the image reference of a share as a pair with no setters.
 */
package com.qualeto.android.model.domain;

public class ShareInfo {

	private String content;
	private String shareImage;

	public ShareInfo(String content, String shareImage) {
		this.content = content;
		this.shareImage = shareImage;
	}

	public String getContent() {
		return content;
	}

	public String getShareImage() {
		return shareImage;
	}
}
