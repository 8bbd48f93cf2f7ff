/*
 * Posts single-sign-on parameters to a server path that the caller chooses at construction and
 * returns the JSON reply. The parameters come through execute(Map), which stores them before
 * starting. Failures handled here show the login-failed toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class BindBySSOTask extends ProgressAsyncTask<JsonNode> {

	@Inject
	private HttpHelper httpHelper;
	private String path;
	private Map<String, Object> ssoParams;

	public BindBySSOTask(Context context, String path) {
		super(context);
		this.path = path;
	}

	@Override
	public JsonNode call() throws Exception {
		return httpHelper.post(path, ssoParams);
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
	}

	public void execute(Map<String, Object> ssoParams) {
		this.ssoParams = ssoParams;
		execute();
	}
}
