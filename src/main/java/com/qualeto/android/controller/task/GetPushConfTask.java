/*
 * Fetches this device's push connection settings (server, client id and topics) and stores them in
 * the "mqtt" file. On success it starts PushService with an update flag so the service can pick up
 * the new settings. A failed attempt re-executes the task until the retry limit is reached.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.service.PushService;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class GetPushConfTask extends QualetoAsyncTask<Void> {
    /**
     * With a limit of 3, the failure counter goes 1 and 2, each followed by a retry; at 3 it
     * stops, so there are at most three attempts in total.
     */
    private static final int RETRY_COUNT_LIMIT = 3;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private HttpHelper httpHelper;
    /**
     * Counts failed attempts; it lives on the instance, so the count carries across the
     * re-executions started in processOwnException.
     */
    private int tryCount;

    public GetPushConfTask(Context context) {
        super(context);
        setBackgroundWork(true);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("device_id", userService.getDeviceId());
        JsonNode rootNode = httpHelper.get("push/conn_info", httpParams);
        PushService.MqttConf conf = new PushService.MqttConf(
                jacksonMapper.fromJson(rootNode, String.class, "server"),
                jacksonMapper.fromJson(rootNode, String.class, "clientId"),
                jacksonMapper.fromJson(rootNode, new TypeReference<List<String>>() {
                }, "topics"));
        // The "mqtt" name is one of the files ClearCacheTask keeps, so a cache clear leaves this
        // configuration in place.
        fileHelper.write(conf, "mqtt");
        return null;
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        tryCount++;
        if (tryCount < RETRY_COUNT_LIMIT) {
            // Re-runs the same instance instead of a new task, so tryCount keeps growing across
            // attempts.
            execute();
        }
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        Intent startIntent = new Intent(context, PushService.class);
        // Tells the started service that the configuration has changed.
        startIntent.putExtra("com.qualeto.android.MQTT_CONF_UPDATE", true);
        context.startService(startIntent);
    }
}
