/*
 * Turns a crash report collected by ACRA into a flat map of selected fields plus the current user
 * and device ids, and posts it to the crash-report endpoint through the injected HttpHelper.
 * Dependencies come from the application's RoboGuice injector, and reports are dropped in the
 * development stage.
 */
package com.qualeto.android.config;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Stage;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import roboguice.RoboGuice;

public class ErrorSender implements ReportSender {
    private static final Logger logger = new Logger(ErrorSender.class);

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private UserService userService;
    @Inject
    private Stage stage;

    private Context context;

    public ErrorSender(Context context) {
        this.context = context;

        // The application injector must already hold the app's bindings; AbstractMainApplication
        // sets it before creating this sender, so the three injected fields get filled here.
        RoboGuice.getInjector(context).injectMembers(this);
    }

    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException {
        // Development builds only log and return, so nothing is posted and no exception reaches
        // ACRA.
        if (stage == Stage.DEVELOPMENT) {
            logger.d("Skip sending crash report in stage " + stage);
            return;
        }

        try {
            Map<String, Object> reportContents = new HashMap<>();
            reportContents.put("app_name", context.getString(R.string.app_name));
            reportContents.put("android_version", errorContent.get(ReportField.ANDROID_VERSION));
            reportContents.put("app_version_name", errorContent.get(ReportField.APP_VERSION_NAME));
            reportContents.put("app_version_code", errorContent.get(ReportField.APP_VERSION_CODE));
            reportContents.put("model", errorContent.get(ReportField.PHONE_MODEL));
            reportContents.put("brand", errorContent.get(ReportField.BRAND));
            reportContents.put("crash_date", errorContent.get(ReportField.USER_CRASH_DATE));
            reportContents.put("stack_trace", errorContent.get(ReportField.STACK_TRACE));
            reportContents.put("custom_data", errorContent.get(ReportField.CUSTOM_DATA));
            reportContents.put("logcat", errorContent.get(ReportField.LOGCAT));
            // User and device ids are added only when the service has them; a logged-out user
            // simply produces no mobile_user_id key.
            UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
            if (loginUserInfo != null) {
                reportContents.put("mobile_user_id", loginUserInfo.getUser().getId());
            }
            UserService.AppUserInfo appUserInfo = userService.getAppUserInfo();
            if (appUserInfo != null) {
                reportContents.put("device_id", appUserInfo.getIdentifier());
            }

            // The injected HttpHelper is the singleton from ModuleConfig's provider, so the extra
            // headers set there go with this post.
            httpHelper.post("android/crash-report", reportContents);
        } catch (IOException e) {
            // Network failures are wrapped so ACRA sees a ReportSenderException rather than a raw
            // IOException.
            throw new ReportSenderException("Error while sending report to Http Post Form.", e);
        }
    }

}
