/*
 * Holds one discussion group's summary: its member, thread and comment counts, the thread with the
 * latest reply, and whether the viewer has joined. It cannot be changed once built, since it has
 * only getters.
 */
package com.qualeto.model.domain.mobile;

public class MobileDiscussGroupInfo {
	private MobileDiscussGroup discussGroup;
	/**
	 * Counts are long values copied as given, with no range checks.
	 */
	private long numMembers;
	private long numThreads;
	private long numComments;

	private MobileDiscussThread lastRepliedThread;
	private boolean joined;

	/**
	 * Leaves every field at its default value (null, 0 or false) and is reachable only from inside
	 * this package.
	 */
	MobileDiscussGroupInfo() {}

	public MobileDiscussGroupInfo(MobileDiscussGroup discussGroup, long numMembers, long numThreads, long numComments,
			MobileDiscussThread lastRepliedThread, boolean joined) {
		this.discussGroup = discussGroup;
		this.numMembers = numMembers;
		this.numThreads = numThreads;
		this.numComments = numComments;
		this.lastRepliedThread = lastRepliedThread;
		this.joined = joined;
	}

	public MobileDiscussGroup getDiscussGroup() {
		return discussGroup;
	}

	public long getNumMembers() {
		return numMembers;
	}

	public long getNumThreads() {
		return numThreads;
	}

	public long getNumComments() {
		return numComments;
	}

	public MobileDiscussThread getLastRepliedThread() {
		return lastRepliedThread;
	}

	public boolean isJoined() {
		return joined;
	}

	@Override
	public String toString() {
		return "MobileDiscussGroupInfo [discussGroup=" + discussGroup + ", numMembers=" + numMembers + ", numThreads="
				+ numThreads + ", numComments=" + numComments + ", lastRepliedThread=" + lastRepliedThread
				+ ", joined=" + joined + "]";
	}
}
