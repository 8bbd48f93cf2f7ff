/*
 * Lists the three choices for when images load.
 */
package com.qualeto.android.model.domain;

public enum ImageLoadMode {
	ALWAYS, ONLY_WIFI, NEVER
}
