/*
 * Downloads an update APK on a background thread and reports back through a main-thread handler.
 * On success it launches the installer and turns the notification into a tap-to-install entry. On
 * failure it cancels the notification and shows a quit-only dialog for mandatory updates or a
 * toast otherwise. Both outcomes stop the service. Fields set in onStartCommand are read later by
 * the handler.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import roboguice.service.RoboService;

public class AppDownloadService extends RoboService {

  private static final Logger logger = new Logger(AppDownloadService.class);

  /**
   * Values of Message.what sent from the download thread to the handler.
   */
  private static final int DOWN_COMPLETE = 0;

  private static final int DOWN_EXCEPTION = 1;

  @Inject
  private NotificationManager notificationManager;

  @Inject
  private ImageLoader imageLoader;

  @Inject
  private UserService userService;

  private Notification notification;

  private MobileAppUpdateInfo.MobileVersionState versionState;

  /**
   * Read when quitting after a failed mandatory update; false means the session is wiped first.
   */
  private boolean authenticated;

  /**
   * Assigned on the download thread before it sends its message, then read by the handler on
   * success.
   */
  private File apkFile;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    versionState = (MobileAppUpdateInfo.MobileVersionState) intent.getSerializableExtra("versionState");
    authenticated = intent.getBooleanExtra("authenticated", false);
    // Falls back to 0 when the caller passes no logo.
    int logoResId = intent.getIntExtra("logoResId", 0);

    final String appDownloading = getString(R.string.app_downloading);
    notification = new Notification(logoResId, appDownloading, System.currentTimeMillis());
    // FLAG_NO_CLEAR keeps the in-progress entry from being cleared by the user while the download
    // runs.
    notification.flags = Notification.FLAG_NO_CLEAR;
    final String appName = getString(R.string.app_name);
    notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(appName)
        .setContentText(appDownloading)
        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0)).build();
    notificationManager.notify(R.id.notify_download, notification);

    final String newestVersion = intent.getStringExtra("newestVersion");
    final String url = intent.getStringExtra("url");
    new Thread(new Runnable() {

      @Override
      public void run() {
        // For example, appName "Reader" and newestVersion "2.1" give "Reader-2.1.apk", saved under
        // temp in the app storage directory.
        String apkName = appName + "-" + newestVersion + ".apk";
        apkFile = new File(Utils.getStorageDirectory(getApplicationContext()), "temp/" + apkName);
        try {
          FileUtils.copyURLToFile(new URL(url), apkFile);
          handler.sendEmptyMessage(DOWN_COMPLETE);
        } catch (IOException e) {
          logger.e(e);
          handler.sendEmptyMessage(DOWN_EXCEPTION);
        }
      }
    }).start();

    // If the process is killed before stopSelf, the system restarts the service with the same
    // intent, and the download runs again from the start.
    return START_REDELIVER_INTENT;
  }

  /**
   * Created with the looper of the thread that builds the service, so UI work such as dialogs,
   * toasts and startActivity runs there rather than on the download thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DOWN_COMPLETE:
          Intent installIntent = new Intent(Intent.ACTION_VIEW);
          // Points the package installer at the saved file by its path.
          installIntent.setDataAndType(Uri.parse("file://" + apkFile.getPath()),
              "application/vnd.android.package-archive");
          installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(installIntent);
          PendingIntent contentIntent = PendingIntent.getActivity(AppDownloadService.this, 0,
              installIntent, 0);
          notification = Notification.Builder.recoverBuilder(AppDownloadService.this, notification)
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.dialog_success_download))
              .setContentIntent(contentIntent).build();
          notificationManager.notify(R.id.notify_download, notification);
          break;
        case DOWN_EXCEPTION:
          notificationManager.cancel(R.id.notify_download);
          String errMsg = getString(R.string.toast_download_error);
          // A mandatory update cannot be skipped, so the dialog's only button ends the process.
          if (versionState == MobileAppUpdateInfo.MobileVersionState.MUST_UPDATE) {
            new MessageDialog(AppDownloadService.this, errMsg, R.string.dialog_btn_text_quit, null,
                false, imageLoader.skinMode()) {

              @Override
              protected void onClick(int id) {
                // Wipes the session unless the caller reported an authenticated user, then kills
                // the process.
                if (!authenticated) {
                  userService.logoutAndClean();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
              }
            }.show();
          } else {
            ToastUtil.show(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
          }
          break;
      }

      // Runs after either outcome, ending the service once per download.
      stopSelf();
    }
  };
}
