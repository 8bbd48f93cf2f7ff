/*
 * Comment with its Weibo author name and image URL, a screen name, the text and a creation time.
 * All five fields are set once by the public constructor and only read after that.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileSinaComment {
	private String weiboName;
	private String weiboImageUrl;
	private String qualetoScreenName;
	private String content;
	private Date creationTime;

	/**
	 * Package-private and empty for JSON reading. JacksonMapper fills the fields directly, because
	 * getter and setter detection is off there.
	 */
	MobileSinaComment() {}

	public MobileSinaComment(String weiboName, String weiboImageUrl, String qualetoScreenName, String content,
			Date creationTime) {
		this.weiboName = weiboName;
		this.weiboImageUrl = weiboImageUrl;
		this.qualetoScreenName = qualetoScreenName;
		this.content = content;
		this.creationTime = creationTime;
	}

	public String getWeiboName() {
		return weiboName;
	}

	public String getWeiboImageUrl() {
		return weiboImageUrl;
	}

	public String getQualetoScreenName() {
		return qualetoScreenName;
	}

	public String getContent() {
		return content;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "MobileSinaComment [weiboName=" + weiboName + ", weiboImageUrl=" + weiboImageUrl
				+ ", qualetoScreenName=" + qualetoScreenName + ", content=" + content + ", creationTime="
				+ creationTime + "]";
	}
}
