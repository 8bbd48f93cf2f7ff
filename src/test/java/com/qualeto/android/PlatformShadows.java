package com.qualeto.android;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/** Shadows (robolectric.properties) that run the platform as it behaves for the app's targetSdkVersion 17. */
public class PlatformShadows {

    /** Implicit service intents are refused only from targetSdkVersion 21 on (ContextImpl.validateServiceIntent). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TargetSdkContextImpl extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent intent) {
            // Below 21 the check is skipped, so implicit service intents start as they do on the
            // app's target platform.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                super.validateServiceIntent(intent);
            }
        }
    }

    /** Toast.makeText takes a null text, as the platform's does (ToastUtil then sets its own view). */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Robolectric's makeText is given an empty text instead of null, and the shown text
            // then comes from the view ToastUtil sets.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }
}
