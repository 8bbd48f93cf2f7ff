/*
 * Bundles a user with the detail record, both follow flags, groups and prompts. Only following has
 * a setter, so a follow change can be applied to a loaded instance; the other fields are fixed at
 * construction. The package-private no-argument constructor leaves every field null.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import java.util.List;

public class UserDetailInfo {

	private MobileUser user;
	private MobileUserDetail userDetail;
	/**
	 * Both flags are Boolean rather than boolean, so they can hold null, and callers that unbox
	 * them must check for null first.
	 */
	private Boolean following;
	private Boolean followed;
	private List<MobileUserGroup> groups;
	private List<MobilePrompt> prompts;

	UserDetailInfo() {
		super();
	}

	public UserDetailInfo(MobileUser user, MobileUserDetail userDetail, Boolean following, Boolean followed,
			List<MobileUserGroup> groups, List<MobilePrompt> prompts) {
		this.user = user;
		this.userDetail = userDetail;
		this.following = following;
		this.followed = followed;
		this.groups = groups;
		this.prompts = prompts;
	}

	public MobileUser getUser() {
		return user;
	}

	public MobileUserDetail getUserDetail() {
		return userDetail;
	}

	public Boolean getFollowing() {
		return following;
	}

	public void setFollowing(Boolean following) {
		this.following = following;
	}

	public Boolean getFollowed() {
		return followed;
	}

	public List<MobileUserGroup> getGroups() {
		return groups;
	}

	public List<MobilePrompt> getPrompts() {
		return prompts;
	}
}
