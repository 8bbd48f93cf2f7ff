/*
 * Finishes a social-account login after web-view OAuth: startAuthorize runs an AuthorizeTask with
 * the access parameters, and when the reply holds a user it applies the session cookie, updates
 * the stored login info and hands control to the activity service. One flag,
 * remainInCurrentActivity, is read from the extras in onCreate and written back in
 * onSaveInstanceState so it survives recreation. The flag decides whether a provider-specific
 * result code is set and is passed to processAfterLogin. Whether tokenSecret is null picks the
 * provider: null means SINA, anything else QQ.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseWeiboConnectActivity extends WebViewOAuthActivity {
    /**
     * The same key serves both the launching extra and the saved-state entry, so a recreated
     * activity reads back what onSaveInstanceState wrote.
     */
    private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";

    @Inject
    private ActivityService activityService;

    private boolean remainInCurrentActivity;
    @Inject
    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getExtras(savedInstanceState);
        // With no extras the flag keeps its default of false.
        if (extras != null) {
            remainInCurrentActivity = extras.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);
        }
        activityService.add(this, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, remainInCurrentActivity);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void startAuthorize(Map<String, Object> mAccessParams) {
        // The same tokenSecret test chooses the result code below, so provider and result code
        // always agree.
        MobileSocialConnectApp app = (tokenSecret == null ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ);
        new AuthorizeTask(this, app) {
            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                // The user comes from the reply's "user" field; if it is null, nothing else in
                // this callback runs, so no cookie, result or login update is applied.
                MobileUser loginUser = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(result, MobileUser.class, "user");
                if (loginUser != null) {
                    String cookie = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(result, String.class, "cookie");
                    // The cookie is set on the shared HTTP helper before processAfterLogin and
                    // updateUserInfo run.
                    httpHelper.setCookie(cookie);
                    UserService.LoginUserInfo info = new UserService.LoginUserInfo(loginUser,
                            BaseWeiboConnectActivity.this.jacksonMapper.fromJson(result, String.class, "email"), cookie,
                            userService.getDeviceId());
                    // A result code is set only when the caller asked to stay in the current
                    // activity; it tells the caller which provider logged in.
                    if (remainInCurrentActivity) {
                        setResult(tokenSecret == null ? R.id.result_code_sina_oauth : R.id.result_code_qq_oauth);
                    }
                    activityService.processAfterLogin(context, remainInCurrentActivity);
                    userService.updateUserInfo(info);
                }
            }
        }.execute(mAccessParams);
    }
}
