/*
 * Update loader for one update type chosen from a TopBarPopupItem; it requests "update/v2/get"
 * with the item's value as "gn" and stores results in a file named after the item. A type item
 * must be set, by execute(item, mode) or the setter, before any load; execute(LoadMode) does
 * nothing until then.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

public class LoadUpdatesTask extends AbstractLoadUpdatesTask {
	private TopBarPopupItem currentUpdateTypeItem;

	public LoadUpdatesTask(Context context, XListView updateInfoListView) {
		super(context, "update/v2/get", updateInfoListView, true, true);
	}
	
	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
		// "m" is the inherited action time for the current load mode.
		addParam("m", getActionTimeInMs(loadMode));
		addParam("gn", currentUpdateTypeItem.getValue());
	}

	@Override
	public String getFilename() {
		return Utils.filePath("updatesV2/", currentUpdateTypeItem.getName());
	}
	
	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		super.onSuccess(result);
		// The adapter receives the updated data before being re-attached, so a reload shows the
		// new entries from the top.
		updateEntriesAdapter.setUpdatesData(updatesData);
		if (loadMode != LoadMode.LOADMORE) {
			updateEntryListView.setAdapter(updateEntriesAdapter);
			updateEntryListView.setSelection(0);
		}
	}
	
	public void execute(TopBarPopupItem currentUpdateTypeItem,
			LoadMode loadMode) {
		this.currentUpdateTypeItem = currentUpdateTypeItem;
		this.loadMode = loadMode;
		execute();
	}
	
	@Override
	public void execute(LoadMode loadMode) {
		// Does nothing until an update type item has been set.
		if (currentUpdateTypeItem != null)
			execute(currentUpdateTypeItem, loadMode);
	}

	/**
	 * Only records the type item; no load starts until an execute call.
	 */
	public void setCurrentUpdateTypeItem(
			TopBarPopupItem currentUpdateTypeItem) {
		this.currentUpdateTypeItem = currentUpdateTypeItem;
	}
	
}
