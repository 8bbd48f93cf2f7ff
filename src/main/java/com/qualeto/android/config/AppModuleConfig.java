/*
 * Module configuration for this app that adds an app-id header to the ones the base class builds.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public class AppModuleConfig extends ModuleConfig {
    public AppModuleConfig(Context context) {
        super(context);
    }

    @Override
    public Map<String, Object> getHttpExtraHeaders(Bundle metaData) {
        // Reuses the base map, so the base class's store header is kept alongside the new one.
        Map<String, Object> extraHeaders = super.getHttpExtraHeaders(metaData);
        extraHeaders.put("X-Auto-App-Id", metaData.getString("QUALETO_AUTO_APP_ID"));

        return extraHeaders;
    }
}
