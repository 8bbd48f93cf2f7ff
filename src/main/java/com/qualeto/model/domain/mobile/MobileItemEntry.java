/*
 * Summary of one item for a list: the item, a website name, four long counters, whether the
 * logged-in user liked it, and a list of ids. All values come from the constructor or from
 * reflective filling through the empty constructor, and the getters return them unchanged.
 */
package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

public class MobileItemEntry {
	private MobileItem item;
	private String websiteName;
	/**
	 * The counters are long, so totals beyond the int range still fit.
	 */
	private long numUsersLikeIt;
	private long numUsersWithoutNameLikeIt;
	private long numUsersCommentIt;
	private long numWeiboCommentIt;
	private boolean likedByLoginUser;
	/**
	 * Starts as an empty list, so instances built through the empty constructor return an empty
	 * list here instead of null; the full constructor replaces it with its argument, which may be
	 * null.
	 */
	private List<String> obBigImageIds = new ArrayList<String>();

	MobileItemEntry() {}

	public MobileItemEntry(MobileItem item, String websiteName, long numUsersLikeIt, long numUsersWithoutNameLikeIt,
			long numUsersCommentIt, long numWeiboCommentIt, boolean likedByLoginUser, List<String> obBigImageIds) {
		this.item = item;
		this.websiteName = websiteName;
		this.numUsersLikeIt = numUsersLikeIt;
		this.numUsersWithoutNameLikeIt = numUsersWithoutNameLikeIt;
		this.numUsersCommentIt = numUsersCommentIt;
		this.numWeiboCommentIt = numWeiboCommentIt;
		this.likedByLoginUser = likedByLoginUser;
		this.obBigImageIds = obBigImageIds;
	}

	public MobileItem getItem() {
		return item;
	}

	public String getWebsiteName() {
		return websiteName;
	}

	public long getNumUsersLikeIt() {
		return numUsersLikeIt;
	}

	public long getNumUsersWithoutNameLikeIt() {
		return numUsersWithoutNameLikeIt;
	}

	public long getNumUsersCommentIt() {
		return numUsersCommentIt;
	}

	public long getNumWeiboCommentIt() {
		return numWeiboCommentIt;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}

	public List<String> getObBigImageIds() {
		return obBigImageIds;
	}

	@Override
	public String toString() {
		return "MobileItemEntry [item=" + item + ", websiteName=" + websiteName + ", numUsersLikeIt=" + numUsersLikeIt
				+ ", numUsersWithoutNameLikeIt=" + numUsersWithoutNameLikeIt + ", numUsersCommentIt="
				+ numUsersCommentIt + ", numWeiboCommentIt=" + numWeiboCommentIt + ", likedByLoginUser="
				+ likedByLoginUser + ", obBigImageIds=" + obBigImageIds + "]";
	}
}
