/*
 * Refreshes app state by asking UserService to check authentication, then loads HTTP extra headers
 * from the app's manifest metadata when none are set yet. Both collaborators arrive by field
 * injection, so check only works after injection has run.
 */
package com.qualeto.android.model.service;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Map;

public class AppStateService {
    private AbstractMainApplication application;
    
    @Inject
    private HttpHelper httpHelper;
    
    @Inject
    private UserService userService;
    
    public AppStateService(AbstractMainApplication application){
        this.application = application;
    }
    
    public void check(){
        userService.checkAuthentication();
        Map<String, Object> extraHeaders = httpHelper.getExtraHeaders();
        // Headers load only while unset or empty; once non-empty, later calls leave them alone.
        if(extraHeaders == null || extraHeaders.isEmpty()){
            try {
                ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);
                httpHelper.setExtraHeaders(application.moduleConfig().getHttpExtraHeaders(appInfo.metaData));
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package should always be found, so a failure here is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }
}
