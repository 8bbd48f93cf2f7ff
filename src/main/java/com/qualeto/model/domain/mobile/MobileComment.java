/*
 * Comment record holding an id, an author, the item's id, the text, a time and the id of the
 * comment it replies to, readable only through getters. Both links to other objects are plain
 * string ids, so the item and the replied comment must be looked up separately.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileComment {
	private String id;
	private MobileUser user;
	private String itemId;
	private String content;
	private Date commentTime;
	private String repliedCommentId;

	/**
	 * Leaves every field null, to be filled reflectively.
	 */
	MobileComment() {}

	public MobileComment(String id, MobileUser user, String itemId, String content, Date commentTime,
			String repliedCommentId) {
		this.id = id;
		this.user = user;
		this.itemId = itemId;
		this.content = content;
		this.commentTime = commentTime;
		this.repliedCommentId = repliedCommentId;
	}

	public String getId() {
		return id;
	}

	public MobileUser getUser() {
		return user;
	}

	public String getItemId() {
		return itemId;
	}

	public String getContent() {
		return content;
	}

	public Date getCommentTime() {
		return commentTime;
	}

	public String getRepliedCommentId() {
		return repliedCommentId;
	}

	@Override
	public String toString() {
		return "MobileComment [id=" + id + ", user=" + user + ", itemId=" + itemId + ", content=" + content
				+ ", commentTime=" + commentTime + ", repliedCommentId=" + repliedCommentId + "]";
	}
}
