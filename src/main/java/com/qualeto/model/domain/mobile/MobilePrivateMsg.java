/*
 * Private message between two users, with its content, read flag and creation time. The public
 * constructor sets every field, and no setters follow. JacksonMapper reads and writes the fields
 * directly, so getters play no part in JSON.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobilePrivateMsg {
	private String id;
	private MobileUser sender;
	private MobileUser receiver;
	private String content;
	private boolean read;
	private Date creationTime;

	/**
	 * Kept for JSON reading: JacksonMapper fills fields directly and never calls setters.
	 */
	MobilePrivateMsg() {}

	public MobilePrivateMsg(String id, MobileUser sender, MobileUser receiver, String content, boolean read,
			Date creationTime) {
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.content = content;
		this.read = read;
		this.creationTime = creationTime;
	}

	public String getId() {
		return id;
	}

	public MobileUser getSender() {
		return sender;
	}

	public MobileUser getReceiver() {
		return receiver;
	}

	public String getContent() {
		return content;
	}

	public boolean isRead() {
		return read;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "MobilePrivateMsg [id=" + id + ", sender=" + sender + ", receiver=" + receiver + ", content=" + content
				+ ", read=" + read + ", creationTime=" + creationTime + "]";
	}
}
