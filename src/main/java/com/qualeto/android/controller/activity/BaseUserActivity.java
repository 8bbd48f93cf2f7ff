/*
 * A user profile page built on the user updates list. It inflates activity_user, adds a
 * subclass-made header, and loads the page user's detail info into that header. On the login
 * user's own page, the button opens account settings and the header shows a follow-notification
 * badge. On another user's page, the button toggles following through "user/follow/add" or
 * "user/follow/delete", and subclasses may add views. Detail info is force-reloaded after a page
 * refresh, a returned account settings change and each follow toggle.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.BaseUserListViewHeader;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseUserActivity extends BaseUserUpdatesActivity {

	private BaseUserListViewHeader listViewHeader;
	/**
	 * Stays null until the first detail load succeeds; startUserRelationActivity checks this
	 * before using it.
	 */
	protected UserDetailInfo pageUserDetailInfo;
	protected BaseCommentHandler commentHandler;

	@Inject
	private LoadUserDetailInfoTask loadPageUserDetailInfoTask;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected DisplayMetrics displayMetrics;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user);
		// Another user's page forces the update; the login user's own page passes false.
		loadPageUserDetailInfo(!isLoginUser());
	}

	private void loadPageUserDetailInfo(boolean forceUpdate) {
		loadPageUserDetailInfoTask.execute(this, screenName, forceUpdate,
				new LoadUserDetailInfoTask.LoadCallback() {
					@Override
					protected void onSuccess(Context context,
							UserDetailInfo userDetailInfo) {
						pageUserDetailInfo = userDetailInfo;
						if (isLoginUser()) {
							listViewHeader.displayUserInfo(context,
									imageLoader, userDetailInfo, true);
						} else {
							listViewHeader.displayUserInfo(context,
									imageLoader, userDetailInfo, false);
							// Only other users' pages reach this hook, which is empty unless a
							// subclass overrides it.
							initNotOwnPageViews(userDetailInfo);
						}
					}
				}, false);
	}

	protected void initNotOwnPageViews(UserDetailInfo userDetailInfo) {
	}

	protected abstract BaseUserListViewHeader createHeaderView();

	@Override
	public void updateSkins(SkinMode skinMode) {
		// The header is skinned before the superclass updates the rest of the page.
		listViewHeader.updateSkins(skinMode);
		super.updateSkins(skinMode);
	}

	@Override
	protected void onResume() {
		if (isLoginUser()) {
			updateNewFollowNotificationCount();
		}
		super.onResume();
	}

	protected void updateNewFollowNotificationCount() {
		int newFollowNotificationCount = ((AbstractMainApplication) getApplication())
				.getUnreadNotificationCount().getNumFollowNotification();
		if (newFollowNotificationCount != 0) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listViewHeader
					.getFollowNotificationCountView().getLayoutParams();
			// The margin only changes for a nonzero count: 5/16 of the screen width. For example,
			// a 1080 px width gives 5400 / 16, which truncates to 337.
			layoutParams.rightMargin = 5 * displayMetrics.widthPixels / 16;
		}

		// Called for zero as well, so the count view is updated either way.
		Utils.setViewNum(listViewHeader.getFollowNotificationCountView(),
				newFollowNotificationCount);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from account settings is handled. The screen name is re-read from the
		// login user before a forced reload, so a changed name is used.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == R.id.request_code_account_setting_activity) {
				screenName = userService.getLoginUserInfo().getUser().getScreenName();
				loadPageUserDetailInfo(true);
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The subclass header sits above the updates list and is what loadPageUserDetailInfo
		// fills.
		listViewHeader = createHeaderView();
		updateListView.addHeaderView(listViewHeader);
	}

	@Override
	protected void refreshPage() {
		// Detail info is reloaded in addition to the updates refresh done by the superclass.
		loadPageUserDetailInfo(true);
		super.refreshPage();
	}

	public void clickOnButton(View view) {
		if (isLoginUser()) {
			Utils.startActivityForResult(BaseUserActivity.this,
					R.string.uri_account_setting_component, null,
					R.id.request_code_account_setting_activity);
		} else {
			new QualetoAsyncTask<Void>(this) {
				@Override
				public Void call() throws Exception {
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("u", pageUserDetailInfo.getUser().getName());
					// The current following flag picks the endpoint, so each click toggles it.
					if (pageUserDetailInfo.getFollowing()) {
						httpHelper.post("user/follow/delete", parameters);
					} else {
						httpHelper.post("user/follow/add", parameters);
					}
					return null;
				}

				@Override
				protected void onSuccess(Void t) throws Exception {
					// Flipped locally so the button changes at once, then a forced reload replaces
					// the whole info.
					pageUserDetailInfo.setFollowing(!pageUserDetailInfo
							.getFollowing());
					listViewHeader.updateRelationButton(pageUserDetailInfo
							.getFollowing());
					loadPageUserDetailInfo(true);
				}
			}.execute();
		}
	}

	public void clickOnNumLike(View view) {
		BaseUserLikeItemsActivity.startFrom(BaseUserActivity.this, screenName);
	}

	public void clickOnNumFollowings(View view) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FOLLOWINGS);
	}

	public void clickOnNumFans(View view) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FANS);
		// Opening fans on one's own page counts as reading follow notifications, so the stored
		// count is zeroed and the subclass refreshes its display.
		if (isLoginUser()) {
			((AbstractMainApplication) getApplication())
					.getUnreadNotificationCount().setNumFollowNotification(0);
			updateNotificationCount();
		}
	}

	private void startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType userPageRelationType) {
		// Does nothing until the page user's detail info has loaded, because the name comes from
		// it.
		if (pageUserDetailInfo != null) {
			String userName = pageUserDetailInfo.getUser().getName();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("type", userPageRelationType);
			Utils.startActivity(BaseUserActivity.this,
					R.string.uri_user_relation_component, bundle);
		}
	}

	protected abstract void updateNotificationCount();

	public static void startFrom(Context context, String screenName) {
		startFrom(context, screenName, UserUpdateType.UPDATE);
	}

	public static Bundle createBundle(String screenName) {
		return createBundle(screenName, UserUpdateType.UPDATE);
	}

	/**
	 * Empty because this page already shows the user.
	 */
	@Override
	public void clickOnUser(View view) {
	}

	public void clickGoToWeibo(View view) {
		// The URL-like value comes from the user_info_tag tag and the second argument from the
		// view's default tag.
		BaseWebViewActivity.startFrom(this,
				(String) view.getTag(R.id.user_info_tag), (String) view.getTag());
	}

	protected abstract BaseCommentHandler getCommentHandler();
	
	public void clickOnComment(View view) {
		// The handler is created on first use and then reused.
		if (commentHandler == null) {
			commentHandler = getCommentHandler();
		}
		commentHandler.clickOnComment(view, imageLoader.skinMode());
	}

}
