/*
 * On each broadcast, holds a partial wake lock, tagged with PushService's class name, while it
 * hands the work to PushService through startWakefulService. The finally block releases this
 * receiver's own lock even if the start call throws, so the lock spans only the hand-off.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.inject.Inject;
import com.qualeto.android.service.PushService;

import roboguice.receiver.RoboBroadcastReceiver;

public class MqttSignalReceiver extends RoboBroadcastReceiver {

  @Inject
  private PowerManager powerManager;

  @Override
  protected void handleReceive(Context context, Intent intent) {
    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        PushService.class.getName());
    wl.acquire();
    try {
      // the service releases the wake lock this starts once it has handled the intent
      WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, PushService.class));
    } finally {
      wl.release();
    }
  }

}
