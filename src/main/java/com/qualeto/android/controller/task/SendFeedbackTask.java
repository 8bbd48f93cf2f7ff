/*
 * Sends feedback text to the server. For a user who is not logged in, it also attaches the first
 * device account name that looks like an email. Success shows a toast and closes the activity, and
 * other failures show a failure toast.
 */
package com.qualeto.android.controller.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Patterns;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SendFeedbackTask extends ProgressAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	private String description;

	public SendFeedbackTask(Activity activity) {
		super(activity);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// Only the first matching account is used; when none matches, no email parameter is sent.
		if (!userService.isLoggedIn()) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager accountManager = AccountManager.get(context);
			for (Account account : accountManager.getAccounts()) {
				if (emailPattern.matcher(account.name).matches()) {
					httpParams.put("email", account.name);
					break;
				}
			}
		}
		// The description is sent whether or not an email was found.
		httpParams.put("description", description);
		httpHelper.post("feedback", httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		ToastUtil.show(context, R.string.toast_feedback_success,
				Toast.LENGTH_SHORT);
		((Activity) context).finish();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		// Runs for failures that the inherited exception handling does not treat as authentication
		// or network errors.
		ToastUtil.show(context, R.string.toast_feedback_failed,
				Toast.LENGTH_SHORT);
	}

	public void execute(String description) {
		this.description = description;
		execute();
	}
}
