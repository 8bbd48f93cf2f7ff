/*
 * Keeps a long-lived MQTT connection in a sticky Android service, subscribes to the configured
 * topics and rebroadcasts each arriving message inside the app's own package. Start commands are
 * checked for authentication and a stop flag on the calling thread, then passed to a worker thread
 * that runs the synchronized handleStart, which loads the configuration file, builds the client,
 * and either connects or pings. A wakeup alarm broadcasts an intent that the inner PingSender
 * turns back into a start command, so the connection is rechecked on an interval that depends on
 * network type and retry count. A persisted started flag decides whether creation restarts the
 * service and whether destruction disconnects or restarts.
 */
package com.qualeto.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.MqttDatabasePersistence;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import roboguice.service.RoboService;
import roboguice.util.SafeAsyncTask;

public class PushService extends RoboService implements MqttCallback {

	private static final Logger logger = new Logger(PushService.class);

	public static final String MQTT_STOP_INTENT = "com.qualeto.android.MQTT_STOP";
	public static final String MQTT_CONF_UPDATE_INTENT = "com.qualeto.android.MQTT_CONF_UPDATE";
	public static final String MQTT_CONF_FILENAME = "mqtt";
	public static final String MQTT_MSG_RECEIVED_TOPIC = "com.qualeto.android.MSGRECVD_TOPIC";
	public static final String MQTT_MSG_RECEIVED_MSG = "com.qualeto.android.MSGRECVD_MSG";

	private static final String MQTT_PING_ACTION = "com.qualeto.android.PING";
	/**
	 * 840 seconds; while connected, pings are scheduled every 240 or 480 seconds, so traffic is
	 * sent well within this keep-alive window.
	 */
	private static final short KEEP_ALIVE_SECONDS = 60 * 14;

	@Inject
	private AlarmManager alarmManager;
	@Inject
	private PowerManager powerManager;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private UserService userService;
	@Inject
	private PreferencesHelper prefHelper;

	/**
	 * Last configuration that was loaded; compared with a freshly read file to detect changes.
	 */
	private MqttConf mqttConf;
	private MqttClient mqttClient;
	private MqttConnectOptions connectOptions;
	private MqttClientPersistence persistence;
	private MqttMessage identifyMessage;

	/**
	 * Cleared on every disconnect or lost connection, so the next connect or ping subscribes
	 * again.
	 */
	private boolean subscribed;
	/**
	 * Consecutive offline ping schedules since the last successful connect; drives the backoff in
	 * getNextPingIntervalInSeconds.
	 */
	private int retryCount;
	private PingSender pingSender;
	/**
	 * Kept so disconnectFromServer can cancel the pending alarm.
	 */
	private PendingIntent pingIntent;
	private String msgReceivedAction;

