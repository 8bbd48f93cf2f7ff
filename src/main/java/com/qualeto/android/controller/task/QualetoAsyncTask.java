/*
 * Base for background tasks that share one failure policy: an authentication failure has
 * userService mark the user info invalid and then calls Utils.reLogin, a network failure is logged
 * as a warning or shown as a long toast, and any other exception is logged and passed to
 * processOwnException, which does nothing unless a subclass overrides it.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;

import roboguice.util.RoboAsyncTask;

public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {

	protected final Logger logger = new Logger(getClass());
	@Inject
	protected UserService userService;
	/**
	 * False by default, so network failures show a toast unless setBackgroundWork(true) is called
	 * before the task reports its failure.
	 */
	private boolean backgroundWork;

	protected QualetoAsyncTask(Context context) {
		super(context);
	}

	protected QualetoAsyncTask(Context context, Handler handler) {
		super(context, handler);
	}

	protected void processOwnException(Exception e) throws RuntimeException {
		// do nothing
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.AuthenticationException) {
			userService.markUserInfoInvalid();
			Utils.reLogin(context);
		} else if (e instanceof HttpHelper.NetworkErrorException) {
			if (backgroundWork) {
				logger.w(context.getString(R.string.network_unavailable));
			} else {
				ToastUtil.show(context, R.string.network_unavailable,
						Toast.LENGTH_LONG);
			}
		} else {
			logger.e(e);
			processOwnException(e);
		}
	}

	protected void setBackgroundWork(boolean backgroundWork) {
		this.backgroundWork = backgroundWork;
	}
}
