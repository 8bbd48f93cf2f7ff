/*
 * Answers connectivity questions from the system connectivity and Wi-Fi services, which are looked
 * up once in the constructor of this singleton. isConnected and isWifiConnected both read the
 * active network, so with no active network both return false. getMacAddress returns null when
 * Wi-Fi has no connection info.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class NetworkHelper {
	private final ConnectivityManager connectivityManager;
	private final WifiManager wifiManager;

	@Inject
	public NetworkHelper(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWifiConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A connected non-Wi-Fi network returns false here, even though isConnected returns true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isBackgroundDataEnabled() {
		return connectivityManager.getBackgroundDataSetting();
	}

	public String getMacAddress() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}
}
