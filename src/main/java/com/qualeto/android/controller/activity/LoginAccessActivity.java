/*
 * Gates a screen behind login. onCreate passes control to onAccessibleCreate only when the user
 * service reports a login. Otherwise it calls BaseLoginActivity.startWithNext and finishes this
 * activity.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.model.service.UserService;

public abstract class LoginAccessActivity extends TrackedRoboActivity {
	@Inject
	protected UserService userService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (userService.isLoggedIn()) {
			onAccessibleCreate(savedInstanceState);
		} else {
			BaseLoginActivity.startWithNext(this);
			finish();
		}
	}

	protected abstract void onAccessibleCreate(Bundle savedInstanceState);
}
