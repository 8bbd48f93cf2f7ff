/*
 * Preloads articles by id in the background, only on Wi-Fi. When the active network is Wi-Fi,
 * preload starts a new batch loading task with the stored helpers, display metrics, resources and
 * the given ids. On any other network, or with none, the call does nothing. Each qualifying call
 * starts its own task.
 */
package com.qualeto.android.model.service;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.qualeto.android.controller.task.BatchLoadArticlesTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.model.service.JacksonMapper;

import java.util.List;

public class ArticleBatchDownloadService {

    private NetworkHelper networkHelper;
    private HttpHelper httpHelper;
    private FileHelper fileHelper;
    private JacksonMapper jacksonMapper;
    private DisplayMetrics displayMetrics;
    private Resources resources;

    public ArticleBatchDownloadService(NetworkHelper networkHelper, HttpHelper httpHelper, FileHelper fileHelper,
            JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources) {
        this.networkHelper = networkHelper;
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.displayMetrics = displayMetrics;
        this.resources = resources;
    }

    public void preload(List<String> itemIds) {
        if (networkHelper.isWifiConnected()) {
            new BatchLoadArticlesTask(httpHelper, fileHelper, jacksonMapper, displayMetrics, resources, itemIds)
                    .execute();
        }
    }
}
