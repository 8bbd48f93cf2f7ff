/*
 * Logs in through single sign-on with the SINA app and stores the resulting session. The
 * parameters passed to execute(Map) are posted, and the reply's user field decides the outcome.
 * When it is absent, a failure toast is shown and nothing is stored. When it is present, the user,
 * the email, the cookie and the device id are saved through the user service, and the subclass's
 * afterLogin runs.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class LoginBySSOTask extends ProgressAsyncTask<JsonNode> {

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	private Map<String, Object> ssoParams;

	protected LoginBySSOTask(Context context) {
		super(context);
	}

	@Override
	public JsonNode call() throws Exception {
		return httpHelper.post("user/login/sso?app=SINA", ssoParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		MobileUser user = jacksonMapper.fromJson(result, MobileUser.class, "user");
		if (user == null) {
			ToastUtil.show(context, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
		} else {
			String cookie = jacksonMapper.fromJson(result, String.class, "cookie");
			String email = jacksonMapper.fromJson(result, String.class, "email");
			// The email here comes from the server reply, not from the caller. afterLogin runs
			// only after updateUserInfo, so a subclass sees the new login already stored.
			userService.updateUserInfo(new UserService.LoginUserInfo(user, email, cookie, userService.getDeviceId()));
			afterLogin();
		}
	}

	protected abstract void afterLogin();

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
	}

	public void execute(Map<String, Object> ssoParams) {
		this.ssoParams = ssoParams;
		execute();
	}
}
