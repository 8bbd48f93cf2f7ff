/*
 * Runs offline downloading of a queue of ProcessItem entries as a foreground service, reporting
 * progress to one registered client over a Messenger and through an ongoing notification. Clients
 * start it with an intent or a message that carries the item list. OfflineDownloadRunnable handles
 * each item in turn on one background thread: it pages module data through the subclass's httpGet
 * and save hooks, batch-loads article content, and queues list and article images on a priority
 * executor. Progress for each item is kept out of 100 in a shared map, and totalPercentage
 * averages that map for client messages and the notification. Cancel, stop and restart requests
 * arrive through the binder's Handler and work by clearing the runnable's processing flag and
 * interrupting its thread.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BatchLoadArticlesTask;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.codehaus.jackson.type.TypeReference;

import roboguice.service.RoboService;

public abstract class BaseOfflineDownloadService extends RoboService {

    private static final Logger logger = new Logger(BaseOfflineDownloadService.class);

    @Inject
    protected HttpHelper httpHelper;
    @Inject
    protected FileHelper fileHelper;
    @Inject
    protected JacksonMapper jacksonMapper;
    @Inject
    protected DisplayMetrics displayMetrics;

    @Inject
    private WifiManager wifiManager;
    @Inject
    private PowerManager powerManager;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private AppStateService appStateService;
    @Inject
    private Resources resources;

    /**
     * Created once in onCreate and reused for every item; work sets its item ids before each call.
     */
    private BatchLoadArticlesTask batchLoadArticlesTask;

    private Thread downloadThread;

    /**
     * Queue of items to download; index 0 is the item the current runnable is working on, and it
     * is removed only after that item ends while the run is still processing.
     */
    private List<ProcessItem> processItems;
    /**
     * Progress for each item in units of 0 to 100, read by totalPercentage; canceled and
     * unfinished items are removed so they no longer weigh on the average.
     */
    private Map<ProcessItem, Float> processItemToProgress;
    // 并发访问，做遍历时需要同步
    private List<ProcessItem> canceledProcessItems;
    // 并发访问，做遍历时需要同步
    private List<ProcessItem> unfinishedProcessItems;

    /**
     * Reply channel of the currently registered client; null when none is registered or after a
     * failed send, in which case sendMsg drops messages.
     */
    private Messenger messenger;

    private String articleImageCacheFilename;

    /**
     * Volatile because startDownload sets it on the caller's thread and the download thread reads
     * it; true means list and article images are fetched too.
     */
    private volatile boolean downloadImages;

    private Notification notification;

    /**
     * Last whole percentage shown in the notification, used by updateNotification to skip changes
     * under one percent; reset to 0 with each new item list.
     */
    private int lastTotalPercentage;

    /**
     * Shared by every run; tasks are ordered by ImageDownloadRunnable.compareTo, and it is shut
     * down only in stopService.
     */
    private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;

    /**
     * Replaced by each startDownload, so an older runnable whose flag was cleared can still be
     * finishing its waits while a new one runs.
     */
    private OfflineDownloadRunnable downloadRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        logger.i("Start OfflineDownloadService");

        appStateService.check();

        articleImageCacheFilename = getString(R.string.path_article_image_data_filename);
        batchLoadArticlesTask = new BatchLoadArticlesTask(httpHelper, fileHelper, jacksonMapper, displayMetrics, resources);

        // Concurrent or synchronized containers, since the download thread, the executor's tasks
        // and the binder Handler all touch these.
        processItemToProgress = new ConcurrentHashMap<ProcessItem, Float>();
        canceledProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());
        unfinishedProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());

        notification = new Notification();
        Intent notifyIntent = Utils.createIntent(this, R.string.uri_offline_download_component, null);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // intent's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = resultPendingIntent;

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_offline_download);
        // The notification and its content view are built once here and only updated afterwards by
        // updateNotification and startDownload.
        notification.contentView = contentView;

        executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(3);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acts only while the total is not complete or when the caller asks for a restart; a null
        // intent is ignored.
        if (intent != null && (!Utils.isComplete(totalPercentage()) || intent.getBooleanExtra("restartService", false))) {
            Bundle bundle = intent.getExtras();
            // A start without an item list is reported through SendCustomReportTask with a
            // synthetic NullPointerException and otherwise ignored.
            if (bundle == null || bundle.<ProcessItem> getParcelableArrayList("processItems") == null) {
                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("bundle is null : ", (bundle == null));
                dataMap.put("processItems is null :", (processItems == null));
                dataMap.put("Intent : ", intent);
                new SendCustomReportTask().execute(dataMap,
                        new NullPointerException("BaseOfflineDownloadService.NullPointerException"),
                        Thread.currentThread());
                return super.onStartCommand(intent, flags, startId);
            }

            // A run already in progress is left alone, so repeated starts don't reset the queue.
            if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
                setProcessItems(bundle);
                startDownload(bundle);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new Messenger whose Handler runs on the thread calling onBind and
        // dispatches on msg.what.
        return new Messenger(new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.offline_download_msg_register_client) {
                    messenger = msg.replyTo;

                    // A newly registered client gets a snapshot of the queue, the canceled and
                    // unfinished lists and the total, copied into new ArrayLists for the Bundle.
                    if (downloadRunnable != null) {
                        Message syncMsg = Message.obtain(null, R.id.offline_download_msg_sync);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(processItems));
                        bundle.putParcelableArrayList("canceledProcessItems", new ArrayList<ProcessItem>(canceledProcessItems));
                        bundle.putParcelableArrayList("unfinishedProcessItems", new ArrayList<ProcessItem>(unfinishedProcessItems));
                        bundle.putFloat("totle", totalPercentage());
                        syncMsg.setData(bundle);

                        sendMsg(syncMsg);
                    }
                } else if (msg.what == R.id.offline_download_msg_unregister_client) {
                    messenger = null;

                    // With no client and no active run nothing remains to do, so the service stops
                    // itself.
                    if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
                        stopService();
                    }
                } else if (msg.what == R.id.offline_download_msg_cancel_subscription) {
                    Bundle bundle = msg.getData();
                    // The class loader is set so the ProcessItem parcelable can be unmarshalled
                    // from the message data.
                    bundle.setClassLoader(getClassLoader());
                    ProcessItem processItem = bundle.<ProcessItem> getParcelable("processItem");

                    // The head is read before removal to tell whether the canceled item is the one
                    // being downloaded.
                    ProcessItem currentItem = processItems == null || processItems.isEmpty() ? null : processItems.get(0);
                    if (processItems != null) {
                        processItems.remove(processItem);
                    }

                    // Canceling the current item stops its runnable and restarts on the rest of
                    // the queue without a new ticker; the old runnable sees its flag cleared and
                    // returns before its own processItems.remove(0), so it does not drop the new
                    // head.
                    if (processItem.equals(currentItem)) {
                        stopDownload();
                        bundle.putBoolean("hideTicker", true);
                        startDownload(bundle);
                    }

                    // Dropping the progress entry makes totalPercentage average only the remaining
                    // items; for example, entries 100 and 0 give 50, and without the 0 entry give
                    // 100.
                    processItemToProgress.remove(processItem);
                    canceledProcessItems.add(processItem);

                    Message response = Message.obtain(null, R.id.offline_download_msg_update_progress);
                    Bundle responseData = new Bundle();
                    responseData.putFloat("totle", totalPercentage());
                    response.setData(responseData);
                    sendMsg(response);
                    
                    updateNotification();
                } else if (msg.what == R.id.offline_download_msg_stop_downloading) {
                    // Stops the run and removes the foreground notification but keeps the service
                    // and its queue alive.
                    stopDownload();
                    stopForeground(true);
                } else if (msg.what == R.id.offline_download_msg_start_to_download) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    // A start message replaces the queue and progress state, then launches a new
                    // runnable.
                    setProcessItems(bundle);
                    startDownload(bundle);
                } else {
                    super.handleMessage(msg);
                }
            }
        }).getBinder();
    }

    @Override
    public void onDestroy() {
        // The run is stopped first so its thread sees the cleared flag before stopService shuts
        // the executor down.
        stopDownload();
        stopService();
        super.onDestroy();
    }

    private void setProcessItems(Bundle bundle) {
        // Keeps the Bundle's own list, wrapped for synchronized access; every item starts at
        // progress 0, and equal items share one map entry.
        processItems = Collections.synchronizedList(bundle.<ProcessItem> getParcelableArrayList("processItems"));
        processItemToProgress.clear();
        for (ProcessItem item : processItems) {
            processItemToProgress.put(item, 0f);
        }
        canceledProcessItems.clear();
        unfinishedProcessItems.clear();
        lastTotalPercentage = 0;
    }

    private void stopDownload() {
        // Clearing the flag makes the runnable and its queued image tasks return at their next
        // check and releases any held wake and Wi-Fi locks; the interrupt breaks blocking waits on
        // the download thread.
        if (downloadRunnable != null && downloadRunnable.isProcessing()) {
            downloadRunnable.setProcessing(false);
            downloadThread.interrupt();
        }
    }

    private void startDownload(Bundle bundle) {
        // Needs processItems already set by setProcessItems; an empty queue starts nothing and
        // leaves the notification untouched.
        if (!processItems.isEmpty()) {
            // The stored mode string is parsed by jacksonMapper; only DOWNLOAD_ALL enables image
            // downloads, and a parse failure falls back to downloading them.
            String mode = PreferencesHelper.getMultiProcessPreferences(getApplicationContext()).getString("offline_download_mode", OfflineDownloadMode.DOWNLOAD_ALL.name());
            try {
                downloadImages = (OfflineDownloadMode.DOWNLOAD_ALL == jacksonMapper.fromJson(mode, OfflineDownloadMode.class));
            } catch (JacksonMapper.JacksonException e) {
                logger.w("Fall back to set downloadImages as true.", e);
                downloadImages = true;
            }

            if (bundle.getBoolean("timingDownload")) {
                sendMsg(Message.obtain(null, R.id.offline_download_msg_start_timing_download));
            }

            // getInt returns 0 when the key is absent, so 0 keeps the current icon.
            int icResId = bundle.getInt("icResId");
            if (icResId != 0) {
                notification.icon = icResId;
                notification.contentView.setImageViewResource(R.id.status_icon, icResId);
            }

            // The cancel path sets hideTicker so restarting on the remaining items does not
            // announce a new beginning.
            if (!bundle.getBoolean("hideTicker")) {
                notification.tickerText = getText(R.string.offline_download_begin);
            }
            updateNotification();

            // Each start creates a new runnable and thread; the runnable marks itself processing
            // once the thread runs.
            downloadRunnable = new OfflineDownloadRunnable();
            downloadThread = new Thread(downloadRunnable);
            downloadThread.start();
        }
    }

    private void updateNotification() {
        float total = totalPercentage();
        int percentage = Utils.getPercentage(total);
        // Refreshes only at 0 percent, on completion, or after a rise of at least one whole
        // percent; with lastTotalPercentage 41, a total giving 41 is skipped and 42 is shown, and
        // a drop in the total is not shown until one of these holds.
        if (percentage == 0 || Utils.isComplete(total) || percentage - lastTotalPercentage >= 1) {
            lastTotalPercentage = percentage;
            notification.contentView.setTextViewText(R.id.status_text, Utils.isComplete(total) ? getString(R.string.offline_download_finished) : getString(R.string.offline_downloading, percentage));
            notification.contentView.setProgressBar(R.id.status_progress, 100, percentage, false);
            if (Utils.isComplete(total)) {
                notification.tickerText = getText(R.string.offline_download_finished);
            }
            // startForeground with the same id and notification both shows it the first time and
            // updates it later.
            startForeground(R.id.notify_offline_download, notification);
            // avoid repeated ticker
            notification.tickerText = null;
        }
    }

    private void stopService() {
        stopSelf();
        stopForeground(true);
        // The executor is shared by all runs, so it is shut down together with the service.
        Utils.shutdownGracefully(executor, getClass().getSimpleName());
        logger.i("Stop OfflineDownloadService");
    }

    /**
     * URL for list thumbnails; subclasses may override it.
     */
    protected String getItemImageUrl(String imageId, String itemId) {
        return Utils.getImageUrl(imageId, ImageOperator.THUMBNAIL_ITEM, itemId);
    }

    /**
     * Fetches one page of module data with the current request parameters; an IOException counts
     * as a failed page, not a failed item.
     */
    protected abstract MobileReaderModule httpGet(Map<String, Object> map, ProcessItem processItem) throws IOException;

    /**
     * Persists the merged pages; an IOException marks the item unfinished.
     */
    protected abstract void save(MobileReaderModule readerModule, ProcessItem processItem) throws IOException;

    /**
     * Starting request parameters; work later adds the next-page mark to this map.
     */
    protected abstract Map<String, Object> createReqParams(ProcessItem processItem);

    /**
     * Key under which module.getNextPageMark() is stored in the request parameters for the next
     * page.
     */
    protected abstract String nextPageMarkParam(ProcessItem processItem);

    /**
     * Downloads the head item and then each following item on one thread, adding up to 100 units
     * per item: 9 for pages, 20 for list images, 8 once articles are loaded, and the remaining 63
     * split across article images.
     */
    private class OfflineDownloadRunnable implements Runnable {

        /**
         * Futures of the current item's image tasks, awaited in work's finally so an item ends
         * only after its images do.
         */
        private List<Future<?>> imageDownloadFutures = new ArrayList<Future<?>>();

        private volatile boolean processing;

        private PowerManager.WakeLock wakeLock;

        private WifiManager.WifiLock wifiLock;

        /**
         * lastItemProgress is the rounded value last published and curItemProgress the running sum
         * of increments; work resets both for each item.
         */
        private int lastItemProgress;
        private float curItemProgress;

        /**
         * Type token for reading the cached imageUrls list as List<String>.
         */
        private TypeReference<List<String>> listTypeRef = new TypeReference<List<String>>() {
        };

        @Override
        public void run() {
            setProcessing(true);
            work();
        }

        private void work() {
            // Always works on the queue head; the finally block dequeues it and moves to the next.
            final ProcessItem processItem = processItems.get(0);
            try {
                lastItemProgress = -1;
                curItemProgress = 0;
                sendProgress(processItem, 0);

                int remainProcess = 100;

                // Page budget: at most three pages, each worth 9 / 3 = 3 units.
                int remainDownloadPage = 3;
                int perPageUnit = 9 / remainDownloadPage;

                MobileReaderModule readerModule = new MobileReaderModule();
                Map<String, Object> httpParams = createReqParams(processItem);
                boolean moduleDownloadSuccess = false;
                // Fetches pages until three attempts are used or the merged module has no next
                // page; a failed attempt still uses up a page and its 3 units.
                while (true) {
                    try {
                        final MobileReaderModule module = httpGet(httpParams, processItem);

                        readerModule.append(module);

                        httpParams.put(nextPageMarkParam(processItem), module.getNextPageMark());

                        moduleDownloadSuccess = true;
                    } catch (IOException e) {
                        logger.e("Fail to load reader module for channelId: " + processItem.getChannelId(), e);
                    } finally {
                        remainDownloadPage--;

                        sendProgress(processItem, perPageUnit);
                    }

                    if (remainDownloadPage <= 0 || !readerModule.hasNext()) {
                        break;
                    }
                }

                // With no entries, a run where any page succeeded is topped up to 100
                // (remainProcess 100 minus the units already counted); if every page failed, the
                // item is marked unfinished.
                if (readerModule.getItemEntries().isEmpty()) {
                    if (moduleDownloadSuccess) {
                        sendProgress(processItem, remainProcess - curItemProgress);
                    } else {
                        sendUnfinished(processItem);
                    }

                    return;
                }

                // Credits the units of unused pages; one page fetched leaves 2 × 3 = 6, so the
                // page phase always totals 9.
                sendProgress(processItem, remainDownloadPage * 3);
                remainProcess -= 9;

                try {
                    save(readerModule, processItem);
                } catch (IOException e) {
                    logger.e("Fail to save reader module for channelId: " + processItem.getChannelId(), e);

                    sendUnfinished(processItem);

                    return;
                }

                if (downloadImages) {
                    // Twenty units are shared evenly over entries; 4 entries give 5 each, and an
                    // entry with 3 images gives 5 / 3 per image.
                    float itemImagesUnit = 20f / readerModule.getItemEntries().size();
                    for (int i = 0; i < readerModule.getItemEntries().size(); i++) {
                        if (!isProcessing()) {
                            return;
                        }

                        final MobileReaderItemEntry updateEntry = readerModule.getItemEntries().get(i);
                        final List<String> imageIds = updateEntry.getObBigImageIds();
                        // 视图类型为1时下载前3张图片，否则有图片时下载1张图片，没有图片则不下载
                        int downloadNum = readerModule.getViewPositionToType().get(i) == 1 ? 3 : (imageIds.size() > 0 ? 1 : 0);
                        if (downloadNum != 0) {
                            float singleImageUnit = itemImagesUnit / downloadNum;
                            for (int j = 0; j < downloadNum; ++j) {
                                if (!isProcessing()) {
                                    return;
                                }

                                final String imageId = imageIds.get(j);
                                // The order is the submission index, so the executor prefers
                                // earlier images; progress is sent in finally so failed downloads
                                // still advance the item.
                                imageDownloadFutures.add(executor.<ImageDownloadRunnable> submit(new ImageDownloadRunnable(imageDownloadFutures.size()) {
                                    public void run() {
                                        if (!isProcessing()) {
                                            return;
                                        }

                                        try {
                                            downloadImage(getItemImageUrl(imageId, updateEntry.getItem().getId()));
                                        } catch (IOException e) {
                                            logger.e("Fail to download item image: " + imageId + " for itemId: " + updateEntry.getItem().getId(), e);
                                        } finally {
                                            sendProgress(processItem, singleImageUnit);
                                        }
                                    }
                                }));
                            }
                        } else {
                            sendProgress(processItem, itemImagesUnit);
                        }
                    }

                } else {
                    // Without image downloads the list-image share is credited at once.
                    sendProgress(processItem, 20);
                }

                remainProcess -= 20;

                List<String> itemIds = Utils.transformList(readerModule.getItemEntries(), new Utils.Transformer<MobileReaderItemEntry, String>() {
                    @Override
                    public String transform(MobileReaderItemEntry itemEntry) {
                        return itemEntry.getItem().getId();
                    }
                });

                // Article content for all entries is loaded in one batch; any failure marks the
                // item unfinished and ends it.
                try {
                    batchLoadArticlesTask.setItemIds(itemIds);
                    batchLoadArticlesTask.call();
                } catch (Exception e) {
                    logger.e("Fail to load article content for itemIds: " + itemIds, e);

                    sendUnfinished(processItem);

                    return;
                }

                // Without images the remaining 71 units are credited and the item ends.
                if (!downloadImages) {
                    sendProgress(processItem, remainProcess);

                    return;
                }

                sendProgress(processItem, 8);
                remainProcess -= 8;

                // The remaining 63 units are split over articles, e.g. 7 articles give 9 each,
                // then over each article's cached image URLs, e.g. 3 URLs give 3 each; articles
                // whose URL list can't be read or is empty get their whole share at once.
                float articleUnit = remainProcess * 1.0f / itemIds.size();

                for (final String itemId : itemIds) {
                    if (!isProcessing()) {
                        return;
                    }

                    List<String> imageUrls;
                    try {
                        // Reads the imageUrls field from the article's file under
                        // articleImageCacheFilename.
                        imageUrls = fileHelper.read(
                                Utils.filePath(articleImageCacheFilename, itemId),
                                listTypeRef, "imageUrls");
                    } catch (JacksonMapper.JacksonException e) {
                        logger.e("Fail to get imageUrls for itemId: " + itemId, e);

                        sendProgress(processItem, articleUnit);

                        continue;
                    }

                    if (imageUrls == null || imageUrls.isEmpty()) {
                        sendProgress(processItem, articleUnit);

                        continue;
                    }

                    float articleImageUnit = articleUnit / imageUrls.size();

                    for (final String imageUrl : imageUrls) {
                        if (!isProcessing()) {
                            return;
                        }

                        imageDownloadFutures.add(executor.<ImageDownloadRunnable> submit(new ImageDownloadRunnable(imageDownloadFutures.size()) {
                            @Override
                            public void run() {
                                try {
                                    if (!isProcessing()) {
                                        return;
                                    }

                                    downloadImage(imageUrl);
                                } catch (IOException e) {
                                    logger.e("Fail to download content image: " + imageUrl + " for itemId: " + itemId, e);
                                } finally {
                                    sendProgress(processItem, articleImageUnit);
                                }
                            }
                        }));
                    }
                }
            } finally {
                // Runs on every exit path, early returns included, and waits for all of this
                // item's image tasks so the next item starts only after them.
                try {
                    for (int i = 0; i < imageDownloadFutures.size(); ++i) {
                        Future<?> f = imageDownloadFutures.get(i);
                        try {
                            f.get();
                        } catch (InterruptedException e) {
                            logger.e("Interrupted while waiting for image download tasks completed.", e);
                        } catch (ExecutionException e) {
                            logger.e("Errro while waiting for image download tasks completed.", e);
                        }
                    }
                } finally {
                    imageDownloadFutures.clear();
                }

                // A stopped run leaves the queue untouched, since the cancel path already removed
                // its item and index 0 may now belong to a new run.
                if (!isProcessing()) {
                    logger.i("Stopped one of offline download threads.");
                    return;
                }

                processItems.remove(0);

                if (processItems.size() > 0) {
                    // Handles the next item by calling work() again on the same thread; once the
                    // queue is empty, clearing the flag releases the locks.
                    OfflineDownloadRunnable.this.work();
                } else {
                    setProcessing(false);
                }
            }
        }

        private void sendUnfinished(ProcessItem processItem) {
            // Ignored after a stop; otherwise the item leaves the progress map, so it no longer
            // counts in the total, and the client and notification are told.
            if (isProcessing()) {
                processItemToProgress.remove(processItem);

                unfinishedProcessItems.add(processItem);

                Message msg = Message.obtain(null, R.id.offline_download_msg_unfinished);
                Bundle bundle = new Bundle();
                bundle.putParcelable("processItem", processItem);
                bundle.putFloat("totle", totalPercentage());
                msg.setData(bundle);
                sendMsg(msg);

                updateNotification();
            }
        }

        /**
         * Synchronized because the download thread and image tasks on executor threads add
         * increments concurrently.
         */
        private synchronized void sendProgress(ProcessItem processItem, float incr) {
            // Increments build up even while publishing is skipped. A value is published only when
            // the sum is complete or has risen about one unit; with last 3, a sum of 3.6 is
            // skipped and 4.1 is sent, setting last to 4. The start value -1 lets the first 0
            // through.
            curItemProgress += incr;

            // 忽略重复更新
            if (!isProcessing() || !Utils.isComplete(curItemProgress) && curItemProgress - lastItemProgress < 0.99) {
                return;
            }

            lastItemProgress = Math.round(curItemProgress);
            processItemToProgress.put(processItem, curItemProgress);

            Message msg = Message.obtain(null, R.id.offline_download_msg_update_progress);
            Bundle bundle = new Bundle();
            bundle.putParcelable("processItem", processItem);
            bundle.putFloat("progress", curItemProgress);
            bundle.putFloat("totle", totalPercentage());
            msg.setData(bundle);
            sendMsg(msg);

            updateNotification();
        }

        public boolean isProcessing() {
            return processing;
        }

        /**
         * Turning on acquires a partial wake lock and a full Wi-Fi lock only while Wi-Fi is
         * connected; any other call releases whichever of them is still held.
         */
        public void setProcessing(boolean processing) {
            this.processing = processing;

            if (processing && networkHelper.isWifiConnected()) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUOnly");
                wakeLock.acquire();
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
                wifiLock.acquire();
            } else {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

    }

    /**
     * Base for image tasks: it carries a submission order for the priority executor and the shared
     * step that downloads into the cache.
     */
    private abstract class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {

        private int order;

        public ImageDownloadRunnable(int order) {
            this.order = order;
        }

        protected void downloadImage(String url) throws IOException {
            File image = Utils.getImageCacheFile(getApplicationContext(), url);
            // An existing cache file is reused, so an image already fetched is not downloaded
            // again.
            if (!image.exists()) {
                Utils.copyURLToFile(new URL(url), image, 0, 10000);
            }
        }

        public int compareTo(ImageDownloadRunnable another) {
            // A lower order sorts first.
            return order - another.order;
        }

    }

    /**
     * Average progress of the items as a percentage, 0 when the map is empty; items at 100 and 50
     * give 150 / 200 × 100 = 75.
     */
    private float totalPercentage() {
        float total = 0;

        if (processItemToProgress.size() != 0) {
            for (Map.Entry<ProcessItem, Float> e : processItemToProgress.entrySet()) {
                total += e.getValue();
            }

            total = (total / (processItemToProgress.size() * 100)) * 100;
        }

        return total;
    }

    /**
     * Delivers to the registered client if there is one; a RemoteException means the client is
     * gone, so the reference is dropped and later messages are skipped until a client registers
     * again.
     */
    private void sendMsg(Message msg) {
        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                logger.w(e);
                messenger = null;
            }
        }
    }

}
