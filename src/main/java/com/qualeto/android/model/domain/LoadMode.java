/*
 * Lists the three ways a list load can run: reload, refresh or load more.
 */
package com.qualeto.android.model.domain;

public enum LoadMode {
	RELOAD, REFRESH, LOADMORE
}
