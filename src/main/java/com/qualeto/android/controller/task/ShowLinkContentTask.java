/*
 * Asks the server to convert a link into an item id, then opens the article screen for that item.
 * When the server returns an empty string, it opens a web view on the link itself instead.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class ShowLinkContentTask extends ProgressAsyncTask<String> {

	@Inject
	private HttpHelper httpHelper;
	/**
	 * Set by execute before the task starts, and read by both call and onSuccess.
	 */
	private String url;

	public ShowLinkContentTask(Context context) {
		super(context);
	}

	@Override
	public String call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("url", url);
		return httpHelper.getAsString("url/convert", httpParams);
	}

	@Override
	protected void onSuccess(String itemId) throws Exception {
		// An empty response falls back to showing the raw url in a web view titled with the
		// source-link string.
		if (itemId.length() == 0) {
			BaseWebViewActivity.startFrom(context, url,
					context.getString(R.string.source_link));
		} else {
			// Only the id is known here, so the title is left null.
			ArticleInfo articleInfo = new ArticleInfo(itemId, null);
			Intent intent = BaseArticleActivity.createDefaultIntent(
					context, articleInfo);
			context.startActivity(intent);
		}
	}

	public void execute(String url) {
		this.url = url;
		execute();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT)
				.show();
	}
}
