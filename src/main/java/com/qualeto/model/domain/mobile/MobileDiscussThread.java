/*
 * Holds one discussion thread: its group, author, title, body, optional image, comment count and
 * two timestamps. It cannot be changed once built, since it has only getters.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileDiscussThread {

	private String id;
	private MobileDiscussGroup group;
	private MobileUser user;
	private String title;
	private String content;
	private MobileImage image;
	private int numComments;

	private Date creationTime;
	private Date lastCommentTime;

	/**
	 * Leaves every field at its default value and is reachable only from inside this package.
	 */
	MobileDiscussThread() {}

	/**
	 * Callers must follow this parameter order: numComments comes before image, which is the
	 * reverse of the field order.
	 */
	public MobileDiscussThread(String id, MobileDiscussGroup group,
			MobileUser user, String title, String content, int numComments, MobileImage image,
			Date creationTime, Date lastCommentTime) {
		this.id = id;
		this.group = group;
		this.user = user;
		this.title = title;
		this.content = content;
		this.image = image;
		this.numComments = numComments;
		this.creationTime = creationTime;
		this.lastCommentTime = lastCommentTime;
	}

	public String getId() {
		return id;
	}

	public MobileDiscussGroup getGroup() {
		return group;
	}

	public MobileUser getUser() {
		return user;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public MobileImage getImage() {
		return image;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public Date getLastCommentTime() {
		return lastCommentTime;
	}

	/**
	 * The count is stored as an int and widened to long here.
	 */
	public long getNumComments() {
		return numComments;
	}

	@Override
	public String toString() {
		return "MobileDiscussThread [id=" + id + ", group=" + group + ", user=" + user + ", title=" + title
				+ ", content=" + content + ", image=" + image + ", numComments=" + numComments + ", creationTime="
				+ creationTime + ", lastCommentTime=" + lastCommentTime + "]";
	}
}
