/*
 * Binds the reader module's item entries to list rows. The module's position-to-type map picks
 * each row's layout: 0 is the plain article layout, whose holder comes from the createArticleItem
 * hook, and 1 is the images layout. Each row's holder is kept in the view's tag so recycled rows
 * skip inflation. The readItemIds set decides each row's read flag. notifyDataSetChanged refreshes
 * the module before the list re-queries counts and types.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.acra.ACRA;

public class ItemInfoListBaseAdapter extends BaseAdapter {
    protected ImageLoader imageLoader;
    private MobileReaderModule readerModule;
    /**
     * Ids of items already read; a row is drawn as read when its entry's item id is in this set.
     */
    private LinkedHashSet<String> readItemIds;
    private LayoutInflater inflater;
    private ImageDisplayPolicy imageDisplayPolicy;
    private boolean hideWebSiteName;
    private boolean hideDisplayTime;

    public ItemInfoListBaseAdapter(Context context, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(context);
        // The module starts empty, so getCount is 0 until callers fill it through getReaderModule.
        this.readerModule = new MobileReaderModule();
        this.readItemIds = new LinkedHashSet<String>();
    }

    public MobileReaderModule getReaderModule() {
        return readerModule;
    }

    /**
     * A null set is ignored and the current one is kept. A non-null set is held by reference, and
     * no redraw is triggered here.
     */
    public void setReadItemIds(final LinkedHashSet<String> readItemIds) {

        if (readItemIds != null) {
            this.readItemIds = readItemIds;
        }
    }

    /**
     * Also runs updateModule through the notifyDataSetChanged override. A duplicate id leaves the
     * set unchanged but still redraws.
     */
    public void addReadItemId(String id) {
        this.readItemIds.add(id);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return readerModule.getItemEntries().size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts whenever entries are inserted or removed.
        return position;
    }

    @Override
    public MobileReaderItemEntry getItem(int position) {
        return readerModule.getItemEntries().get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ArticleItem item = null;
        // Inflation happens only without a recycled view; the list recycles views of the same view
        // type, so the tag cast below gets the matching holder class.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case 0:
                    convertView = inflater.inflate(R.layout.article_item, null);
                    item = createArticleItem(convertView);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.article_images_item, null);
                    item = new ArticleImagesItem(convertView);
                    break;
                default:
                    break;
            }
            convertView.setTag(item);
            convertView.setOnClickListener(null);
        } else {
            item = (ArticleItem) convertView.getTag();
        }
        displayArticleItem(item, imageLoader, getItem(position), position, imageDisplayPolicy, hideWebSiteName,
                hideDisplayTime);
        return convertView;
    }

    /**
     * Hook for subclasses to supply their own holder for type 0 rows; type 1 rows use
     * ArticleImagesItem.
     */
    protected ArticleItem createArticleItem(View convertView) {
        return new ArticleItem(convertView);
    }

    /**
     * The read flag is whether this entry's item id is in readItemIds.
     */
    protected void displayArticleItem(ArticleItem item, ImageLoader imageLoader, MobileReaderItemEntry itemInfo,
                                      int position, ImageDisplayPolicy policy, boolean hideWebSiteName, boolean hideDisplayTime) {
        item.display(imageLoader, getItem(position), position, imageDisplayPolicy, hideWebSiteName, hideDisplayTime,
                readItemIds.contains(itemInfo.getItem().getId()));
    }

    @Override
    public int getItemViewType(int position) {
        Map<Integer, Integer> types = null;
        Integer type = 0;
        // On a NullPointerException, the module and map are attached as ACRA custom data and the
        // exception is rethrown, so the crash report carries both values.
        try {
            types = readerModule.getViewPositionToType();
            type = types.get(position);
        } catch (NullPointerException e) {
            ACRA.getErrorReporter().putCustomData("readerModule", readerModule + "");
            ACRA.getErrorReporter().putCustomData("types", types + "");
            throw e;
        }
        // A position missing from the map is reported in the background and falls back to type 0.
        // For example, map {0:0, 1:1} at position 2 gives null, reports "null types size:2", and
        // returns 0.
        if (type == null) {
            Map<String, Object> errorInfo = new HashMap<String, Object>();
            errorInfo.put("type", type + " types size:" + types.size());
            new SendCustomReportTask().execute(errorInfo, new NullPointerException(
                            "ItemInfoListBaseAdapter.NullPointerException"),
                    Thread.currentThread());
        }
        return type == null ? 0 : type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every type the map can yield; getView inflates only types 0 and 1.
        return 2;
    }

    @Override
    public void notifyDataSetChanged() {
        // updateModule runs first, so entries and the type map are current before the list calls
        // getCount and getItemViewType.
        readerModule.updateModule();
        super.notifyDataSetChanged();
    }

    /**
     * Setters here do not redraw; new values apply on the next getView.
     */
    public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
        this.imageDisplayPolicy = imageDisplayPolicy;
    }

    public void setHideWebSiteName(boolean hideWebSiteName) {
        this.hideWebSiteName = hideWebSiteName;
    }

    public void setHideDisplayTime(boolean hideDisplayTime) {
        this.hideDisplayTime = hideDisplayTime;
    }
}
