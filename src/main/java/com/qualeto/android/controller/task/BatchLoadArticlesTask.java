/*
 * Prefetches article bodies for a list of item ids so they can later be read from disk without a
 * network round trip. It first keeps only the ids whose content file is not yet on disk, and
 * fetches all of those in a single HTTP request. Each returned article's HTML is rewritten for the
 * screen width and stored per item id. Image ids and URLs are stored beside it when the article
 * has thumbnails. The id list must be supplied, either through the second constructor or through
 * setItemIds, before call runs, because call iterates it without a null check.
 */
package com.qualeto.android.controller.task;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class BatchLoadArticlesTask extends SafeAsyncTask<Void> {
    private static final Logger logger = new Logger(BatchLoadArticlesTask.class);

    /**
     * Not set by the first constructor; a null value here makes call fail on the loop with a
     * NullPointerException.
     */
    private List<String> itemIds;
    private HttpHelper httpHelper;
    private FileHelper fileHelper;
    private JacksonMapper jacksonMapper;
    private DisplayMetrics displayMetrics;
    private String articleCacheFilename;
    private String articleImageDataCacheFilename;
    private TypeReference<LinkedHashMap<String, MobileItemContent>> typeRef;
    /**
     * One map is shared by every entry and every run: the two keys are overwritten before each
     * write, so each item's file holds only that item's lists.
     */
    private Map<String, List<String>> imageData;

    public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources) {
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.displayMetrics = displayMetrics;
        this.articleCacheFilename = resources.getString(R.string.path_article_filename);
        this.articleImageDataCacheFilename = resources.getString(R.string.path_article_image_data_filename);
        // The anonymous subclass keeps the full generic type at runtime so Jackson can build a
        // LinkedHashMap of MobileItemContent, which also keeps the response's entry order.
        this.typeRef = new TypeReference<LinkedHashMap<String, MobileItemContent>>() {
        };
        this.imageData = new HashMap<String, List<String>>();
    }

    public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources, List<String> itemIds) {
        this(httpHelper, fileHelper, jacksonMapper, displayMetrics, resources);
        this.itemIds = itemIds;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    @Override
    public Void call() throws Exception {
        List<String> newItemIds = new ArrayList<String>();
        for (String itemId : itemIds) {
            // An article counts as cached when its file exists at all; the file's contents are not
            // checked.
            if (!fileHelper.exists(Utils.filePath(articleCacheFilename, itemId))) {
                logger.d("Article content hasn't been cached, itemId: " + itemId);
                newItemIds.add(itemId);
            }
        }
        // When every id is already cached, no request is sent.
        if (!newItemIds.isEmpty()) {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            // The whole list of uncached ids goes under the single "itemId[]" key, so one request
            // covers all of them.
            httpParams.put("itemId[]", newItemIds);
            String response = httpHelper.getAsString("batch/item/contents/v4", httpParams);
            Map<String, MobileItemContent> itemIdToItemContent = jacksonMapper.fromJson(response, getTypeRef());
            for (Map.Entry<String, MobileItemContent> entry : itemIdToItemContent.entrySet()) {
                MobileItemContent itemContent = entry.getValue();
                // Image sizes in the HTML are adapted to the current screen width in pixels before
                // caching, so the cached copy is tied to that width.
                String content = Utils.convertImageSize(itemContent.getItemContent(), displayMetrics.widthPixels);
                fileHelper.write(content, Utils.filePath(articleCacheFilename, entry.getKey()), false);
                List<String> imageUrls = itemContent.getBigImageThumbnailUrls();
                // The thumbnail list must be non-null here; an article without thumbnails gets no
                // image-data file, which readers of that file must tolerate.
                if (!imageUrls.isEmpty()) {
                    imageData.put("imageIds", itemContent.getBigImageIds());
                    imageData.put("imageUrls", itemContent.getBigImageThumbnailUrls());
                    fileHelper.write(jacksonMapper.toJson(imageData), Utils.filePath(articleImageDataCacheFilename, entry.getKey()), false);
                }
            }
        }
        return null;
    }

    /**
     * Package-private accessor used by call.
     */
    TypeReference<LinkedHashMap<String, MobileItemContent>> getTypeRef() {
        return typeRef;
    }

}
