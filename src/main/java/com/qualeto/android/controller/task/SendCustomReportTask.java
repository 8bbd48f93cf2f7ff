/*
 * Sends a silent error report through ACRA on a background thread, tagged with the name of the
 * given thread and with caller-supplied data. call() adds each entry as custom data and reports
 * the error. It then removes every key it added, so the values do not carry over into later
 * reports.
 */
package com.qualeto.android.controller.task;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import java.util.Map;

import roboguice.util.SafeAsyncTask;

public class SendCustomReportTask extends SafeAsyncTask<Void> {

	private Map<String, Object> data;
	private Throwable error;
	private Thread thread;

	public void execute(Map<String, Object> data, Throwable error, Thread thread) {
		this.data = data;
		this.error = error;
		this.thread = thread;
		execute();
	}

	@Override
	public Void call() throws Exception {
		ErrorReporter errorReporter = ACRA.getErrorReporter();
		errorReporter.putCustomData("thread", thread.getName());
		for (Map.Entry<String, Object> e : data.entrySet()) {
			// String.valueOf turns a null value into the text "null" instead of failing.
			errorReporter.putCustomData(e.getKey(), String.valueOf(e.getValue()));
		}
		errorReporter.handleSilentException(error);
		errorReporter.removeCustomData("thread");
		for (String key : data.keySet()) {
			errorReporter.removeCustomData(key);
		}
		return null;
	}
}
