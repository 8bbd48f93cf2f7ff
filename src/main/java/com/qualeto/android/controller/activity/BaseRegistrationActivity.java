package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseRegistrationActivity extends TrackedRoboActivity {
	private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";
	private static final String EXTRA_NEXT = "next";

	@Inject
	private ActivityService activityService;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	private EditText emailField;
	private EditText passwordField;

	private boolean remainInCurrentActivity;
	private Intent next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getExtras(savedInstanceState);
		remainInCurrentActivity = extras.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);
		next = extras.getParcelable(EXTRA_NEXT);
		setContentView(R.layout.activity_registration);
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		initTopBar();
		activityService.add(this, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
		outState.putParcelable(EXTRA_NEXT, next);
		super.onSaveInstanceState(outState);
	}

	protected abstract void initTopBar();

	public void clickOnRegisterBtn(View view) {
		final String email = emailField.getText().toString();
		final String password = passwordField.getText().toString();
		ValidatorHelper validatorHelper = new ValidatorHelper();
		validatorHelper.validate(ValidatorHelper.EMAIL_VALIDATOR, email).validate(
				ValidatorHelper.PASSWORD_VALIDATOR, password);
		if (validatorHelper.hasError()) {
			ToastUtil.show(this, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
			return;
		}

		new ProgressAsyncTask<JsonNode>(this) {
			@Override
			public JsonNode call() throws Exception {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("email", email);
				params.put("password", password);
				return httpHelper.post("user/register", params);
			}

			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				String error = jacksonMapper.fromJson(result, String.class, "error");
				if (error == null) {
					new LoginTask(BaseRegistrationActivity.this, remainInCurrentActivity) {
						@Override
						protected void afterLogin() {
							super.afterLogin();
							if (next != null) {
								startActivity(next);
							}
						}
					}.execute(email, password);
				} else {
					ToastUtil.show(context, error, Toast.LENGTH_SHORT);
				}
			}

			@Override
			protected void processOwnException(Exception e) throws RuntimeException {
				ToastUtil.show(context, R.string.toast_register_failed, Toast.LENGTH_SHORT);
			}
		}.execute();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
	}

	public static void startFrom(Activity activity, boolean remainInCurrentActivity, Intent next) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
		bundle.putParcelable(EXTRA_NEXT, next);
		Utils.startActivity(activity, R.string.uri_registration_component, bundle);
	}
}
