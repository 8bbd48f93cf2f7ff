package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseScreenNameSettingActivity extends TrackedRoboActivity {

	@Inject
	private UserService userService;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	private EditText screenName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_name_setting);
		screenName = (EditText) findViewById(R.id.screen_name);
		initTopbar();
	}

	protected abstract void initTopbar();

	protected void updateScreenName() {
		String name = screenName.getText().toString().trim();
		// a name starting with "_" is the one the server gave, which the user may still change
		if (name.length() == 0 || name.startsWith("_")) {
			ToastUtil.show(this, R.string.toast_screen_name_invalid, Toast.LENGTH_SHORT);
		} else {
			new UpdateScreenNameTask(this, name).execute();
		}
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
	}

	private class UpdateScreenNameTask extends ProgressAsyncTask<JsonNode> {
		private String name;

		protected UpdateScreenNameTask(Context context, String name) {
			super(context);
			this.name = name;
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("screenName", name);
			return httpHelper.post("setting/screenname", params);
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			String error = jacksonMapper.fromJson(result, String.class, "error");
			if (error == null) {
				MobileUser user = userService.getLoginUserInfo().getUser();
				user.setScreenName(name);
				userService.updateUser(user);
				setResult(RESULT_OK);
				finish();
			} else {
				ToastUtil.show(context, error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			ToastUtil.show(context, R.string.toast_save_error, Toast.LENGTH_SHORT);
		}
	}
}
