/*
 * Popup menu adapter whose entries are the strings of a string-array resource, each shown
 * unchanged in the menu_list_item layout.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;

import java.util.Arrays;

public class ListPopupMenuAdapter extends PopupMenuAdapter<String> {

    public ListPopupMenuAdapter(Context context, int menuArrayResId) {
        super(context, Arrays.asList(context.getResources().getStringArray(menuArrayResId)), R.layout.menu_list_item);
    }

    @Override
    protected String displayText(int index) {
        return this.getItem(index);
    }
}
