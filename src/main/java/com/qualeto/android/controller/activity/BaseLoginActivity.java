package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.AccountHelper;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.Utils;

public abstract class BaseLoginActivity extends TrackedRoboActivity {
	private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";
	private static final String EXTRA_NEXT = "next";

	@Inject
	private ActivityService activityService;

	protected AccountHelper accountHelper;

	private boolean remainInCurrentActivity;

	private Intent next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getExtras(savedInstanceState);
		if (extras != null) {
			remainInCurrentActivity = extras.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);
			next = extras.getParcelable(EXTRA_NEXT);
		}
		accountHelper = new AccountHelper(this, activityService, remainInCurrentActivity);
		if (next != null) {
			accountHelper.setLoginCallback(new AccountHelper.LoginCallback() {
				@Override
				public void afterLogin() {
					startActivity(next);
				}
			});
		}
		activityService.add(this, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
		outState.putParcelable(EXTRA_NEXT, next);
		super.onSaveInstanceState(outState);
	}

	public abstract void clickOnLoginBtn(View v);

	public void clickOnSinaLoginBtn(View v) {
		accountHelper.loginBySina(imageLoader.skinMode());
	}

	public void clickOnQQLoginBtn(View v) {
		accountHelper.loginByQQ(imageLoader.skinMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == (short) R.id.request_code_sina_sso) {
			accountHelper.onAuthorizeResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
	}

	public static void startFrom(Context context) {
		startFrom(context, false, null);
	}

	public static void startWithNext(Activity activity) {
		startFrom(activity, true, activity.getIntent());
	}

	public static void startFrom(Context context, boolean remainInCurrentActivity, Intent next) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
		bundle.putParcelable(EXTRA_NEXT, next);
		Utils.startActivity(context, R.string.uri_login_component, bundle);
	}
}
