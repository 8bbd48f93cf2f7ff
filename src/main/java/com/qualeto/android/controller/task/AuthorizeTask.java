/*
 * Sends OAuth access parameters for a social app to the server and returns the JSON reply. The
 * endpoint depends on login state: a logged-in user goes to tool/oauth and anyone else to
 * user/login/oauth, both with the app's enum name as the app query parameter. execute(Map) stores
 * the parameters before starting, and any failure handled here shows the login-failed toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class AuthorizeTask extends ProgressAsyncTask<JsonNode> {

	@Inject
	protected HttpHelper httpHelper;
	private MobileSocialConnectApp app;
	private Map<String, Object> accessParams;

	public AuthorizeTask(Context context, MobileSocialConnectApp app) {
		super(context);
		this.app = app;
	}

	@Override
	public JsonNode call() throws Exception {
		return httpHelper.post((userService.isLoggedIn() ? "tool/oauth" : "user/login/oauth") + "?app=" + app.name(),
				accessParams);
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
	}

	public void execute(Map<String, Object> accessParams) {
		this.accessParams = accessParams;
		execute();
	}
}
