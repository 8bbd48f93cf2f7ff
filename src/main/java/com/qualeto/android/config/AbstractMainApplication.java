/*
 * Boots the process: builds the Guice injector from the resource-named stage and the subclass's
 * ModuleConfig, sends crashes through ErrorSender, sets the image cache directory and creates one
 * shared unread-notification counter.
 */
package com.qualeto.android.config;

import android.app.Application;

import com.androidquery.util.AQUtility;
import com.google.inject.Stage;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.util.Utils;

import java.io.File;

import org.acra.ACRA;

import roboguice.RoboGuice;

public abstract class AbstractMainApplication extends Application {
    private UnreadNotificationCount unreadNotificationCount;

    @Override
    public void onCreate() {
        // Runs before ACRA.init because ErrorSender's constructor injects from this injector;
        // Stage.valueOf throws unless the resource exactly names a Stage.
        RoboGuice.setBaseApplicationInjector(this, Stage.valueOf(getString(R.string.conf_stage)),
                RoboGuice.newDefaultRoboModule(this), moduleConfig());
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new ErrorSender(this));

        super.onCreate();

        AQUtility.setCacheDir(new File(Utils.getStorageDirectory(this), "images"));

        unreadNotificationCount = new UnreadNotificationCount();
    }

    public abstract ModuleConfig moduleConfig();

    public UnreadNotificationCount getUnreadNotificationCount() {
        return unreadNotificationCount;
    }
}
