/*
 * Runs a cover screen that waits at least about two seconds while it checks for an app update, and
 * starts authentication first when the incoming flag says the user is not authenticated.
 * CheckAppUpdateTask fetches the update info on its own single-thread executor with a 2000 ms
 * limit, then pads the call out to 2000 ms from its start. No info or the newest version leads to
 * forward(), which opens MainActivity when not authenticated and finishes. Other states show a
 * release-note dialog that can start AppDownloadService. Errors and the back key lead to
 * dismiss(), which logs out an unauthenticated user before finishing.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_cover)
public class CoverActivity extends TrackedRoboActivity {
    private static final String EXTRA_AUTHENTICATED = "authenticated";

    /**
     * Used both as the fetch timeout and as the minimum time the update check takes.
     */
    private static final int AWAIT_IN_MILLISECOND = 2000;

    private boolean authenticated;

    @Inject
    private UserService userService;

    @Inject
    private AuthenticateTask authenticateTask;

    private CheckAppUpdateTask checkAppUpdateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key reads as false, because Bundle.getBoolean defaults to false, and that
        // starts authenticateTask. The value is kept across recreation by onSaveInstanceState.
        authenticated = getExtras(savedInstanceState).getBoolean(EXTRA_AUTHENTICATED);

        if (!authenticated) {
            authenticateTask.execute(this, null);
        }

        checkAppUpdateTask = new CheckAppUpdateTask(this);

        checkAppUpdateTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_AUTHENTICATED, authenticated);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancels the update check so its callbacks do not act on a destroyed activity.
        checkAppUpdateTask.cancel(true);
        super.onDestroy();
    }

    private void dismiss() {
        // Without authentication any partial login state is cleared before the screen closes.
        if (!authenticated) {
            userService.logoutAndClean();
        }

        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back event is consumed. Only the release sets RESULT_OK and dismisses, so one
        // press runs dismiss once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setResult(RESULT_OK);
                dismiss();
            }

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private class CheckAppUpdateTask extends RoboAsyncTask<MobileAppUpdateInfo> {
        private final Logger logger = new Logger(CheckAppUpdateTask.class);

        @Inject
        private HttpHelper httpHelper;

        @Inject
        private NetworkHelper networkHelper;

        @Inject
        private PackageInfo packageInfo;

        private MessageDialog messageDialog;

        /**
         * Holds the single thread on which the HTTP fetch runs, so the wait below can time out on
         * it.
         */
        private ExecutorService executor = Executors.newFixedThreadPool(1);

        protected CheckAppUpdateTask(Context context) {
            super(context);
        }

        @Override
        public MobileAppUpdateInfo call() throws Exception {
            long start = System.currentTimeMillis();

            // With no connection it still waits out the two seconds before failing; onException
            // does not log this error and calls dismiss().
            if (!networkHelper.isConnected()) {
                threadSleep(start);

                throw new HttpHelper.NetworkErrorException();
            }

            Future<MobileAppUpdateInfo> future = executor.submit(new Callable<MobileAppUpdateInfo>() {
                @Override
                public MobileAppUpdateInfo call() throws Exception {
                    try {
                        Map<String, Object> httpParams = new HashMap<String, Object>();
                        httpParams.put("v", String.valueOf(packageInfo.versionName));

                        return httpHelper.get(
                                "android/update",
                                httpParams,
                                new TypeReference<MobileAppUpdateInfo>() {
                                },
                                "mobileAppUpdateInfo"
                        );
                    } catch (Exception e) {
                        // Any failure in the fetch becomes null, which onSuccess treats the same
                        // as the newest version.
                        logger.e(e);

                        return null;
                    }
                }
            });
            // The submitted fetch still runs, but the executor accepts no more work and its thread
            // ends afterwards.
            executor.shutdown();

            MobileAppUpdateInfo updateInfo = null;

            try {
                // After 2000 ms the wait gives up and updateInfo stays null, so the app moves on
                // without update info; a fetch still running has its result ignored.
                updateInfo = future.get(AWAIT_IN_MILLISECOND, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.w(e);
            } catch (TimeoutException e) {
                logger.w("Timeout to wait fetch AppUpdateInfo");
            } catch (ExecutionException e) {
                logger.e(e);
            }

            // Pads the call to the full wait. For example, a fetch taking 600 ms is followed by a
            // 1400 ms sleep.
            threadSleep(start);

            return updateInfo;
        }

        private void threadSleep(long start) {
            long remain = AWAIT_IN_MILLISECOND - (System.currentTimeMillis() - start);

            // A negative remainder means the time is already used up, so no sleep happens.
            if (remain >= 0) {
                try {
                    Thread.sleep(remain);
                } catch (InterruptedException e) {
                    // An interrupted sleep becomes a RuntimeException, which RoboAsyncTask passes
                    // to onException, ending in dismiss().
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        protected void onSuccess(final MobileAppUpdateInfo info) throws Exception {
            if (info == null) {
                forward();
            } else {
                final MobileAppUpdateInfo.MobileVersionState versionState = info.getVersionState();

                if (versionState == MobileAppUpdateInfo.MobileVersionState.NEWEST) {
                    forward();
                } else {
                    messageDialog = new MessageDialog(
                            context,
                            info.getReleaseNote(),
                            R.string.app_update,
                            info.getVersionState() == MobileAppUpdateInfo.MobileVersionState.MUST_UPDATE ? null : R.string.cancel,
                            false
                    ) {
                        @Override
                        protected void onClick(int buttonId) {
                            // In the SUPPORT state either button moves on to the next screen; in
                            // other states only cancel does. The OK button always starts the
                            // download service, so under MUST_UPDATE the cover stays open while
                            // downloading.
                            if (versionState == MobileAppUpdateInfo.MobileVersionState.SUPPORT || buttonId == CANCEL_BUTTON_ID) {
                                forward();
                            }

                            if (buttonId == OK_BUTTON_ID) {
                                Intent intent = new Intent(context, AppDownloadService.class);
                                intent.putExtra("logoResId", R.drawable.ic_notification);
                                intent.putExtra("newestVersion", info.getNewestVersion());
                                intent.putExtra("url", info.getDownloadUrl());
                                intent.putExtra("versionState", versionState);
                                intent.putExtra("authenticated", authenticated);

                                context.startService(intent);
                            }
                        }

                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event) {
                            // Swallows back presses so the dialog can be closed only with its
                            // buttons.
                            return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super.dispatchKeyEvent(event);
                        }
                    };
                    messageDialog.show();
                }
            }
        }

        /**
         * On the activity's OnDestroyEvent it closes any open dialog and cancels the task.
         */
        protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
            logger.d("Killing background thread " + this);

            if (messageDialog != null) {
                messageDialog.dismiss();
            }

            cancel(true);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            if (!(e instanceof HttpHelper.NetworkErrorException)) {
                logger.e(e);
            }

            dismiss();
        }

        private void forward() {
            // When already authenticated the cover just finishes without opening MainActivity.
            if (!authenticated) {
                MainActivity.startFrom(context);
            }

            finish();
        }
    }
}
