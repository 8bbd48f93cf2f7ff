/*
 * Supplies the per-item steps of the base offline downloader: request parameters, the fetch, the
 * page-mark parameter name and the save. Every step branches on whether the item is the MY_LIKES
 * entry. That entry is fetched from the user update endpoint as liked items, and any other item
 * fetches site items for its channel.
 */
package com.qualeto.android.service;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qualeto.android.controller.activity.OfflineDownloadSettingActivity;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadService extends BaseOfflineDownloadService {

  @Override
  protected Map<String, Object> createReqParams(ProcessItem item) {
    Map<String, Object> httpParams = new HashMap<String, Object>();
    if (OfflineDownloadSettingActivity.MY_LIKES.equals(item)) {
      httpParams.put("type", UserUpdateType.LIKED_ITEM.name());
    } else {
      try {
        // The site id comes from the manifest meta-data key QUALETO_ID; a missing package is
        // rethrown unchecked.
        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
            PackageManager.GET_META_DATA);
        String qualetoId = appInfo.metaData.getString("QUALETO_ID");

        httpParams.put("obSiteId", qualetoId);
        httpParams.put("obCateId", item.getChannelId());
      } catch (PackageManager.NameNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return httpParams;
  }

  @Override
  protected MobileReaderModule httpGet(Map<String, Object> httpParams, ProcessItem item)
      throws IOException {
    MobileReaderModule module;
    if (OfflineDownloadSettingActivity.MY_LIKES.equals(item)) {
      JsonNode jsonNode = httpHelper.get("user/update/v2/get", httpParams);
      LinkedList<MobileItemLikeUpdateEntry> updateInfos =
          jacksonMapper.fromJson(jsonNode, new TypeReference<LinkedList<MobileItemLikeUpdateEntry>>() {
          }, "updateEntries");
      List<MobileReaderItemEntry> itemInfos = new ArrayList<MobileReaderItemEntry>();
      // Each liked entry becomes a reader entry that keeps the item and the time it was liked.
      for(MobileItemLikeUpdateEntry updateEntry:updateInfos) {
        itemInfos.add(new MobileReaderItemEntry(updateEntry.getItemEntry(), null, updateEntry.getActionTime()));
      }
      Long maxActionTimeInMs = jacksonMapper.fromJson(jsonNode, Long.class, "maxActionTimeInMs");
      // A response without maxActionTimeInMs gives -1, so the module always has a numeric mark.
      module = new MobileReaderModule(itemInfos, maxActionTimeInMs == null ? -1L : maxActionTimeInMs);
    } else {
      module =
          httpHelper.get("auto/site/items", httpParams, new TypeReference<MobileReaderModule>() {
          }, "readerModule");
    }
    return module;
  }

  @Override
  protected String nextPageMarkParam(ProcessItem item) {
    // The next-page marker travels under a different parameter name per endpoint: "m" for likes,
    // "pageMark" otherwise.
    return OfflineDownloadSettingActivity.MY_LIKES.equals(item) ? "m" : "pageMark";
  }

  @Override
  protected void save(MobileReaderModule readerModule, ProcessItem item) throws IOException {
    // Saved under reader_modules with the item name as the file name, using a different write mode
    // for likes than for channels.
    String filename = Utils.filePath("reader_modules", item.getName());
    fileHelper.write(readerModule, filename, OfflineDownloadSettingActivity.MY_LIKES.equals(item));
  }

}
