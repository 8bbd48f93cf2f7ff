/*
 * Base for the tasks that fetch a feed of update entries and merge them into the adapter behind an
 * XListView. A run starts with execute(LoadMode). onPreExecute finds the adapter and starts an
 * empty parameter map, and call sends a GET to url with those parameters. onSuccess refreshes,
 * appends or replaces the stored entries by mode, caches them in the file named by getFilename and
 * preloads the articles they point to. onFinally ends the list's loading indicator.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class AbstractLoadUpdatesTask extends QualetoAsyncTask<JsonNode> {
	
	@Inject private HttpHelper httpHelper;

	@Inject private NetworkHelper networkHelper;
	
	@Inject private PreferencesHelper prefHelper;
	
	@Inject private FileHelper fileHelper;
	
	@Inject private JacksonMapper jacksonMapper;
	
	@Inject private ArticleBatchDownloadService articleBatchDownloadService;
	
	protected String url;
	
	protected XListView updateEntryListView;
	
	protected LoadMode loadMode;
	
	/**
	 * Recreated in each onPreExecute, so addParam works only after that point and parameters never
	 * carry over between runs.
	 */
	private Map<String, Object> httpParams;
	
	protected boolean shouldSave;
	
	private boolean showUpdateCount;
	
	protected BaseUpdateEntriesAdapter updateEntriesAdapter;
	
	protected BaseUpdateEntriesAdapter.UpdatesData updatesData;
	
	protected AbstractLoadUpdatesTask(Context context, String url,
			XListView updateInfoListView, boolean shouldSave,
			boolean showUpdateCount) {
		super(context);
		this.url = url;
		this.updateEntryListView = updateInfoListView;
		this.shouldSave = shouldSave;
		this.showUpdateCount = showUpdateCount;
	}

	@Override
	protected void onPreExecute() throws Exception {
		// The list view wraps its adapter in a HeaderViewListAdapter, so the entries adapter is
		// unwrapped here; the list must already have its adapter set.
		updateEntriesAdapter = (BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) updateEntryListView.getAdapter()).getWrappedAdapter();
		updatesData = updateEntriesAdapter.getUpdatesData();
		
		httpParams = new HashMap<String, Object>();
		updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
	}
	
	@Override
	public JsonNode call() throws Exception {
		return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {		
		LinkedList<MobileUpdateEntry> updateEntries = jacksonMapper.fromJson(result,
		                        new TypeReference<LinkedList<MobileUpdateEntry>>(){}, "updateEntries");

		// A response without updateEntries is reported with the login state and the raw response
		// keyed by url, and nothing is changed; onFinally still ends the indicator.
		if(updateEntries == null){
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("isLogin", userService.isLoggedIn());
			dataMap.put(url, result);
			new SendCustomReportTask().execute(dataMap,
					new NullPointerException(context.getPackageName()
							+ ":AbstractLoadUpdatesTask.NullPointerException"),
					Thread.currentThread());
			return;
		}
		// Only entries newer than the stored head are prepended; for example, a stored head time
		// of 1000 and fetched times 1300, 1200, 1000 give a newCount of 2.
		if (loadMode == LoadMode.REFRESH) {
			int newCount = showUpdateCount(updateEntries);
			if (newCount > 0) {
				updatesData.addAllFirst(
						updateEntries.subList(0, newCount),
						20);
			}
		} else if(loadMode == LoadMode.LOADMORE) {
			// Load-more pages are appended after the existing entries.
			updatesData.getUpdateEntries().addAll(updateEntries);
		} else {
			// Any other mode, such as RELOAD, replaces the entries wholesale.
			if (showUpdateCount && !updateEntries.isEmpty()) {
				ToastUtil.show(context, String.format(context
						.getString(R.string.load_num_update_infos),
						updateEntries.size()), Toast.LENGTH_SHORT);
			}
			updatesData.setUpdateEntries(updateEntries);
		}
		// Taken from every response; a null value turns pull-load off below.
		updatesData.setMaxActionTimeInMs(jacksonMapper.fromJson(result,
				Long.class, "maxActionTimeInMs"));

		// A load-more run on its own never writes the file, and empty data never overwrites it.
		if (shouldSave && loadMode != LoadMode.LOADMORE && !updatesData.getUpdateEntries().isEmpty()) {
			fileHelper.write(updatesData.toStoreData(), getFilename());
		}

		updateEntryListView.enablePullLoad(((BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) updateEntryListView.getAdapter()).getWrappedAdapter())
				.getUpdatesData().getMaxActionTimeInMs() != null);

		// Each item id is preloaded once, in first-seen order; ids a, b, a yield [a, b].
		Set<String> itemIds = new HashSet<String>();
		List<String> preloadItemIds = new ArrayList<String>();
		for (MobileUpdateEntry updateEntry : updateEntries) {
			String itemId = updateEntry.getItem().getId();
			if (itemIds.add(itemId)) {
				preloadItemIds.add(itemId);
			}
		}
		articleBatchDownloadService.preload(preloadItemIds);
	}

	public abstract String getFilename();
	
	/**
	 * Counts the leading fetched entries that are newer than the first stored one and stops at the
	 * first that is not, so the response must be ordered newest first. With nothing stored, every
	 * fetched entry counts. A toast reports the count only when showUpdateCount is set.
	 */
	private int showUpdateCount(List<MobileUpdateEntry> updateEntries) {
		int newUpdatesCount;
		if(updateEntries.isEmpty()) {
			newUpdatesCount = 0;
		} else if(!updatesData.getUpdateEntries().isEmpty()) {
			long lastUpdateTime = updatesData.getUpdateEntries().get(0).getActionTime().getTime();
			int i = 0;
			for (MobileUpdateEntry updateEntry : updateEntries) {
				if(updateEntry.getActionTime().getTime() > lastUpdateTime) {
					i++;
				} else {
					break;
				}
			}
			newUpdatesCount = i;
			if(newUpdatesCount > 0 && showUpdateCount) {
				ToastUtil.show(context, String.format(
						context.getString(R.string.load_num_update_infos),
						newUpdatesCount), Toast.LENGTH_SHORT);
			}
		} else {
			if(showUpdateCount) {
				ToastUtil.show(context, String.format(
						context.getString(R.string.load_num_update_infos),
						updateEntries.size()), Toast.LENGTH_SHORT);
			}
			newUpdatesCount = updateEntries.size();
		}
		return newUpdatesCount;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// Load-more runs end the load-more indicator; all other modes end the refresh one.
		if(loadMode == LoadMode.LOADMORE) {
			updateEntryListView.onLoadMoreComplete();
		} else {
			updateEntryListView.onRefreshComplete();
		}
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.load_updates_error,
				Toast.LENGTH_SHORT);
	}

	protected void addParam(String key, Object value) {
		httpParams.put(key, value);
	}
	
	/**
	 * The cursor comes from the stored max action time, and only when the mode set by
	 * execute(LoadMode) is LOADMORE; every other mode gets null.
	 */
	protected Long getActionTimeInMs(LoadMode type) {
		return loadMode == LoadMode.LOADMORE ? updatesData
				.getMaxActionTimeInMs() : null;
	}
	
	/**
	 * Use this instead of plain execute(), which would run with the mode left from the previous
	 * call.
	 */
	public void execute(LoadMode loadMode) {
		this.loadMode = loadMode;
		execute();
	}
	
}
