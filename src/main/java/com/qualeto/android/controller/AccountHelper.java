/*
 * Drives the account entry points of an activity: password login, two third-party login flows and
 * registration. Each entry wraps its work in an AccountAuthenticationHandler, which first asks the
 * user to stop a running offline download service and only then runs the flow. Successful logins
 * run the optional LoginCallback; the SSO flow stores its helper in a field so the activity's
 * result can be forwarded back to it.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseRegistrationActivity;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoginBySSOTask;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

public class AccountHelper {
    private Activity activity;
    /**
     * Never read here; it is handed on to LoginTask, LoadAuthorizeUrlTask, the registration launch
     * and processAfterLogin.
     */
    private boolean remainInCurrentActivity;
    private ActivityService activityService;
    private LoginCallback loginCallback;

    private SinaSSOHelper ssoHelper;

    public AccountHelper(Activity activity, ActivityService activityService, boolean remainInCurrentActivity) {
        this.activity = activity;
        this.remainInCurrentActivity = remainInCurrentActivity;
        this.activityService = activityService;
    }

    /**
     * Only valid after loginBySina has begun, since that is where ssoHelper is assigned; before
     * then it is null.
     */
    public void onAuthorizeResult(int requestCode, int resultCode, Intent data) {
        ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
    }

    public void login(final String email, final String password, SkinMode skinMode) {
        new AccountAuthenticationHandler(activity, skinMode) {
            @Override
            protected void doAuthentication() {
                // Email is checked before password; on any failure only the first error is toasted
                // and no task starts.
                ValidatorHelper validatorHelper = new ValidatorHelper();
                validatorHelper.validate(ValidatorHelper.EMAIL_VALIDATOR, email).validate(
                        ValidatorHelper.PASSWORD_VALIDATOR, password);
                if (validatorHelper.hasError()) {
                    ToastUtil.show(activity, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
                    return;
                }

                new LoginTask(activity, remainInCurrentActivity) {
                    @Override
                    protected void afterLogin() {
                        if (loginCallback != null) {
                            loginCallback.afterLogin();
                        }
                        super.afterLogin();
                    }
                }.execute(email, password);
            }
        }.performAuthentication();
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public void loginBySina(SkinMode skinMode) {
        new AccountAuthenticationHandler(activity, skinMode) {
            @Override
            protected void doAuthentication() {
                // A new helper per attempt replaces any earlier one, so onAuthorizeResult reaches
                // the latest.
                ssoHelper = new SinaSSOHelper(activity);
                ssoHelper.authorize(new SinaSSOAuthCallback() {

                    @Override
                    public void onComplete(Map<String, Object> ssoParams) {
                        new LoginBySSOTask(activity) {
                            @Override
                            protected void afterLogin() {
                                activityService.processAfterLogin(context, remainInCurrentActivity);
                                if (loginCallback != null) {
                                    loginCallback.afterLogin();
                                }
                            }
                        }.execute(ssoParams);
                    }

                    @Override
                    public void onError(String message) {
                        ToastUtil.show(activity, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onCancel() {
                        new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.SINA, remainInCurrentActivity)
                                .execute();
                    }
                });
            }
        }.performAuthentication();
    }

    public void loginByQQ(SkinMode skinMode) {
        new AccountAuthenticationHandler(activity, skinMode) {
            @Override
            protected void doAuthentication() {
                // This provider goes straight to the authorize-URL flow, with no SSO step.
                new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.QQ, remainInCurrentActivity).execute();
            }
        }.performAuthentication();
    }

    public void register(SkinMode skinMode) {
        new AccountAuthenticationHandler(activity, skinMode) {
            @Override
            protected void doAuthentication() {
                BaseRegistrationActivity.startFrom(activity, remainInCurrentActivity, null);
            }
        }.performAuthentication();
    }

    /**
     * Template for the login entry points: subclasses put the flow in doAuthentication and callers
     * start it with performAuthentication.
     */
    private abstract static class AccountAuthenticationHandler {
        private Context context;
        private SkinMode skinMode;

        public AccountAuthenticationHandler(Context context, SkinMode skinMode) {
            this.context = context;
            this.skinMode = skinMode;
        }

        public void performAuthentication() {
            // The service is looked up by class name; if it runs in the foreground, a confirm
            // dialog is shown and, on confirm, the service is stopped before doAuthentication
            // runs. If onConfirm is never called, no flow starts.
            if (Utils.isServiceForeground(context, "com.qualeto.android.service.OfflineDownloadService")) {
                new MessageDialog.ConfirmDialogBuilder(context, R.string.offline_download_stop_notice, skinMode) {
                    @Override
                    protected void onConfirm() {
                        context.stopService(Utils.createIntent(context,
                                R.string.uri_offline_download_service_component, null));
                        doAuthentication();
                    }
                }.show();
            } else {
                doAuthentication();
            }
        }

        protected abstract void doAuthentication();
    }

    /**
     * Optional hook set via setLoginCallback; a null callback is simply skipped.
     */
    public interface LoginCallback {
        void afterLogin();
    }
}