	@Override
	public void onCreate() {
		super.onCreate();

		connectOptions = new MqttConnectOptions();
		// With a persistent session the broker keeps subscriptions and queued messages for this
		// client id across reconnects.
		connectOptions.setCleanSession(false);
		connectOptions.setKeepAliveInterval(KEEP_ALIVE_SECONDS);
		connectOptions.setUserName("mobile-client");
		connectOptions.setPassword("<mqtt-password>".toCharArray());

		msgReceivedAction = getString(R.string.push_message_received_action);

		// When the flag says the service was running, a start command is sent to itself so
		// onStartCommand runs and reconnects.
		if (prefHelper.get(Boolean.class, R.id.push_service_started, false)) {
			startService(new Intent(this, PushService.class));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		doStart(intent);
		// Sticky restarts deliver a null intent, which is why every intent check below tests for
		// null.
		return START_STICKY;
	}

	private void stopService() {
		// The flag is cleared before stopSelf so onDestroy takes the disconnect branch instead of
		// restarting.
		prefHelper.save(false, R.id.push_service_started);
		stopSelf();
	}

	private void doStart(final Intent intent) {
		if (!userService.checkAuthentication()) {
			logger.d("Skip to start PushService because of no authentication.");
			stopService();
			return;
		}

		if (intent != null && intent.getBooleanExtra(MQTT_STOP_INTENT, false)) {
			logger.d("Stop PushService explicitly.");
			// The stop extra also logs the user out and clears their data before stopping.
			userService.logoutAndClean();
			stopService();
			return;
		}

		// Network work runs off the main thread; the finally block releases a wake lock held by a
		// WakefulBroadcastReceiver even if handleStart throws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handleStart(intent);
				} finally {
					if (intent != null) {
						WakefulBroadcastReceiver.completeWakefulIntent(intent);
					}
				}
			}
		}, PushService.class.getName()).start();
	}

	/**
	 * Synchronized so overlapping start threads and onDestroy's background disconnect never touch
	 * the client fields at once.
	 */
	private synchronized void handleStart(Intent intent) {
		initMqttClient(intent);

		// A null client means the configuration was missing, unreadable or the client could not be
		// built.
		if (mqttClient == null) {
			stopService();
			return;
		}

		if (!networkHelper.isBackgroundDataEnabled()) {
			logger.d("User has disabled background data.");
			// Returns without scheduling a ping, so no new alarm is set by this call.
			return;
		}

		if (isOnline()) {
			// Ping path: publish an empty message, resubscribe if needed and push back the alarm;
			// on failure, disconnect and reconnect, where connectToServer schedules the next ping
			// itself.
			if (intent != null && intent.getBooleanExtra(MQTT_PING_ACTION, false)) {
				try {
					mqttClient.publish("system/mobile/alive", new MqttMessage());
					subscribeTopics();
					scheduleNextPing();
				} catch (final Throwable e) {
					logger.e("MQTT client ping failed.", e);
					try {
						disconnect();
					} catch (final MqttException ex) {
						logger.e("MQTT client disconnect failed, retry to connect to server...", ex);
					} finally {
						connectToServer();
					}
				}
			} else {
				subscribeTopics();
			}
		} else {
			logger.d("MQTT clinet now connecting...");

			if (networkHelper.isConnected()) {
				connectToServer();
				// The receiver is registered once and stays until unregisterReceiver drops it.
				if (pingSender == null) {
					pingSender = new PingSender();
					registerReceiver(pingSender, new IntentFilter(MQTT_PING_ACTION));
				}
			} else {
				// No alarm is scheduled here; a later start command or ping alarm must retry.
				logger.d("Waiting for network available before reconnect.");
			}
		}
	}

	private void initMqttClient(Intent intent) {
		// The file is read only on the first run or when the update extra is set. A null client id
		// leaves the current setup untouched; a changed configuration tears down the old receiver
		// and client so a new one is built below.
		if (mqttConf == null || (intent != null && intent.getBooleanExtra(MQTT_CONF_UPDATE_INTENT, false))) {
			try {
				final MqttConf newConf = fileHelper.read(MQTT_CONF_FILENAME, MqttConf.class);
				if (newConf.getClientId() == null) {
					logger.d("Skip connection because MQTT configuration file is not ready.");
					return;
				}
				if (!newConf.equals(mqttConf)) {
					unregisterReceiver();
					disconnectFromServer();
					mqttClient = null;
					mqttConf = newConf;
				}
			} catch (final JacksonMapper.JacksonException e) {
				logger.e("Read MQTT configuration error.", e);
				return;
			}
		}
		if (mqttClient == null) {
			// One persistence store is reused by every client instance and is cleared only in
			// onDestroy.
			if (persistence == null) {
				persistence = new MqttDatabasePersistence(getApplicationContext());
			}
			try {
				mqttClient = new MqttClient(mqttConf.getServer(), mqttConf.getClientId(), persistence);
				mqttClient.setCallback(this);
			} catch (final MqttException e) {
				// The client stays null, so handleStart stops the service.
				logger.e("Fail to initial MQTT client with " + mqttConf.getServer() + " and clientId "
						+ mqttConf.getClientId(), e);
			}
		}
	}

	@Override
	public void onDestroy() {
		final boolean started = prefHelper.get(Boolean.class, R.id.push_service_started, false);
		unregisterReceiver();
		// A false flag means a deliberate stop: disconnect in the background and call
		// super.onDestroy only afterwards. A true flag means the system destroyed a service that
		// should run, so it starts again at once.
		if (!started) {
			new SafeAsyncTask<Void>() {
				@Override
				public Void call() throws Exception {
					synchronized (PushService.this) {
						disconnectFromServer();
						persistence = null;
					}
					return null;
				}

				@Override
				protected void onFinally() throws RuntimeException {
					PushService.super.onDestroy();
				}
			}.execute();
		} else {
			super.onDestroy();
			doStart(null);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void connectionLost(Throwable t) {
		// A partial wake lock keeps the CPU awake while deciding; doStart only spawns a thread, so
		// the lock is released before the reconnect itself finishes.
		final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				PushService.class.getName());
		wl.acquire();

		logger.d("Connection to the server[" + mqttConf.getServer() + "] lost.");

		subscribed = false;
		try {
			if (!networkHelper.isConnected()) {
				logger.d("Waiting for network available before reconnect.");
			} else {
				doStart(null);
			}
		} finally {
			wl.release();
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				PushService.class.getName());
		wl.acquire();

		try {
			// Setting the package limits delivery to receivers in this app; the payload is passed
			// as raw bytes.
			Intent intent = new Intent();
			intent.setAction(msgReceivedAction);
			intent.setPackage(getPackageName());
			intent.putExtra(MQTT_MSG_RECEIVED_TOPIC, topic);
			intent.putExtra(MQTT_MSG_RECEIVED_MSG, message.getPayload());
			sendBroadcast(intent);
			logger.d("Receive message: " + topic + ":" + new String(message.getPayload()));
			// Incoming traffic shows the link is alive, so the alarm is pushed back to a full
			// interval.
			scheduleNextPing();
		} finally {
			wl.release();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			final String[] topics = token.getTopics();
			logger.d("One new message delivered[content=" + token.getMessage() + ", topics="
					+ (topics != null ? Arrays.asList(topics) : null) + "].");
		} catch (final MqttException e) {
			logger.w("One new message delivered[topics=" + token.getTopics() + "].", e);
		}
	}

	private void subscribeTopics() {
		// Subscribes once per connection; on failure the flag stays false and the next ping
		// retries.
		if (!subscribed) {
			try {
				mqttClient.subscribe(mqttConf.getTopics().toArray(new String[mqttConf.getTopics().size()]));
				logger.d("Subscribed topics: " + mqttConf.getTopics());
				subscribed = true;
			} catch (MqttException e) {
				logger.e("Subscribe " + mqttConf.getTopics() + " fail. Retry when next signal comes.", e);
			}
		}
	}

	private void connectToServer() {
		try {
			mqttClient.connect(connectOptions);

			// A successful connect ends the backoff, so the next interval is the normal online
			// one.
			retryCount = 0;
			final boolean started = prefHelper.get(Boolean.class, R.id.push_service_started, false);
			if (!started) {
				prefHelper.save(true, R.id.push_service_started);
			}

			logger.d("MQTT client connected to server " + mqttConf.getServer() + ", clientId "
					+ mqttConf.getClientId());

			subscribeTopics();

			// The identity message is published on the alive-to-on transition only, when the flag
			// was false before this connect.
			if (!started) {
				try {
					logger.d("Sending system/mobile/on message to server.");
					mqttClient.publish("system/mobile/on", getIdentifyMessage());
				} catch (final MqttException e) {
					logger.e("Fail to publish on message to server.", e);
				}
			}
		} catch (MqttException e) {
			logger.e("Fail to connect to server " + mqttConf.getServer()
					+ ". We're going to retry when next signal comes.", e);
		} finally {
			// Runs whether or not the connect succeeded, so failures are retried by the alarm.
			scheduleNextPing();
		}
	}

	private void unregisterReceiver() {
		if (pingSender != null) {
			unregisterReceiver(pingSender);
			pingSender = null;
		}
	}

	private void disconnectFromServer() {
		// The alarm, off message and disconnect happen only for a connected client; the cached
		// identity message is dropped so a new configuration's client id is used next time.
		if (mqttClient != null && mqttClient.isConnected()) {

			alarmManager.cancel(pingIntent);

			try {
				mqttClient.publish("system/mobile/off", getIdentifyMessage());
			} catch (final MqttException e) {
				logger.e("Fail to publish off message to server.", e);
			} finally {
				identifyMessage = null;
				try {
					disconnect();
				} catch (MqttException e) {
					logger.e("MQTT client disconnect failed.", e);
				} finally {
					mqttClient = null;
				}
			}
		}
	}

	/**
	 * Caches the client id bytes (platform default charset) used for both the on and off messages.
	 */
	private MqttMessage getIdentifyMessage(){
		if (identifyMessage != null) {
			return identifyMessage;
		}

		identifyMessage = new MqttMessage(mqttConf.getClientId().getBytes());
		return identifyMessage;
	}

	private void disconnect() throws MqttException {
		mqttClient.disconnect();
		subscribed = false;
		logger.d("MQTT client disconneted from server " + mqttConf.getServer());
	}

	private void scheduleNextPing() {
		// The same action and request code 0 give the same PendingIntent each time, so setting the
		// alarm replaces the previous one.
		pingIntent = PendingIntent.getBroadcast(this, 0, new Intent(MQTT_PING_ACTION),
				PendingIntent.FLAG_UPDATE_CURRENT);

		final int nextPingInterval = getNextPingIntervalInSeconds();
		final Calendar wakeUpTime = Calendar.getInstance();
		wakeUpTime.add(Calendar.SECOND, nextPingInterval);

		alarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pingIntent);
		logger.d("Next ping will happen within " + nextPingInterval + " second.");
	}

	/**
	 * Example: connected and online gives 240 on Wi-Fi, 480 otherwise. Offline with retryCount 0
	 * gives 3 and bumps it to 1; counts 1 through 6 give 10; from 7 on, 480. No network or
	 * background data gives 3600.
	 */
	private int getNextPingIntervalInSeconds() {
		int ret;
		if (networkHelper.isConnected() && networkHelper.isBackgroundDataEnabled()) {
			if (isOnline()) {
				ret = networkHelper.isWifiConnected() ? 240 : 480;
			} else {
				// connection error
				if (retryCount == 0) {
					ret = 3;
				} else if (retryCount <= 6) {
					ret = 10;
				} else {
					ret = 480;
				}
				++retryCount;
			}
		} else {
			ret = 3600;
		}
		return ret;
	}

	private boolean isOnline() {
		return mqttClient != null && mqttClient.isConnected();
	}

	/**
	 * Server URI, client id and topic list read from the configuration file; equals compares all
	 * three fields, null-aware, to detect changes.
	 */
	public static final class MqttConf {
		private String server;
		private String clientId;
		private List<String> topics;

		MqttConf() {
			super();
		}

		public MqttConf(final String server, final String clientId, final List<String> topics) {
			this.server = server;
			this.clientId = clientId;
			this.topics = topics;
		}

		public String getServer() {
			return server;
		}

		public String getClientId() {
			return clientId;
		}

		public List<String> getTopics() {
			return topics;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
			result = prime * result + ((server == null) ? 0 : server.hashCode());
			result = prime * result + ((topics == null) ? 0 : topics.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final MqttConf other = (MqttConf) obj;
			if (clientId == null) {
				if (other.clientId != null)
					return false;
			} else if (!clientId.equals(other.clientId))
				return false;
			if (server == null) {
				if (other.server != null)
					return false;
			} else if (!server.equals(other.server))
				return false;
			if (topics == null) {
				if (other.topics != null)
					return false;
			} else if (!topics.equals(other.topics))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "MqttConf [server=" + server + ", clientId=" + clientId + ", topics=" + topics + "]";
		}

	}

	/**
	 * Handles the ping alarm: reconnects when the network is up but the client is offline, waits
	 * when there is no network, and otherwise starts a ping by passing the ping extra.
	 */
	private class PingSender extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (networkHelper.isConnected() && !isOnline()) {
				logger.d("Lost connect to the server, now reconnecting...");
				doStart(null);
			} else if (!networkHelper.isConnected()) {
				logger.d("Network is unreachable. Waiting for network available before reconnect.");
			} else {
				final Intent i = new Intent();
				i.putExtra(MQTT_PING_ACTION, true);
				doStart(i);
			}
		}
	}
}
