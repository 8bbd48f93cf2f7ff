/*
 * Completes the OAuth flow of its base activity by sending the gathered parameters to an
 * AuthorizeTask.
 */
package com.qualeto.android.controller.activity;

import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class WeiboOAuthActivity extends WebViewOAuthActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.title_weibo_connect));
	}

	@Override
	protected void startAuthorize(Map<String, Object> mAccessParams) {
		// The token secret picks the provider: null means SINA, anything else QQ. The same test
		// picks the result code below.
		final MobileSocialConnectApp socialConnectApp = tokenSecret == null ? MobileSocialConnectApp.SINA
				: MobileSocialConnectApp.QQ;
		new AuthorizeTask(WeiboOAuthActivity.this, socialConnectApp) {
			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				String errorMsg = jacksonMapper.fromJson(result, String.class,
						"error");
				// A null error string counts as success: the activity sets a provider-specific
				// result code and closes. Otherwise the message is shown as a long toast and the
				// page stays open.
				if (errorMsg == null) {
					setResult(tokenSecret == null ? R.id.result_code_sina_oauth
							: R.id.result_code_qq_oauth);
					finish();
				} else {
					ToastUtil.show(context, errorMsg, Toast.LENGTH_LONG);
				}
			}
		}.execute(mAccessParams);
	}
}
