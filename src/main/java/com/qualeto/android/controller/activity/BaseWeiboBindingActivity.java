/*
 * Lets the logged-in user link or manage SINA and QQ accounts. Each button is labelled from the
 * user's detail info: linked apps get the sync-setting label, others the unbinding label. Tapping
 * a linked app opens its setting screen; tapping an unlinked one starts SINA single sign-on, whose
 * result arrives in onActivityResult and is sent to the server, or loads an authorize URL for QQ.
 * A successful SSO binding reloads the labels and sets RESULT_OK for the caller.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BindBySSOTask;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseWeiboBindingActivity extends TrackedRoboActivity {

    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    /**
     * Created only when SINA single sign-on starts, and kept so onActivityResult can pass the
     * result back to it.
     */
    private SinaSSOHelper ssoHelper;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_binding);

        initTopBar();
        updateBindingState();
    };

    protected abstract void initTopBar();

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are compared with the id cast to short, so they only match if the starting
        // call used the same truncated value.
        if (requestCode == (short) R.id.request_code_weibo_oauth_activity) {
            // Only the SINA or QQ OAuth result codes trigger a reload of the labels; other results
            // are ignored.
            if (resultCode == R.id.result_code_sina_oauth
                    || resultCode == R.id.result_code_qq_oauth) {
                updateBindingState();
            }
        } else if (requestCode == (short) R.id.request_code_sina_sso) {
            if (ssoHelper != null) {
                ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
            } else {
                ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    private void updateBindingState() {
        // Passes true as the task's flag, unlike the click handlers, which pass it only when the
        // tapped button has no text.
        loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                Map<MobileSocialConnectApp, String> appUserNames = userDetailInfo.getUserDetail()
                        .getAppUserNames();
                Button sinaWeibo = (Button) findViewById(R.id.sina_weibo);
                Button qqWeibo = (Button) findViewById(R.id.qq_weibo);
                // Only the presence of an app key matters; the stored user name itself is not
                // used.
                if (appUserNames.containsKey(MobileSocialConnectApp.SINA)) {
                    sinaWeibo.setText(R.string.weibo_sync_setting);
                    sinaWeibo.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
                } else {
                    sinaWeibo.setText(R.string.unbinding_weibo);
                    sinaWeibo.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
                }

                if (appUserNames.containsKey(MobileSocialConnectApp.QQ)) {
                    qqWeibo.setText(R.string.weibo_sync_setting);
                    qqWeibo.setBackgroundResource(R.drawable.ic_btn_state_2_bg);
                } else {
                    qqWeibo.setText(R.string.unbinding_weibo);
                    qqWeibo.setBackgroundResource(R.drawable.ic_btn_state_1_bg);
                }
            }
        });
    }

    private void checkAuthResult(JsonNode responseNode) throws JacksonMapper.JacksonException {
        // The response's error field decides the outcome: null means success.
        String errorMsg = jacksonMapper.fromJson(responseNode, String.class, "error");
        if (errorMsg == null) {
            updateBindingState();
            // RESULT_OK tells the activity that started this one that a binding was made.
            setResult(RESULT_OK);
        } else {
            ToastUtil.show(this, errorMsg, Toast.LENGTH_LONG);
        }
    }

    public void clickForSinaAuth(View view) {
        // The flag is true only while the button's text is empty; the callback then branches on
        // whether SINA is already linked.
        loadUserDetailInfoTask.execute(this, ((Button) view).getText().length() == 0,
                new LoadUserDetailInfoTask.LoadCallback() {
                    @Override
                    protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                        if (userDetailInfo.getUserDetail().getAppUserNames()
                                .containsKey(MobileSocialConnectApp.SINA)) {
                            Bundle bundle = new Bundle();
                            // The setting screen receives the app's enum name under the key app.
                            bundle.putString("app", MobileSocialConnectApp.SINA.name());
                            Utils.startActivity(context, R.string.uri_weibo_setting_component,
                                    bundle);
                        } else {
                            // The helper is stored before authorize runs so the result delivered
                            // to onActivityResult can reach it.
                            ssoHelper = new SinaSSOHelper(BaseWeiboBindingActivity.this);
                            ssoHelper.authorize(new SinaSSOAuthCallback() {
                                @Override
                                public void onComplete(Map<String, Object> params) {
                                    // The params from SSO are posted to the tool/sso path for
                                    // SINA, and the reply is checked by checkAuthResult.
                                    new BindBySSOTask(BaseWeiboBindingActivity.this,
                                            "tool/sso?app=SINA") {
                                        @Override
                                        protected void onSuccess(JsonNode responseNode) throws Exception {
                                            checkAuthResult(responseNode);
                                        }
                                    }.execute(params);
                                }

                                @Override
                                public void onError(String error) {
                                    // SSO errors only show a toast; no other login route is tried.
                                    ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling SSO starts the authorize-URL task for SINA
                                    // instead.
                                    new LoadAuthorizeUrlTask(context, MobileSocialConnectApp.SINA)
                                            .execute();
                                }
                            });
                        }
                    }
                });
    }

    public void clickForQQAuth(View view) {
        loadUserDetailInfoTask.execute(this, ((Button) view).getText().length() == 0,
                new LoadUserDetailInfoTask.LoadCallback() {
                    @Override
                    protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                        if (userDetailInfo.getUserDetail().getAppUserNames()
                                .containsKey(MobileSocialConnectApp.QQ)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("app", MobileSocialConnectApp.QQ.name());
                            Utils.startActivity(context, R.string.uri_weibo_setting_component,
                                    bundle);
                        } else {
                            // QQ has no SSO path here and always goes through the authorize-URL
                            // task when unlinked.
                            new LoadAuthorizeUrlTask(context, MobileSocialConnectApp.QQ).execute();
                        }
                    }
                });
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // skinMode is not read; the same backgrounds and title colours are applied for every mode.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);

        Utils.updateViewBackgroundResource(findViewById(R.id.layout_sina),
                R.drawable.round_corner_item_single_bg_night);
        Utils.updateViewBackgroundResource(findViewById(R.id.layout_qq),
                R.drawable.round_corner_item_single_bg_night);
        
        ((TextView) findViewById(R.id.sina_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
        ((TextView) findViewById(R.id.qq_weibo_title)).setTextColor(getResources().getColor(R.color.color_4));
    }
}
