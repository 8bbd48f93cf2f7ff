/*
 * Loads a user's profile details by screen name and reports them through a LoadCallback. Unless
 * forced, call returns the in-memory copy for a matching screen name or, for the login user, the
 * stored file. Otherwise it requests "user/popup/profile", builds a UserDetailInfo from several
 * response keys, and writes the login user's result to file. If that request fails for the login
 * user and a file copy exists, the copy is returned and the error is held for onSuccess to report,
 * so the callback still gets data. onFinally clears the context and that error, so each run needs
 * a new execute call that supplies them again.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.HttpHelper.AuthenticationException;
import com.qualeto.android.model.helper.HttpHelper.NetworkErrorException;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class LoadUserDetailInfoTask extends SafeAsyncTask<UserDetailInfo> {

	private static final Logger logger = new Logger(
			LoadUserDetailInfoTask.class);

	/**
	 * Subclasses must implement onSuccess; onException and onFinally default to doing nothing.
	 */
	public static abstract class LoadCallback{
		protected abstract void onSuccess(Context context, UserDetailInfo t);

		protected void onException(Context context, Exception e) {
		}
		protected void onFinally() {
		}
	}

	private static final String LOGIN_USER_DETAIL_INFO_FILENAME = "login_user_detail_info";
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private JacksonMapper jacksonMapper;
	private Context context;
	private String screenName;
	private boolean forceUpdate;
	private LoadCallback callback;
	/**
	 * Only the login user's info ever lands here, since every assignment is made under
	 * isLoginUser; clearCache empties it.
	 */
	private UserDetailInfo cachedUserDetailInfo;
	private ProgressingDialog progressDialog;
	private boolean showProgressing;
	private UserService userService;
	/**
	 * Set only when the request failed but a stored copy was returned instead; reported in
	 * onSuccess and cleared in onFinally.
	 */
	private Exception exception;

	public LoadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper,
			JacksonMapper jacksonMapper, UserService userService) {
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.userService = userService;
	}

	@Override
	protected void onPreExecute() throws Exception {
		if (showProgressing) {
			progressDialog = new ProgressingDialog(context, R.string.toast_loading_user_detail_info);
			progressDialog.show();
		}
	}

	@Override
	public UserDetailInfo call() throws Exception {
		if (!forceUpdate) {
			// A memory copy is reused only if its screen name equals the requested one.
			if (cachedUserDetailInfo != null
					&& screenName.equals(cachedUserDetailInfo.getUser().getScreenName())) {
				return cachedUserDetailInfo;
			} else if (isLoginUser()) {
				UserDetailInfo userDetailInfo = readLoginUserDetailInfo();
				if (userDetailInfo != null) {
					cachedUserDetailInfo = userDetailInfo;
					return cachedUserDetailInfo;
				}
			}
		}
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("n", screenName);
			JsonNode root = httpHelper.get("user/popup/profile", params);
			MobileUserDetail userDetail = jacksonMapper.fromJson(root,
					MobileUserDetail.class, "userDetail");
			MobileUser user = jacksonMapper.fromJson(root, MobileUser.class,
					"pageUser");
			Boolean isFollowing = jacksonMapper.fromJson(root, Boolean.class,
					"isFollowing");
			Boolean isFollowed = jacksonMapper.fromJson(root, Boolean.class,
					"isFollowed");
			List<MobileUserGroup> groups = jacksonMapper.fromJson(root,
					new TypeReference<List<MobileUserGroup>>() {}, "groups");
			List<MobilePrompt> userPrompts;
			// A user with no app user names gets every MobilePrompt value; otherwise the list
			// comes from "userPrompts".
			if (userDetail.getAppUserNames().isEmpty()) {
				userPrompts = Arrays.asList(MobilePrompt.values());
			} else {
				userPrompts = jacksonMapper
						.fromJson(root,
								new TypeReference<List<MobilePrompt>>() {},
								"userPrompts");
			}

			UserDetailInfo userDetailInfo = new UserDetailInfo(user, userDetail,
					isFollowing, isFollowed, groups, userPrompts);
			if (isLoginUser()) {
				fileHelper.write(userDetailInfo,
						LOGIN_USER_DETAIL_INFO_FILENAME);
				cachedUserDetailInfo = userDetailInfo;
			}
			return userDetailInfo;
		} catch (Exception e) {
			// Remember the error and fall back to the stored info of the login user.
			exception = e;
			if (isLoginUser()) {
				UserDetailInfo userDetailInfo = readLoginUserDetailInfo();
				if (userDetailInfo != null) {
					cachedUserDetailInfo = userDetailInfo;
					return userDetailInfo;
				}
			}
			// Any other user, or a login user with no usable file copy, gets the original error,
			// which onException then handles.
			throw e;
		}
	}

	private UserDetailInfo readLoginUserDetailInfo()
			throws JacksonException {
		UserDetailInfo userDetailInfo = fileHelper.read(
				LOGIN_USER_DETAIL_INFO_FILENAME, UserDetailInfo.class);
		// A stored copy without a user is treated as missing.
		if (userDetailInfo.getUser() == null) {
			userDetailInfo = null;
		}
		return userDetailInfo;
	}

	private boolean isLoginUser() {
		return screenName.equals(userService.getLoginUserInfo().getUser()
				.getScreenName());
	}

	@Override
	protected void onSuccess(UserDetailInfo userDetailInfo) throws Exception {
		// The callback is skipped if the context was already cleared or no info came back.
		if (callback != null && userDetailInfo != null && context != null) {
			callback.onSuccess(context, userDetailInfo);
		}
		if(exception != null){
			showAndLogException(exception);
		}
	}

	@Override
	protected void onInterrupted(Exception e) {
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		showAndLogException(e);
		if(callback != null){
			callback.onException(context, e);
		}
	}

	private void showAndLogException(Exception e) {
		// A network error only shows a toast, and an authentication error marks the user info
		// invalid and starts a new login. Any other error is logged, toasted, and then closes the
		// screen one second later, which requires context to be an Activity.
		if (e instanceof NetworkErrorException) {
			ToastUtil.show(context, R.string.network_unavailable,
					Toast.LENGTH_SHORT);
		} else if (e instanceof AuthenticationException) {
			userService.markUserInfoInvalid();
			Utils.reLogin(context);
		} else {
			logger.e(e);
			ToastUtil.show(context, R.string.toast_user_is_invalid, Toast.LENGTH_SHORT);
			// Close the activity shortly after the toast is shown.
			new QualetoAsyncTask<Void>(context) {
				@Override
				public Void call() throws Exception {
					Thread.sleep(1000);
					return null;
				}

				@Override
				protected void onSuccess(Void t)
						throws Exception {
					((Activity) context).finish();
				}
			}.execute();
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(callback != null) callback.onFinally();
		// Drops the context reference after every run; each execute overload supplies it again.
		context = null;
		exception = null;
	}

	public void execute(Context context, String screenName, boolean forceUpdate, LoadCallback callback,
			boolean showProgressing) {
		try {
			// Cancels a load still in flight before the fields are reassigned; an
			// UnsupportedOperationException from cancel is swallowed.
			cancel(true);
		} catch (UnsupportedOperationException ignored) {}
		this.context = context;
		this.screenName = screenName;
		this.forceUpdate = forceUpdate;
		this.callback = callback;
		this.showProgressing = showProgressing;
		execute();
	}
	
	/**
	 * Loads the login user's own details.
	 */
	public void execute(Context context, boolean forceUpdate, LoadCallback callback, boolean showProgressing){
		execute(context, userService.getLoginUserInfo().getUser().getScreenName(), forceUpdate, callback, showProgressing);
	}

	public void execute(Context context, boolean forceUpdate, LoadCallback callback) {
		// The progress dialog appears only with a callback and when the load is forced or no
		// memory copy exists; an unforced load with cached info shows no dialog.
		execute(context, forceUpdate, callback,
				callback != null && (forceUpdate || (!forceUpdate && cachedUserDetailInfo == null)));
	}

	public void clearCache() {
		cachedUserDetailInfo = null;
	}
}
