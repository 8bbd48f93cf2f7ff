/*
 * Single-method callback that receives the index of a reselected tab.
 */
package com.qualeto.android.view;

public interface OnTabReselectedListener {
	void onTabReselected(int index);
}
