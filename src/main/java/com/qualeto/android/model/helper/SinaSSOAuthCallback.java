/*
 * Reports completion with a result map, a cancellation, or an error message.
 */
package com.qualeto.android.model.helper;

import java.util.Map;

public interface SinaSSOAuthCallback {
	void onComplete(Map<String, Object> map);
	void onCancel();
	void onError(String msg);
}
