/*
 * Writes each key's set of read item ids to a file in the background, keeping at most 250 ids per
 * key.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

public class SaveReadItemIdsTask extends SafeAsyncTask<Void> {

	private static final int MAX_CACHE_ARTICLE_READ_ITEM_NUM = 250;
	private Map<String, LinkedHashSet<String>> ids;
	private Context context;
	private FileHelper fileHelper;

	public SaveReadItemIdsTask(Context context,
			FileHelper fileHelper) {
		this.context = context;
		this.fileHelper = fileHelper;
	}

	@Override
	public Void call() throws Exception {
		Map<String, Collection<String>> dest = new HashMap<String, Collection<String>>();
		for (Map.Entry<String, LinkedHashSet<String>> entry : ids.entrySet()) {
			// The sets keep insertion order, so trimming keeps the 250 most recently inserted ids;
			// a set of 300 ids gives subList(50, 300).
			if (entry.getValue().size() > MAX_CACHE_ARTICLE_READ_ITEM_NUM) {
				ArrayList<String> list =  new ArrayList<String>(entry.getValue());
				dest.put(entry.getKey(), list.subList(entry.getValue().size() - MAX_CACHE_ARTICLE_READ_ITEM_NUM, list.size()));
			} else {
				dest.put(entry.getKey(), entry.getValue());
			}
		}
		fileHelper.safeWrite(dest, context.getResources().getString(R.string.path_article_read_ids_filename));
		return null;
	}

	public void execute(Map<String, LinkedHashSet<String>> ids) {
		// A null map starts no task.
		if (ids != null) {
			this.ids = ids;
			execute();
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// Drops the context reference once the task ends, whether it succeeded or failed, so call
		// must not run again on this instance.
		context = null;
	}
}
