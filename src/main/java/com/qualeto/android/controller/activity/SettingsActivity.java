/*
 * Shows the settings screen and handles its click targets: image load mode, article text size,
 * cache size and clearing, offline download, notifications, login or logout, and links to other
 * screens. Preferences are read from and saved to PreferencesHelper under resource-id keys, and
 * each dialog updates its matching description TextView when confirmed. UpdateCacheSizeTask
 * measures the storage directory off the UI thread on every resume, and the clear-cache task
 * cancels it before clearing. Back is intercepted so the screen finishes only after
 * checkAuthentication has confirmed the session, and the isAuthenticating flag keeps two checks
 * from overlapping.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.ClearCacheTask;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SeekBarDialog;
import com.qualeto.android.view.TopBar;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends TrackedRoboActivity {
    /**
     * Static so that the anonymous ClearCacheTask in clearCache can log through
     * SettingsActivity.logger.
     */
    static final Logger logger = new Logger(SettingsActivity.class);

    @Inject
    private ActivityManager activityManager;
    @Inject
    private UserService userService;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    ActivityService activityService;
    @InjectResource(R.array.image_load_modes)
    private String[] imageLoadModes;
    @InjectView(R.id.cache_size)
    TextView cacheSize;
    @InjectView(R.id.load_mode)
    private LinearLayout loadMode;
    @InjectView(R.id.load_mode_desc)
    private TextView loadModeDesc;
    @InjectView(R.id.article_text_size_desc)
    private TextView articleTextSizeDesc;
    @Inject
    private TopBar topBar;
    @InjectView(R.id.logout)
    private TextView logout;
    @InjectView(R.id.weibo_bindding)
    private TextView weiboBinding;

    /**
     * Created once in onCreate and reused on every onResume. Its own processing flag keeps a new
     * run from starting while one is pending.
     */
    UpdateCacheSizeTask updateCacheSizeTask;

    @Inject
    private AuthenticateTask authenticateTask;
    /**
     * Set true just before authenticateTask starts and reset in its onFinally. While it is true,
     * checkAuthentication returns without doing anything.
     */
    private boolean isAuthenticating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityService.add(this, false);

        topBar.setTitle(getString(R.string.settings));
        // The stored mode's ordinal indexes the image_load_modes array, so the array must list its
        // labels in ImageLoadMode declaration order. ONLY_WIFI is the default when nothing is
        // saved.
        loadModeDesc.setText(imageLoadModes[prefHelper.get(ImageLoadMode.class, R.id.image_load_mode,
                ImageLoadMode.ONLY_WIFI).ordinal()]);
        updateCacheSizeTask = new UpdateCacheSizeTask(getApplicationContext());
        // The size is stored as a Float, with the integer resource as the default. An integer of
        // 16 would be shown as "16.0" because String.valueOf is applied to a float.
        articleTextSizeDesc.setText(String.valueOf(prefHelper.get(Float.class, R.id.article_text_size,
                (float) getResources().getInteger(R.integer.default_text_size))));
    }

    @Override
    protected void onResume() {
        // Passing false skips the run when an earlier resume's measurement is still in progress.
        updateCacheSizeTask.execute(false);
        if(userService.isLoggedIn()){
	        weiboBinding.setVisibility(View.VISIBLE);
	        logout.setText(R.string.logout);
		    logout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logout, 0, 0, 0);
        } else {
        	// Logged out: the session is checked without finishing the screen, because back is
        	// false.
        	checkAuthentication(false);
        	weiboBinding.setVisibility(View.GONE);
	        logout.setText(R.string.login_or_register);
		    logout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_account, 0, 0, 0);
        }
        super.onResume();
    }

    public void logout(View view) {
        if (userService.isLoggedIn()) {
            new MessageDialog.ConfirmDialogBuilder(this, R.string.login_out_msg) {
                @Override
                protected void onConfirm() {
                    // Stops the offline download service before the user data is cleaned.
                    // PushService is then sent an MQTT stop flag through startService rather than
                    // being stopped with stopService.
                    stopService(Utils.createIntent(SettingsActivity.this,
                            R.string.uri_offline_download_service_component, null));
                    userService.logoutAndClean();
                    Intent intent = new Intent(context, PushService.class);
                    intent.putExtra("com.qualeto.android.MQTT_STOP", true);
                    startService(intent);
                    ((MainApplication) getApplication()).getUnreadNotificationCount().clear();
                    // Marks RESULT_OK for whichever screen started this one, then opens the login
                    // screen.
                    setResult(Activity.RESULT_OK);
                    startActivity(new Intent(context, LoginActivity.class));
                }
            }.show();
        } else {
            LoginActivity.startFrom(SettingsActivity.this);
        }
    }

    public void notificationSetting(View view) {
        startActivity(new Intent(this, NotificationSettingActivity.class));
    }

    public void showLoadModeDialog(View view) {
        (new RadioSelectionDialog<ImageLoadMode>(this, getString(R.string.image_load_mode),
                Arrays.asList(imageLoadModes), prefHelper.get(ImageLoadMode.class, R.id.image_load_mode,
                        ImageLoadMode.ONLY_WIFI), new RadioSelectionDialog.EnumConverter(ImageLoadMode.class)) {
            @Override
            protected void onSelected(ImageLoadMode state) {
                prefHelper.save(state, R.id.image_load_mode);
                loadModeDesc.setText(imageLoadModes[state.ordinal()]);
            }
        }).show();
    }

    public void offlineDownload(View view) {
        if (!networkHelper.isConnected()) {
            ToastUtil.show(getApplicationContext(), R.string.network_unavailable, Toast.LENGTH_SHORT);
        } else {
            // The not-on-Wi-Fi confirmation appears only when Wi-Fi is off and no download service
            // is running in the foreground. If a download is already running, the download screen
            // opens directly.
            boolean offlineDownloadRunning =
                    Utils.isServiceForeground(this, "com.qualeto.android.service.OfflineDownloadService");
            if (!networkHelper.isWifiConnected() && !offlineDownloadRunning) {
                new MessageDialog.ConfirmDialogBuilder(this, R.string.offline_download_on_not_wifi_tip) {
                    @Override
                    protected void onConfirm() {
                        startActivity(new Intent(SettingsActivity.this, OfflineDownloadActivity.class));
                    }
                }.show();
            } else {
                startActivity(new Intent(this, OfflineDownloadActivity.class));
            }
        }
    }

    public void showTextSizeSettingDialog(View view) {
        // Reads with the same key and default as onCreate. The raw float is saved, but the label
        // is rounded to one decimal place.
        new SeekBarDialog(this, prefHelper.get(Float.class, R.id.article_text_size,
                (float) getResources().getInteger(R.integer.default_text_size))) {
            @Override
            protected void onConfirmed(float textSize) {
                prefHelper.save(textSize, R.id.article_text_size);
                articleTextSizeDesc.setText(String.valueOf(Utils.round(textSize, 1)));
            }
        }.show();
    }

    public void clearCache(View view) {
        new MessageDialog.ConfirmDialogBuilder(this, R.string.clear_cache_msg) {
            @Override
            protected void onConfirm() {
                new ClearCacheTask(context) {
                    private ProgressingDialog progressDialog = new ProgressingDialog(SettingsActivity.this,
                            R.string.progressing_text_clear_cache);

                    @Override
                    protected void onPreExecute() throws Exception {
                        try {
                            // Stops any cache measurement in progress so that it cannot overwrite
                            // the "0KB" set on success. An UnsupportedOperationException from
                            // cancel is ignored so that clearing still goes ahead.
                            updateCacheSizeTask.cancel(true);
                        } catch (UnsupportedOperationException e) {
                        }
                        progressDialog.show();
                    }

                    @Override
                    public Void call() throws Exception {
                        // super.call performs ClearCacheTask's own work. This override then also
                        // empties the read-article id map of the first registered MainActivity. If
                        // no MainActivity is registered, it only logs a warning.
                        super.call();
                        MainActivity activity = activityService.getFirst(MainActivity.class);
                        if (activity != null) {
                            Map<String, LinkedHashSet<String>> readIds = activity.getArticleReadIds();
                            if (readIds != null) {
                                readIds.clear();
                            }
                        } else {
                            SettingsActivity.logger.w("MainActivity does not cached in activityService");
                        }
                        return null;
                    }

                    @Override
                    protected void onSuccess(Void t) throws Exception {
                        // Shows "0KB" directly instead of measuring again. This matches what
                        // UpdateCacheSizeTask shows for sizes under 1024 bytes.
                        cacheSize.setText("0KB");
                    }

                    @Override
                    protected void onFinally() throws RuntimeException {
                        progressDialog.dismiss();
                    }
                }.execute();
            }
        }.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent){
		// Consumes the back key for both down and up. Only the up action calls
		// checkAuthentication(true), which finishes the screen once the session is valid. Every
		// other key goes to the default dispatch.
		if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(keyEvent.getAction() == KeyEvent.ACTION_UP){
				checkAuthentication(true);
			}
		} else {
			return super.dispatchKeyEvent(keyEvent);
		}
		return true;
	}

    public void aboutUs(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void sendFeedback(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void weiboBindding(View view) {
        startActivity(new Intent(this, WeiboBindingActivity.class));
    }

    class UpdateCacheSizeTask extends RoboAsyncTask<Long> {
        private final Logger logger = new Logger(UpdateCacheSizeTask.class);
        /**
         * True from onPreExecute until onFinally, and read by execute(boolean) to skip overlapping
         * runs.
         */
        private boolean processing;

        protected UpdateCacheSizeTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            processing = true;
        }

        @Override
        public Long call() throws Exception {
            return FileUtils.sizeOfDirectory(Utils.getStorageDirectory(getContext()));
        }

        @Override
        protected void onSuccess(Long size) throws Exception {
            // Sizes under 1024 bytes show "0KB". Larger sizes use the commons-io format, which
            // rounds down to a whole unit: 2,500,000 bytes is about 2.38 MB and shows as "2 MB".
            if (size < 1024) {
                cacheSize.setText("0KB");
            } else {
                cacheSize.setText(FileUtils.byteCountToDisplaySize(size));
            }
        }

        @Override
        protected void onInterrupted(Exception e) {
            logger.w("UpdateCacheSizeTask was canceled.");
        }

        @Override
        protected void onFinally() throws RuntimeException {
            processing = false;
        }

        /**
         * With force, the running task is cancelled and the flag cleared so that a new run always
         * starts. Without force, a call made during a run is ignored.
         */
        public void execute(boolean force) {
            if (force) {
                cancel(true);
                processing = false;
            }
            if (!processing) {
                execute();
            }
        }
    }
    
    /**
     * If the userService check passes, the screen finishes only when back is true. Otherwise
     * authenticateTask runs: success also finishes when back is true, an exception clears the
     * whole activity stack, and onFinally re-enables checks.
     */
    public void checkAuthentication(final boolean back){
		if (!isAuthenticating) {
			if (!userService.checkAuthentication()) {
				isAuthenticating = true;
				authenticateTask.execute(SettingsActivity.this, new AuthenticateTask.LoadCallback() {
					@Override
					protected void onSuccess() {
						if(back){
							finish();
						}
					}

					@Override
					protected void onException() {
						activityService.clearActivityStack();
					}

					@Override
					protected void onFinally() {
						isAuthenticating = false;
					}
				});
			} else {
				if(back){
					finish();
				}
			}
		}
	}
}
