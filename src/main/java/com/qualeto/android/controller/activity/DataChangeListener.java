/*
 * Declares one no-argument callback that is invoked to signal that data has changed.
 */
package com.qualeto.android.controller.activity;

public interface DataChangeListener {
	void onDataChanged();
}
