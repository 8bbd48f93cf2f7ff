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

import org.apache.commons.lang.StringUtils;

public abstract class BaseProfileSettingActivity extends TrackedRoboActivity {

	@Inject
	private UserService userService;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	private EditText description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);
		description = (EditText) findViewById(R.id.description);
		description.setText(StringUtils.defaultString(userService.getLoginUserInfo().getUser().getDescription()));
		initTopbar();
	}

	protected abstract void initTopbar();

	protected void saveProfile() {
		new SaveProfileTask(this, description.getText().toString()).execute();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
	}

	private class SaveProfileTask extends ProgressAsyncTask<Boolean> {
		private String text;

		protected SaveProfileTask(Context context, String text) {
			super(context);
			this.text = text;
		}

		@Override
		public Boolean call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("description", text);
			return jacksonMapper.fromJson(httpHelper.post("setting/profile", params), Boolean.class, "success");
		}

		@Override
		protected void onSuccess(Boolean success) throws Exception {
			if (Boolean.TRUE == success) {
				MobileUser user = userService.getLoginUserInfo().getUser();
				user.setDescription(text);
				userService.updateUser(user);
				setResult(RESULT_OK);
				finish();
			} else {
				ToastUtil.show(context, R.string.toast_save_error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			ToastUtil.show(context, R.string.toast_save_error, Toast.LENGTH_SHORT);
		}
	}
}
