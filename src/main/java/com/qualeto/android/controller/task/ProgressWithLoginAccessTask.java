/*
 * Base for progress tasks that need a login. execute() runs the task only when the user service
 * reports a logged-in user, and otherwise opens the login screen instead.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.controller.activity.BaseLoginActivity;

public abstract class ProgressWithLoginAccessTask<T> extends ProgressAsyncTask<T> {

	protected ProgressWithLoginAccessTask(Context context) {
		super(context);
	}

	protected ProgressWithLoginAccessTask(Context context, int progressingTextRes) {
		super(context, progressingTextRes);
	}

	@Override
	public void execute() {
		if (userService.isLoggedIn()) {
			super.execute();
		} else {
			BaseLoginActivity.startFrom(context, true, null);
		}
	}
}
