/*
 * Contract for building an UpdateItem from a view type and a recyclable view.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

public interface IUpdateItemFactory {
	UpdateItem create(int viewType, View convertView);
}
