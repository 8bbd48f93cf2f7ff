/*
 * Fetches an OAuth authorization URL for a social app and opens the OAuth screen with it. call()
 * asks the server for the URL. onSuccess copies the reply's authUrl and ts fields and the
 * remainInCurrentActivity flag into a Bundle, then starts the component for a result under the
 * OAuth request code. Login state is checked in both steps: a logged-in user gets the tool URL and
 * the oauth component, and anyone else gets the login URL and the connect component. Failures show
 * the login-failed toast.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoadAuthorizeUrlTask extends ProgressAsyncTask<JsonNode> {

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	private MobileSocialConnectApp app;
	private boolean remainInCurrentActivity;

	public LoadAuthorizeUrlTask(Context context, MobileSocialConnectApp app) {
		// The two-argument constructor defaults remainInCurrentActivity to true.
		this(context, app, true);
	}

	public LoadAuthorizeUrlTask(Context context, MobileSocialConnectApp app, boolean remainInCurrentActivity) {
		super(context);
		this.app = app;
		this.remainInCurrentActivity = remainInCurrentActivity;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app", app.name());
		// a logged-in user binds the account, anyone else logs in with it
		return httpHelper.get(userService.isLoggedIn() ? "tool/oauth/url" : "user/login/oauth/url", params);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("authUrl", jacksonMapper.fromJson(result, String.class, "authUrl"));
		bundle.putString("ts", jacksonMapper.fromJson(result, String.class, "ts"));
		bundle.putBoolean("remainInCurrentActivity", remainInCurrentActivity);
		// The context is cast to Activity, so this task must be created with an Activity. Any
		// other Context throws ClassCastException here.
		Utils.startActivityForResult((Activity) context, userService.isLoggedIn() ? R.string.uri_weibo_oauth_component
				: R.string.uri_weibo_connect_component, bundle, (short) R.id.request_code_weibo_oauth_activity);
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
	}
}
