/*
 * Logs in with an email and password and stores the session. execute keeps both values, and call()
 * posts them to user/login. onSuccess checks the reply's user field. Without it, the server's
 * error text is shown, or the generic login-failed string when the reply has none. With it, the
 * user, the typed email, the reply's cookie and the device id are saved, and afterLogin runs.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoginTask extends ProgressAsyncTask<JsonNode> {

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private ActivityService activityService;
	private boolean remainInCurrentActivity;
	private String email;
	private String password;

	public LoginTask(Context context, boolean remainInCurrentActivity) {
		super(context);
		this.remainInCurrentActivity = remainInCurrentActivity;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("password", password);
		return httpHelper.post("user/login", params);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		MobileUser user = jacksonMapper.fromJson(result, MobileUser.class, "user");
		if (user == null) {
			String error = jacksonMapper.fromJson(result, String.class, "error");
			ToastUtil.show(context, error == null ? context.getString(R.string.toast_login_failed) : error,
					Toast.LENGTH_SHORT);
		} else {
			String cookie = jacksonMapper.fromJson(result, String.class, "cookie");
			// Unlike the SSO login, the stored email is the one the user typed, not one read from
			// the reply.
			userService.updateUserInfo(new UserService.LoginUserInfo(user, email, cookie, userService.getDeviceId()));
			afterLogin();
		}
	}

	/**
	 * Runs only after the login info is saved. It passes the constructor's remainInCurrentActivity
	 * flag to the activity service, and subclasses may override it.
	 */
	protected void afterLogin() {
		activityService.processAfterLogin(context, remainInCurrentActivity);
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_login_failed, Toast.LENGTH_SHORT);
	}

	public void execute(String email, String password) {
		this.email = email;
		this.password = password;
		execute();
	}
}
