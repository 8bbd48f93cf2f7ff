/*
 * Fetches the images of article pages on a two-thread priority pool and points each page image at
 * its locally cached file. For each item id, a ProcessArticle holds the page and its pending URLs;
 * each task removes its URL when done, and the entry is dropped once the set is empty. Tasks from
 * later submissions get higher order values and so sort first. allowNetwork is one field shared by
 * every item, and the most recent call to the public four-argument submit sets it.
 */
package com.qualeto.android.model.service;

import android.content.Context;

import com.qualeto.android.model.domain.ProcessArticle;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloadService {

    private static Logger logger = new Logger(ImageDownloadService.class);

    private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;

    /**
     * Also used as the lock that keeps check-and-update steps on the pending URL sets atomic.
     */
    private Map<String, ProcessArticle> itemIdToProcessArticle;

    private boolean allowNetwork;

    private Context context;

    public ImageDownloadService(Context context) {
        this.context = context;
        executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(2);
        itemIdToProcessArticle = new ConcurrentHashMap<String, ProcessArticle>(
                new WeakHashMap<String, ProcessArticle>());
    }

    /**
     * Drops queued tasks and empties every pending set. The map itself is cleared only when no
     * task is running, so a running task still finds its entry and finishes normally.
     */
    public void clean() {
        executor.getQueue().clear();
        synchronized (itemIdToProcessArticle) {
            for (Map.Entry<String, ProcessArticle> e : itemIdToProcessArticle.entrySet()) {
                e.getValue().getImageUrls().clear();
            }
        }
        if (executor.getActiveCount() == 0) {
            itemIdToProcessArticle.clear();
        }
    }

    /**
     * For a known item, a new URL is added and scheduled, and a duplicate is ignored. An unknown
     * item starts a new entry with network access allowed.
     */
    public void submit(String itemId, String imageUrl, ArticlePage page) {
        synchronized (itemIdToProcessArticle) {
            ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
            if (processArticle != null) {
                boolean added = processArticle.getImageUrls().add(imageUrl);
                if (added) {
                    submit(itemId, Arrays.asList(imageUrl));
                }
            } else {
                submit(itemId, Arrays.asList(imageUrl), page, true);
            }
        }
    }

    public void submit(String itemId, List<String> imageUrls, ArticlePage page, boolean allowNetwork) {
        this.allowNetwork = allowNetwork;
        // An existing entry for the same id is replaced, so tasks still running for the old entry
        // update the new one.
        itemIdToProcessArticle.put(itemId, new ProcessArticle(page, new HashSet<String>(imageUrls)));
        submit(itemId, imageUrls);
    }

    private void submit(String itemId, List<String> imageUrls) {
        // addAndGet returns the counter after adding. With the counter at 10 and three URLs, it
        // returns 13, and the tasks get orders 12, 11 and 10, so the first URL ranks highest.
        int currentOrder = executor.getIndex().addAndGet(imageUrls.size());
        for (String url : imageUrls) {
            executor.execute(new ImageDownloadRunnable(itemId, url, --currentOrder));
        }
    }

    private class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {

        private int order;
        private String itemId;
        private String imageUrl;

        public ImageDownloadRunnable(String itemId, String imageUrl, int order) {
            this.itemId = itemId;
            this.imageUrl = imageUrl;
            this.order = order;
        }

        @Override
        public void run() {
            ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
            // The entry is gone once the item has finished or been cleaned, so the task does
            // nothing.
            if (processArticle == null) {
                return;
            }
            try {
                File image = Utils.getImageCacheFile(context, imageUrl);
                // A cached file is used without the network. When there is no cached file and
                // network is off, the task returns, and the finally block still removes its URL.
                if (!image.exists()) {
                    if (!allowNetwork) {
                        return;
                    }
                    Utils.copyURLToFile(new URL(imageUrl), image, 0, 10000);
                }
                processArticle.getPage().replaceImageSrc(imageUrl, image.getAbsolutePath());
            } catch (IOException e) {
                // On failure the image source is set to an empty string.
                processArticle.getPage().replaceImageSrc(imageUrl, "");
                logger.e("Fail to update article content when replacing image url: " + imageUrl + " for itemId: "
                        + itemId, e);
            } finally {
                synchronized (itemIdToProcessArticle) {
                    // clean may have removed the entry while this task ran.
                    if (!itemIdToProcessArticle.containsKey(itemId)) {
                        logger.w("Process images for itemId: " + itemId + " is already finished.");
                    } else {
                        processArticle.getImageUrls().remove(imageUrl);
                        if (processArticle.getImageUrls().isEmpty()) {
                            itemIdToProcessArticle.remove(itemId);
                            logger.d("Removed itemId: " + itemId + " from itemIdToProcessArticle, current size: "
                                    + itemIdToProcessArticle.size() + ". Relative title: "
                                    + processArticle.getPage().getTitle());
                        }
                    }
                }
            }
        }
        
        @Override
        public int compareTo(ImageDownloadRunnable another) {
            // A higher order sorts first. With orders 12 and 10, the first compared to the second
            // gives 10 - 12 = -2.
            return another.order - order;
        }
    }
}
