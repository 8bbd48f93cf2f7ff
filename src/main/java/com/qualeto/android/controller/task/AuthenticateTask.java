/*
 * Registers the device with the server by posting its device id and stores the returned cookie as
 * the user info. With a callback, it runs in the foreground, showing a progress dialog and
 * reporting to the callback; without one, it runs silently. A network failure stops the run at
 * once, while other failures retry until RETRY_COUNT_LIMIT attempts have been made. release closes
 * the dialog and drops the context when the run is over.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ProgressingDialog;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.SafeAsyncTask;

public class AuthenticateTask extends SafeAsyncTask<JsonNode> {

    private static final int RETRY_COUNT_LIMIT = 3;

    private static final Logger logger = new Logger(AuthenticateTask.class);

    private String identifier;

    private UserService userService;

    private HttpHelper httpHelper;

    private ProgressingDialog progressDialog;

    private boolean success;

    private int tryCount;

    private LoadCallback callback;

    private Context context;

    public AuthenticateTask(HttpHelper httpHelper, UserService userService) {
        this.httpHelper = httpHelper;
        this.userService = userService;
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // Kept in a field so that onSuccess can pair it with the returned cookie.
        identifier = userService.getDeviceId();
        params.put("device", identifier);
        return httpHelper.post("first", params);
    }

    @Override
    protected void onSuccess(JsonNode rootNode) throws Exception {
        userService.updateUserInfo(new UserService.AppUserInfo(rootNode.get(
                "cookie").asText(), identifier));
        if (!isBackgroundWork()) {
            callback.onSuccess();
        }
        success = true;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.NetworkErrorException) {
            ToastUtil.show(context, R.string.network_unavailable,
                    Toast.LENGTH_LONG);
            if (!isBackgroundWork()) {
                callback.onException();
            }
            // A network error ends the run at once, without retrying.
            release();
        } else {
            logger.e(e);
            // For example, the first and second failures re-run the task, and the third gives up,
            // showing a toast only in the foreground.
            tryCount++;
            if (tryCount < RETRY_COUNT_LIMIT) {
                execute();
            } else if (!isBackgroundWork()) {
                ToastUtil.show(context, R.string.toast_fail_authenticate,
                        Toast.LENGTH_LONG);
                callback.onException();
            }
        }
    }

    /**
     * Closes the dialog and cancels the running task, allowing interruption, when the observed
     * destroy event fires.
     */
    protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        cancel(true);
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Authentication interrupted.");
        release();
    }

    /**
     * A null callback marks a background run, which shows no dialog and notifies nobody.
     */
    private boolean isBackgroundWork() {
        return callback == null;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // The callback's onFinally runs after every attempt, including attempts that are followed
        // by a retry.
        if (!isBackgroundWork()) {
            callback.onFinally();
        }
        // The context and dialog are kept while a retry is pending, because the next attempt still
        // needs them.
        if (success || tryCount >= RETRY_COUNT_LIMIT) {
            release();
        }
    }

    private void release() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        context = null;
    }

    /**
     * Sets the context and callback, creates the dialog for foreground runs and resets the retry
     * count; start runs here rather than with plain execute().
     */
    public void execute(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
        if (!isBackgroundWork()) {
            this.progressDialog = new ProgressingDialog(context);
        }
        tryCount = 0;
        execute();
    }

    /**
     * Foreground callbacks; overriding onFinally is optional, and by default it does nothing.
     */
    public static abstract class LoadCallback {

        protected abstract void onSuccess();

        protected abstract void onException();

        protected void onFinally() {
        };

    }
}
