/*
 * Turns push broadcasts carrying a JSON payload into status-bar notifications. handleReceive
 * decodes the byte extra as a string, and parseData reads the message text and type. It then asks
 * an overridable handler for the Intent to open and posts under one fixed id per type, so a newer
 * message replaces the older one of the same kind. A handler returning null suppresses the
 * notification, and malformed JSON is logged and dropped.
 */
package com.qualeto.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.receiver.RoboBroadcastReceiver;

public class BaseMessageReceiver extends RoboBroadcastReceiver {

  private static final Logger logger = new Logger(BaseMessageReceiver.class);

  @Inject
  private NotificationManager notificationManager;

  @Override
  protected void handleReceive(Context context, Intent intent) {
    byte[] payload = intent.getByteArrayExtra("com.qualeto.android.MSGRECVD_MSG");
    if (payload == null) {
      return;
    }

    // Decodes with the platform default charset.
    String dataStr = new String(payload);
    try {
      parseData(context, dataStr);
    } catch (JSONException e) {
      logger.w("Received unknown data string: " + dataStr);
    }
  }

  private void parseData(Context context, String dataStr) throws JSONException {
    JSONObject data = new JSONObject(dataStr);
    // optString gives an empty string for a missing key, so the text may be blank. getString on
    // itemId or notificationType throws instead, and handleReceive catches that.
    String message = data.optString("message");
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(message)
        .setWhen(System.currentTimeMillis())
        .setTicker(message)
        .setAutoCancel(true);

    // A missing type reads as an empty string and falls to the unsupported branch.
    String type = data.optString("type");
    Intent notifyIntent;
    int notificationId;
    if (type.equals("news")) {
      notifyIntent = handleNewsMessage(context, data.getString("itemId"), message);
      if (notifyIntent == null) {
        return;
      }
      notificationId = R.id.notify_news;
    } else if (type.equals("notification")) {
      String notificationType = data.getString("notificationType");
      notifyIntent = handleNotificationMessage(context, notificationType);
      if (notifyIntent == null) {
        return;
      }
      notificationId = R.id.notify_notification;
    } else {
      logger.w("Unsupport message data received: " + dataStr);
      return;
    }

    // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent matching this intent
    // gets the new extras instead of a second one being created.
    PendingIntent resultPendingIntent =
        PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(resultPendingIntent);
    notificationManager.notify(notificationId, builder.getNotification());
  }

  protected Intent handleNewsMessage(Context context, String itemId, String message) {
    return BaseArticleActivity.createDefaultIntent(context, new ArticleInfo(itemId, message));
  }

  /**
   * An empty type opens the main component with skipCover set, and "FOLLOWED" opens the user
   * component. Any other value returns null, so parseData posts nothing.
   */
  protected Intent handleNotificationMessage(Context context, String notificationType) {
    Intent notifyIntent = null;
    if ("".equals(notificationType)) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("skipCover", true);
      bundle.putString("notificationType", notificationType);
      notifyIntent = Utils.createIntent(context, R.string.uri_main_component, bundle);
      notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    } else if ("FOLLOWED".equals(notificationType)) {
      notifyIntent = Utils.createIntent(context, R.string.uri_user_component,
              BaseUserActivity.createBundle(null));
      notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    return notifyIntent;
  }

}
