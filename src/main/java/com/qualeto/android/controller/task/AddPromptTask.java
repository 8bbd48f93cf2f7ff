/*
 * Posts a user prompt to the server and, once the post succeeds, starts the injected user-detail
 * task to reload the user's details. Callers pass the prompt to execute(MobilePrompt), which
 * stores it before starting so that call() can send it.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

public class AddPromptTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	private MobilePrompt prompt;

	public AddPromptTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("prompt", prompt);
		httpHelper.post("user/prompt/add", params);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		loadUserDetailInfoTask.execute(context, true, null);
	}

	public void execute(MobilePrompt prompt) {
		this.prompt = prompt;
		execute();
	}
}
