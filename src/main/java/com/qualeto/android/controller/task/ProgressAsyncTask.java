/*
 * Base for tasks that show a progress dialog for their whole run: the dialog is built in the
 * constructor (with default or given text), shown in onPreExecute and dismissed in onFinally. When
 * the owning activity's destroy event is observed, the dialog is dismissed and the task cancelled.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.view.ProgressingDialog;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;

public abstract class ProgressAsyncTask<T> extends QualetoAsyncTask<T> {
	private ProgressingDialog progressDialog;
	protected ProgressAsyncTask(Context context) {
		super(context);
        progressDialog = new ProgressingDialog(context);
	}
	protected ProgressAsyncTask(Context context, int progressingTextRes) {
		super(context);
        progressDialog = new ProgressingDialog(context, progressingTextRes);
	}
    @Override
    protected void onPreExecute() throws Exception {
        progressDialog.show();
    }
    @Override
    protected void onFinally() throws RuntimeException {
        progressDialog.dismiss();
    }
    /**
     * Observer for the activity's destroy event: the dialog is dismissed before cancelling, so it
     * does not outlive the activity.
     */
    protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
        logger.d("Killing background thread " + this);
        progressDialog.dismiss();
        cancel(true);
    }
}
