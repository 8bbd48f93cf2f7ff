/*
 * Site-wide update loader on AbstractLoadUpdatesTask that requests "update/v2/site" and stores
 * results under "updates/" plus the site id, read from the QUALETO_ID manifest meta-data. Before
 * each run it adds the "m" and "obSiteId" parameters, and after a non-load-more success it
 * re-attaches the adapter and scrolls to the top.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

public class LoadSiteUpdatesTask extends AbstractLoadUpdatesTask {
	private String obSiteId;
	public LoadSiteUpdatesTask(Context context,
			XListView updateInfoListView) {
		super(context, "update/v2/site", updateInfoListView, true, true);
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(
							context.getPackageName(),
					        PackageManager.GET_META_DATA);
			obSiteId = appInfo.metaData.getString("QUALETO_ID");
		} catch (NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
		// "m" is null for a reload and the loaded data's largest action time for a load-more, so
		// the server continues after what is already shown.
		addParam("m", getActionTimeInMs(loadMode));
		addParam("obSiteId", obSiteId);
	}
	
	@Override
	public String getFilename() {
		return Utils.filePath("updates/", obSiteId);
	}
	
	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		super.onSuccess(result);
		// Re-attaching the adapter and selecting item 0 shows a reload from the top; a load-more
		// keeps the current position.
		if (loadMode != LoadMode.LOADMORE) {
			updateEntryListView.setAdapter(updateEntriesAdapter);
			updateEntryListView.setSelection(0);
		}
	}

	@Override
	public Long getActionTimeInMs(LoadMode loadMode) {
		return loadMode == LoadMode.LOADMORE?updatesData.getMaxActionTimeInMs():null;
	}
}
