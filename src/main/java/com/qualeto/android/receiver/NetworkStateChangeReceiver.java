/*
 * Reacts to connectivity broadcasts by logging the new state and showing a network-unavailable
 * toast when the broadcast reports no connectivity.
 */
package com.qualeto.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
  private static final Logger logger = new Logger(NetworkStateChangeReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without this extra counts as connected, so no toast is shown for it.
    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    logger.d("Network state changed, connected: " + !noConnectivity);
    if (noConnectivity) {
      ToastUtil.show(context, R.string.network_unavailable, Toast.LENGTH_SHORT);
    }
  }

}
