/*
 * Counts for a user's liked items, followings and fans, plus per-app maps of linked account names
 * and URLs. All values come from the constructor.
 */
package com.qualeto.model.domain.mobile;

import java.util.Map;

public class MobileUserDetail {
	/**
	 * Maps are stored as given. An app with no linked account has no key, so looking it up returns
	 * null.
	 */
	private Map<MobileSocialConnectApp, String> appUserNames;
	private Map<MobileSocialConnectApp, String> appUserUrls;
	/**
	 * Counts are stored as given, with no range checks.
	 */
	private long numLikedItems;
	private long numFollowings;
	private long numFans;

	MobileUserDetail() {}

	public MobileUserDetail(Map<MobileSocialConnectApp, String> appUserNames,
			Map<MobileSocialConnectApp, String> appUserUrls, long numLikedItems, long numFollowings, long numFans) {
		this.appUserNames = appUserNames;
		this.appUserUrls = appUserUrls;
		this.numLikedItems = numLikedItems;
		this.numFollowings = numFollowings;
		this.numFans = numFans;
	}

	public Map<MobileSocialConnectApp, String> getAppUserNames() {
		return appUserNames;
	}

	public Map<MobileSocialConnectApp, String> getAppUserUrls() {
		return appUserUrls;
	}

	public long getNumLikedItems() {
		return numLikedItems;
	}

	public long getNumFollowings() {
		return numFollowings;
	}

	public long getNumFans() {
		return numFans;
	}

	@Override
	public String toString() {
		return "MobileUserDetail [appUserNames=" + appUserNames + ", appUserUrls=" + appUserUrls + ", numLikedItems="
				+ numLikedItems + ", numFollowings=" + numFollowings + ", numFans=" + numFans + "]";
	}
}
