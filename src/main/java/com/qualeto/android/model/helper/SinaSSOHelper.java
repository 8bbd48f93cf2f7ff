/*
 * Runs single sign-on through an installed provider app. authorize binds a remote SSO service,
 * reads the provider's package and activity names from it, checks that app's signing certificate,
 * then launches the activity for a result. The host activity must pass its activity result to
 * onAuthorizeResult, which turns the returned extras into a token map, a cancel or an error
 * through the callback that authorize stored. The package and activity names are static, so every
 * helper instance shares them, and each successful service connection overwrites them.
 */
package com.qualeto.android.model.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sina.sso.RemoteSSO;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SinaSSOHelper {
    
    private static final Logger logger = new Logger(SinaSSOHelper.class);
    
    /**
     * Host activity used to bind the service, look up packages and launch the provider; results
     * return to this activity.
     */
    private Activity activity;
    
    /**
     * Set by authorize and used both by the service callbacks and by onAuthorizeResult, so
     * authorize must run before any result is handled.
     */
    private SinaSSOAuthCallback authCallback;
    
    /**
     * Filled in onServiceConnected and read by startSingleSignOn, which therefore only works after
     * a connection has supplied both names.
     */
    private static String ssoPackageName;
    
    private static String ssoActivityName;
    
    // Signing certificate expected on the app that handles the SSO intent
    private static final String WEIBO_SIGNATURE = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";
    
    public SinaSSOHelper(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Builds an explicit intent for the provider activity, adds the app key and redirect extras,
     * and launches it only if the signature check passes; returns false when the check fails or no
     * activity can be started.
     */
    private boolean startSingleSignOn() {
        boolean didSucceed = true;
        Intent intent = new Intent();
        intent.setClassName(ssoPackageName, ssoActivityName);
            
        intent.putExtra("appKey", "YOUR_SINA_APP_KEY");
        intent.putExtra("redirectUri", "http://www.redirect.example");

        // The check runs before launch, so the extras never go to an app whose certificate does
        // not match.
        if (!validateAppSignatureForIntent(
            activity, intent)) {
            return false;
        }

        try {
            // The result arrives in the host activity's onActivityResult under this request code.
            activity.startActivityForResult(intent, (short)R.id.request_code_sina_sso);
        } catch (ActivityNotFoundException e) {
            didSucceed = false;
        }

        return didSucceed;
    }
    
    /**
     * Resolves the intent to the app that would handle it and compares each of its signing
     * certificates, in char-string form, with the expected constant; returns false when nothing
     * resolves, the package is not found or no certificate matches.
     */
    private boolean validateAppSignatureForIntent(Activity activity, Intent intent) {
        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return false;
        }

        String packageName = resolveInfo.activityInfo.packageName;

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // One matching certificate is enough to accept the app.
            for (Signature signature : packageInfo.signatures) {
                if (WEIBO_SIGNATURE.equals(signature.toCharsString())) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return false;
    }
    
    /**
     * A failed bind, a failed remote call, a lost connection or a failed launch each end in
     * onCancel; success is reported later through onAuthorizeResult.
     */
    public void authorize(SinaSSOAuthCallback listener) {
        authCallback = listener;
        boolean bindSucceeded = bindRemoteSSOService(new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost connection to the provider is reported as a user cancel, not an error.
                authCallback.onCancel();
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                RemoteSSO remoteSSOservice = RemoteSSO.Stub.asInterface(service);
                try {
                    // These must be stored before startSingleSignOn runs, because it builds its
                    // intent from the static fields.
                    ssoPackageName = remoteSSOservice.getPackageName();
                    ssoActivityName = remoteSSOservice.getActivityName();
                } catch (RemoteException e) {
                    logger.e(e);
                    // Unbinding uses the application context, which is the same context
                    // bindRemoteSSOService bound with.
                    activity.getApplication().unbindService(this);
                    authCallback.onCancel();
                    return;
                }
                Intent intent = new Intent();
                intent.setClassName(ssoPackageName, ssoActivityName);
                boolean singleSignOnStarted = startSingleSignOn();
                // The service only supplies the names, so it is unbound right after the launch
                // attempt, whether or not the launch succeeded.
                activity.getApplication().unbindService(this);
                if (!singleSignOnStarted) {
                    authCallback.onCancel();

                }
            }
        });
        // bindService returns false when no service handles the action, so the caller learns at
        // once that SSO is unavailable.
        if(!bindSucceeded){
            authCallback.onCancel();
        }
        
    }
    
    private boolean bindRemoteSSOService(ServiceConnection conn){
        Context context = activity.getApplicationContext();
        // An implicit action intent, resolved to whatever installed app exports this service.
        Intent intent = new Intent("com.sina.weibo.remotessoservice");
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection
        // callbacks arrive later on the main thread.
        return context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * RESULT_OK carries either an error or a token, and RESULT_CANCELED is a cancel or an error
     * depending on whether data is present; any other result code triggers no callback.
     */
    public void onAuthorizeResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String error = data.getStringExtra("error");
            if(error==null){
                // Falls back to error_type when the error extra is absent.
                error = data.getStringExtra("error_type");
            }
            if (error != null) {
                // Either denial value means the user declined, so it is reported as a cancel
                // rather than an error.
                if (error.equals("access_denied")
                        || error.equals("OAuthAccessDeniedException")) {
                    logger.d("Weibo-authorize : Login canceled by user.");
                    authCallback.onCancel();
                } else {
                    String description = data.getStringExtra("error_description");
                    if (description != null)
                        error = (new StringBuilder()).append(error).append(":").append(description).toString();
                    logger.d((new StringBuilder()).append("Weibo-authorize : Login failed: ").append(error).toString());
                    
                    authCallback.onError(error);
                }
            } else {
                String accessToken = data.getStringExtra("access_token");
                if (!TextUtils.isEmpty(accessToken)) {
                    String expireValue = data.getStringExtra("expires_in");
                    if (expireValue != null) {
                        // expires_in is in seconds. "0" means no expiry and stays 0; otherwise it
                        // becomes an absolute time in milliseconds, e.g. "3600" at now = 1,000,000
                        // gives 1,000,000 + 3,600,000 = 4,600,000.
                        Long expire = "0".equals(expireValue) ? 0L : System.currentTimeMillis() + Long.parseLong(expireValue) * 1000L;
                        // A value of 0 always passes. Any other value passes only while it is
                        // still in the future, so a negative expires_in ends in onCancel.
                        if ((expire.longValue() == 0L || System
                                .currentTimeMillis() < expire.longValue())) {
                            String refreshToken = data.getStringExtra("refresh_token");
                            logger.w((new StringBuilder()).append(
                                    "Weibo-authorize : Login Success! expires = ").append(
                                                    expire).toString());
                            // The listener reads these three keys; refreshToken may be null when
                            // the extra is absent.
                            Map<String, Object> values = new HashMap<String, Object>();
                            values.put("accessToken", accessToken);
                            values.put("expire", expire);
                            values.put("refreshToken", refreshToken);
                            authCallback.onComplete(values);
                        } else {
                            authCallback.onCancel();
                        }
                    } else {
                        logger.w("Weibo-authorize : Expire time is null");
                        authCallback.onCancel();
                    }
                } else {
                    logger.d("Weibo-authorize : Failed to receive access token by SSO");
                    authCallback.onCancel();
                }

            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Without data the cancel is taken to come from the user; with data, the error extra,
            // which may be null, goes to onError.
            if(data == null){
                logger.d("Weibo-authorize : Login canceled by user.");
                authCallback.onCancel();
            }else{
                logger.d((new StringBuilder()).append(
                        "Weibo-authorize : Login failed: ").append(
                                data.getStringExtra("error")).toString());
                authCallback.onError(data.getStringExtra("error"));
            }
        }
    }
}
