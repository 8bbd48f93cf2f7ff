/*
 * Reports article views to the server in the background. execute stores the item ids and starts
 * the task, call posts one record request per id with action VIEWED, and failures are only logged,
 * a network failure as a warning.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

public class RecordArticleViewTask extends SafeAsyncTask<Void> {

	private final Logger logger = new Logger(RecordArticleViewTask.class);
	private Context context;
	private HttpHelper httpHelper;
	private List<String> itemIds;

	public RecordArticleViewTask(Context context, HttpHelper httpHelper) {
		this.context = context;
		this.httpHelper = httpHelper;
	}

	@Override
	public Void call() throws Exception {
		// Requests run one after another; if a post throws, the loop ends and later ids in the
		// list are not sent.
		for (String itemId : itemIds) {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", itemId);
			httpParams.put("action", "VIEWED");
			httpHelper.postNoResponse("record", httpParams);
		}
		return null;
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.NetworkErrorException) {
			logger.w(context.getString(R.string.network_unavailable));
		} else {
			logger.e(e);
		}
	}

	public void execute(String itemId) {
		// Wraps a single id as a one-element list.
		execute(Arrays.asList(itemId));
	}

	public void execute(List<String> itemIds) {
		this.itemIds = itemIds;
		execute();
	}
}
