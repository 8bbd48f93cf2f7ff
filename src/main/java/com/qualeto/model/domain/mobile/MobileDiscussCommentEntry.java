/*
 * Pairs a comment with the comment it replies to; both are set only in the constructor and cannot
 * change afterward.
 */
package com.qualeto.model.domain.mobile;

public class MobileDiscussCommentEntry {
	private MobileDiscussComment comment;
	private MobileDiscussComment repliedComment;

	public MobileDiscussCommentEntry(MobileDiscussComment comment, MobileDiscussComment repliedComment) {
		this.comment = comment;
		this.repliedComment = repliedComment;
	}

	public MobileDiscussComment getComment() {
		return comment;
	}

	public MobileDiscussComment getRepliedComment() {
		return repliedComment;
	}

	@Override
	public String toString() {
		return "MobileDiscussCommentEntry [comment=" + comment + ", repliedComment=" + repliedComment + "]";
	}
}
