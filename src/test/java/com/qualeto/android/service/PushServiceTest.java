/*
 * Tests the MQTT push service against a real mosquitto broker, started for each test on a free
 * local port. The fake server is pointed at that broker, and a separate watcher client records
 * every system/mobile/# message as "topic payload", including the on and off messages for
 * android-<deviceId>. Each test gets the push configuration through GetPushConfTask and starts
 * PushService with the intent that task started. It waits for the on message before publishing to
 * the device topic and reading the notifications raised.
 */
package com.qualeto.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_9LWVAff.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.stub.PushRoutes;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class PushServiceTest extends AppTestCase {
    /**
     * An external process; stopBroker destroys it and waits for it to exit, so no broker outlives
     * its test.
     */
    private Process broker;
    private MqttClient watcher;
    private final List<String> announced = new CopyOnWriteArrayList<>();
    private String deviceId;
    private String brokerUrl;

    @Before
    public void startBroker() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is read and released for
        // mosquitto to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        // One listener on the loopback address and that port, accepting clients without
        // credentials.
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        // Output goes to a temp file, so the process never waits on a pipe nobody reads.
        broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(File.createTempFile("mosquitto", ".log")).start();
        String url = brokerUrl = "tcp://127.0.0.1:" + port;
        // From here the push configuration the fake server hands out names this broker.
        server.push.useBroker(url);
        // Android answers true since 4.0; Robolectric's default is false
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        watcher = new MqttClient(url, "watcher", new MemoryPersistence());
        // The broker needs a moment to start listening, so connect is retried every 100 ms. After
        // 52 failed tries (i from 0 to 51) the last error is thrown.
        for (int i = 0; !watcher.isConnected(); i++) {
            try {
                watcher.connect();
            } catch (Exception e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Joining topic and payload with a space gives strings like "system/mobile/on
        // android-<deviceId>", the form the tests wait for.
        watcher.subscribe("system/mobile/#", (topic, message) -> announced.add(topic + " " + message));

        UserService userService = inject(UserService.class);
        deviceId = userService.getDeviceId();
        // Stores Alice's session together with this device id; the configuration's topics then
        // include her user topic after the device topic.
        userService.updateUserInfo(new UserService.AppUserInfo(server.signIn("alice"), deviceId));
    }

    @After
    public void stopBroker() throws Exception {
        // The watcher disconnects first, while the broker is still there to accept it.
        watcher.disconnect();
        broker.destroy();
        broker.waitFor();
    }

    /** Gets the push configuration the way the main screen does: the intent it starts the service with. */
    private Intent confUpdate() throws Exception {
        new GetPushConfTask(app).execute();
        // peek waits without consuming; getNextStartedService then takes the intent, so a later
        // confUpdate sees only the next start.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra(PushService.MQTT_CONF_UPDATE_INTENT, false));
        return start;
    }

    /** Gets the push configuration the way the main screen does and starts the service it asks for. */
    private ServiceController<PushService> startPush() throws Exception {
        // create then startCommand(0, 1) runs onStartCommand with the conf-update intent. The on
        // message at the broker shows the service's client has connected.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, confUpdate()).create()
                .startCommand(0, 1);
        waitFor(() -> announced.contains("system/mobile/on android-" + deviceId));
        return service;
    }

    /** Clears the notifications, publishes the messages in order and waits for the notification of the last one. */
    private Notification publishAndWait(int notificationId, String... payloads) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears old notifications so the wait below ends only on one posted for these payloads,
        // not on an earlier one with the same id.
        notifications.cancelAll();
        for (String payload : payloads) {
            server.push.publish(PushRoutes.deviceTopic(deviceId), payload);
        }
        waitFor(() -> shadowOf(notifications).getNotification(notificationId) != null);
        return shadowOf(notifications).getNotification(notificationId);
    }

    @Test
    public void confFromTheServerLandsInTheFileAndStartsTheService() throws Exception {
        startPush();

        // Reads the configuration back from the file named by MQTT_CONF_FILENAME: the client id is
        // android-<deviceId>, and the topics are the device topic, then Alice's user topic, in
        // that order.
        PushService.MqttConf conf = inject(FileHelper.class).read(PushService.MQTT_CONF_FILENAME, PushService.MqttConf.class);
        assertEquals("android-" + deviceId, conf.getClientId());
        assertEquals(List.of(PushRoutes.deviceTopic(deviceId), PushRoutes.userTopic("alice")), conf.getTopics());
    }

    @Test
    public void pushedMessagesShowTheirNotifications() throws Exception {
        startPush();

        Notification news = publishAndWait(R.id.notify_news,
                "{\"type\":\"news\",\"itemId\":\"a1\",\"message\":\"Phones get lighter\"}");
        // A news message's notification opens ArticleActivity.
        Intent article = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());

        // An empty notificationType opens MainActivity with skipCover set and the empty type
        // passed on.
        Intent main = shadowOf(publishAndWait(R.id.notify_notification,
                "{\"type\":\"notification\",\"notificationType\":\"\",\"message\":\"New comment\"}").contentIntent)
                .getSavedIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("skipCover", false));
        assertEquals("", main.getStringExtra("notificationType"));

        // A FOLLOWED notification opens UserActivity instead.
        Intent user = shadowOf(publishAndWait(R.id.notify_notification,
                "{\"type\":\"notification\",\"notificationType\":\"FOLLOWED\",\"message\":\"Bob follows you\"}")
                .contentIntent).getSavedIntent();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
    }

    @Test
    public void importantNewsOffShowsNoNewsNotification() throws Exception {
        String news = "{\"type\":\"news\",\"itemId\":\"a1\",\"message\":\"News\"}";
        startPush();
        // Shows a news notification appears while the preference is still on, so its absence later
        // is down to the preference.
        publishAndWait(R.id.notify_news, news);

        // Saves false under the push_important_news preference id.
        inject(PreferencesHelper.class).save(false, R.id.push_important_news);
        // the same news, then a message that shows: once it is shown, the news has been handled
        publishAndWait(R.id.notify_notification, news,
                "{\"type\":\"notification\",\"notificationType\":\"\",\"message\":\"Later\"}");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.notify_news));
    }

    @Test
    public void aNewConfReachesAServiceWhoseClientCouldNotConnect() throws Exception {
        server.push.useBroker("tcp://127.0.0.1:1"); // no broker there
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, confUpdate()).create()
                .startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null); // the failed connect schedules its retry

        server.push.useBroker(brokerUrl);
        // The same service instance gets a second conf update as start id 2. The on message at the
        // working broker shows that the new configuration made its client connect.
        service.withIntent(confUpdate()).startCommand(0, 2);

        waitFor(() -> announced.contains("system/mobile/on android-" + deviceId));
    }

    @Test
    public void aConnectivityChangeKeepsTheDeviceAwakeUntilTheServiceHasHandledIt() throws Exception {
        ServiceController<PushService> service = startPush();

        // Idling the main looper lets the app handle the broadcast. It leaves a held wake lock and
        // an intent for the service behind.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Delivers that intent to the service. The lock must be released only after the service
        // has handled it, which the wait checks.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        waitFor(() -> !wakeLock.isHeld());
    }

    @Test
    public void stoppingAnnouncesOffAndDisconnects() throws Exception {
        ServiceController<PushService> service = startPush();

        // The stop extra goes through onStartCommand before destroy. The off message and failed
        // authentication are then checked.
        service.withIntent(new Intent(app, PushService.class).putExtra(PushService.MQTT_STOP_INTENT, true)).startCommand(0, 2);
        service.destroy();

        waitFor(() -> announced.contains("system/mobile/off android-" + deviceId));
        assertFalse(inject(UserService.class).checkAuthentication());
    }
}
