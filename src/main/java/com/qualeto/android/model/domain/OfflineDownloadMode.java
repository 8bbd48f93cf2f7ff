/*
 * Lists the two offline download choices: everything or text only.
 */
package com.qualeto.android.model.domain;

public enum OfflineDownloadMode {
	DOWNLOAD_ALL, ONLY_TEXT
}
