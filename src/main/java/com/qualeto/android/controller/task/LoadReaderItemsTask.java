/*
 * Loads a channel's reader module for the site whose id is read from the QUALETO_ID manifest
 * meta-data. A reload tries three sources in turn: a per-channel in-memory map, a per-channel file
 * younger than 12 hours (or any age when offline), then an HTTP request. A load-more always goes
 * to the network with the adapter's next page mark. execute(ChannelItem) must run first to pick
 * the channel and its order; execute(LoadMode) then reloads or loads more for that channel.
 * onSuccess merges the result into the adapter's module, and onFinally resets the list's loading
 * state and pull-to-load.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.util.Utils.Transformer;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class LoadReaderItemsTask extends QualetoAsyncTask<MobileReaderModule> {

    public static final String READER_MODULE_REQUEST_PATH = "auto/site/items";
    public static final String READER_MODULE_FOLDERNAME = "reader_modules";

    private ChannelItem channel;
    private String qualetoId;
    private ItemInfoListBaseAdapter adapter;
    /**
     * Per-channel results kept for the lifetime of this task object; only full loads and non-empty
     * file reads are put here, never load-more pages.
     */
    private Map<ChannelItem, MobileReaderModule> moduleCache;
    private Order ord;
    private LoadMode loadMode;
    private XListView listView;
    /**
     * Set in onPreExecute from the map or in call from the file, and cleared in onFinally; a
     * non-null value at onSuccess means no article preload.
     */
    private MobileReaderModule cachedModule;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    protected NetworkHelper networkHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private ArticleBatchDownloadService articleBatchDownloadService;

    public LoadReaderItemsTask(Context context, XListView listView) {
        super(context);
        this.listView = listView;
        try {
            // The site id comes from the app's manifest meta-data; a lookup failure is rethrown
            // unchecked from the constructor.
            qualetoId = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData
                    .getString("QUALETO_ID");
        } catch (NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The list view must already have its header-wrapped ItemInfoListBaseAdapter when the task
        // is built.
        adapter = (ItemInfoListBaseAdapter) ((HeaderViewListAdapter) listView
                .getAdapter()).getWrappedAdapter();
        this.moduleCache = new HashMap<ChannelItem, MobileReaderModule>();
    }

    @Override
    protected void onPreExecute() throws Exception {
        adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper,
                networkHelper));
        // Only a reload may reuse cached data; load-more always requests the network.
        if ((loadMode == LoadMode.RELOAD)) {
            // When cached data may be used, the in-memory copy is taken, which is null for a
            // channel not loaded yet and leaves call to try the file; otherwise the list shows its
            // loading state for the network request.
            if (isFileCacheValid() || !networkHelper.isConnected()) {
                cachedModule = moduleCache.get(channel);
            } else {
                listView.showLoadingState();
            }
        }
    }

    @Override
    public MobileReaderModule call() throws Exception {
        MobileReaderModule module;
        if (cachedModule != null) {
            module = cachedModule;
        } else {
            // Use the file cache when it is still fresh or there is no network.
            if (loadMode == LoadMode.RELOAD
                    && (isFileCacheValid() || !networkHelper.isConnected())) {
                cachedModule = fileHelper.read(
                        Utils.filePath(READER_MODULE_FOLDERNAME,
                                channel.getName()), MobileReaderModule.class);
                // A file with no entries is neither cached nor returned, so the code falls through
                // to the network request.
                if (!cachedModule.getItemEntries().isEmpty()) {
                    moduleCache.put(channel, cachedModule);
                    return cachedModule;
                }
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("obSiteId", qualetoId);
            params.put("obCateId", channel.getId());
            params.put("ord", ord);
            // Load-more continues from the page mark of the module the adapter already holds.
            if (loadMode == LoadMode.LOADMORE) {
                params.put("pageMark",
                        adapter.getReaderModule().getNextPageMark());
            }
            module = httpHelper.get(READER_MODULE_REQUEST_PATH, params,
                    new TypeReference<MobileReaderModule>() {},
                    "readerModule");

            // Only non-load-more results are cached in memory and written to the channel's file,
            // so both caches hold the first page only.
            if (loadMode != LoadMode.LOADMORE) {
                moduleCache.put(channel, module);
                fileHelper.write(
                        module,
                        Utils.filePath(READER_MODULE_FOLDERNAME,
                                channel.getName()), false);
            }
        }
        return module;
    }

    /**
     * 12 hours: 1000 * 60 * 60 * 12 = 43,200,000 ms.
     */
    private static final long FILE_CACHE_VALID_IN_MILLIS = 1000 * 60 * 60 * 12;

    private boolean isFileCacheValid() {
        Date lastModifiedTime = fileHelper.getFileLastModifiedTime(
                Utils.filePath(READER_MODULE_FOLDERNAME, channel.getName()),
                false);
        // A missing file (no modification time) counts as stale; a file written 13 hours ago gives
        // 46,800,000 ms, which is not below the limit, so it is stale too.
        return lastModifiedTime == null ? false
                : System.currentTimeMillis() - lastModifiedTime.getTime() < FILE_CACHE_VALID_IN_MILLIS;
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Interrupted while loading reader module for "
                + channel.getName());
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        ToastUtil.show(context, context.getString(R.string.load_item_infos_error, channel.getName()), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onSuccess(MobileReaderModule result) throws Exception {
        MobileReaderModule module = adapter.getReaderModule();
        // Load-more results are appended to the adapter's module; every other mode replaces its
        // contents through update.
        if (loadMode == LoadMode.LOADMORE) {
            module.append(result);
        } else {
            module.update(result);
        }
        // Articles of the merged item list are preloaded only when this run did not take its data
        // from the memory or file cache.
        if (cachedModule == null) {
            articleBatchDownloadService.preload(Utils
                    .transformList(
                            module.getItemEntries(),
                            new Transformer<MobileReaderItemEntry, String>() {
                                @Override
                                public String transform(
                                        MobileReaderItemEntry itemEntry) {
                                    return itemEntry.getItem().getId();
                                }
                            }));
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if (loadMode == LoadMode.LOADMORE) {
            listView.onLoadMoreComplete();
        } else {
            listView.onRefreshComplete();
            listView.setSelection(0);
        }
        // Pull-to-load follows whether the merged module reports a next page.
        listView.enablePullLoad(adapter.getReaderModule().hasNext());
        // Reset so the next run decides afresh whether cached data applies.
        cachedModule = null;
    }

    @Override
    public void execute() {
        try {
            // Cancels a load still in flight; an UnsupportedOperationException from cancel is
            // swallowed.
            cancel(true);
        } catch (UnsupportedOperationException ignored) {}
        super.execute();
    }

    public void execute(ChannelItem channel) {
        this.channel = channel;
        this.loadMode = LoadMode.RELOAD;
        // The TODAY_HOT channel is ordered by hotness, every other channel by time, newest first.
        this.ord = ChannelItem.TODAY_HOT.equals(channel) ? Order.HOT_DESC
                : Order.TIME_DESC;
        execute();
    }

    public void execute(LoadMode loadMode) {
        // Without a channel chosen by execute(ChannelItem), this only logs a warning and starts
        // nothing.
        if (channel == null) {
            logger.w("LoadReaderItemsTask::execute(channel) needs to be call before this method.");
        } else {
            this.loadMode = loadMode;
            execute();
        }
    }

}
