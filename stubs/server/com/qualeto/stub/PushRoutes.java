/*
 * Part of the Qualeto API server stand-in: the push configuration (push/conn_info), pointing the app at the MQTT
 * broker the run or test started, and the server's side of push, publishing to a device's or a user's topic.
 */
package com.qualeto.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PushRoutes {
    private String broker;

    static PushRoutes install(QualetoServer server) {
        PushRoutes push = new PushRoutes();
        server.route("push/conn_info", request -> {
            String device = request.param("device_id");
            List<String> topics = new ArrayList<>();
            topics.add(deviceTopic(device));
            JsonNode user = server.user(request);
            if (user != null) {
                topics.add(userTopic(user.get("name").asText()));
            }
            Map<String, Object> conf = new HashMap<>();
            conf.put("server", push.broker);
            conf.put("clientId", "android-" + device);
            conf.put("topics", topics);
            return conf;
        });
        return push;
    }

    public static String deviceTopic(String deviceId) {
        return "mobile/device/" + deviceId;
    }

    public static String userTopic(String name) {
        return "mobile/user/" + name;
    }

    /** Points the push configuration at the broker (tcp://host:port). */
    public void useBroker(String url) {
        broker = url;
    }

    /** Publishes a push message to a topic, as the server does when something happens to the user. */
    public void publish(String topic, String payload) throws MqttException {
        MqttClient publisher = new MqttClient(broker, "qualeto-server", new MemoryPersistence());
        publisher.connect();
        try {
            MqttMessage message = new MqttMessage(payload.getBytes());
            message.setQos(1);
            publisher.publish(topic, message);
        } finally {
            publisher.disconnect();
            publisher.close();
        }
    }
}
