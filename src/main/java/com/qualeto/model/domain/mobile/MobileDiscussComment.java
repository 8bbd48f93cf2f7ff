/*
 * Record of a discussion comment with an id, an author, the text and a creation time. Values come
 * from the constructor or reflectively through the empty one, are exposed only through getters,
 * and toString prints all four.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileDiscussComment {
	private String id;
	private MobileUser user;
	private String content;
	private Date creationTime;

	MobileDiscussComment() {}

	public MobileDiscussComment(String id, MobileUser user, String content, Date creationTime) {
		this.id = id;
		this.user = user;
		this.content = content;
		this.creationTime = creationTime;
	}

	public String getId() {
		return id;
	}

	public MobileUser getUser() {
		return user;
	}

	public String getContent() {
		return content;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "MobileDiscussComment [id=" + id + ", user=" + user + ", content=" + content + ", creationTime="
				+ creationTime + "]";
	}
}
