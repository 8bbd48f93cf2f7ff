/*
 * Concrete application class that supplies AppModuleConfig, created lazily once and reused on
 * later calls.
 */
package com.qualeto.android.config;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class MainApplication extends AbstractMainApplication {

    private ModuleConfig moduleConfig;

    @Override
    public ModuleConfig moduleConfig() {
        if (moduleConfig == null) {
            moduleConfig = new AppModuleConfig(this);
        }
        return moduleConfig;
    }
}
