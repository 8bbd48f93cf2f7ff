/*
 * Guice module holding the app's object graph: configure binds a customised Jackson mapper, AQuery
 * and AppStateService as fixed instances, and the @Provides methods build helpers, tasks and
 * services as singletons from other bindings. The mapper learns to read ProcessItem map keys from
 * their string form, and the HTTP helper gets extra request headers drawn from the manifest's
 * application meta-data, which subclasses can extend by overriding getHttpExtraHeaders.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdKeyDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;

public class ModuleConfig extends AbstractModule {
    /**
     * The application context; configure casts it to AbstractMainApplication, so it must be one.
     */
    protected final Context context;
    private final static StdKeyDeserializer PROCESS_ITEM_DESERIALIZER = new StdKeyDeserializer(ProcessItem.class) {

        @Override
        protected Object _parse(String key, DeserializationContext ctxt) throws Exception {
            // Takes the text between the first '[' and the first ']' and splits it on commas; for
            // "X[a=12,b=34]" this gives "a=12" and "b=34", so channel "12" and second value "34".
            // Values must not contain ',' or '='.
            final String[] pairs = key.substring(key.indexOf("[") + 1, key.indexOf("]")).split(",");
            String channelIdStr = pairs[0].split("=")[1];
            // The literal text null marks a missing channel id and becomes a real null.
            if ("null".equals(channelIdStr)) {
                channelIdStr = null;
            }
            return new ProcessItem(channelIdStr, pairs[1].split("=")[1]);
        }
    };

    public ModuleConfig(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        // createModule is overridden so the ProcessItem key deserializer is added on top of
        // whatever the base module registers.
        bind(JacksonMapper.class).toInstance(new JacksonMapper(false) {
            @Override
            protected SimpleModule createModule() {
                SimpleModule module = super.createModule();
                module.addKeyDeserializer(ProcessItem.class, PROCESS_ITEM_DESERIALIZER);
                return module;
            }
        });
        bind(AQuery.class).toInstance(new AQuery(context));

        // Throws ClassCastException if the context is not an AbstractMainApplication.
        bind(AppStateService.class).toInstance(new AppStateService((AbstractMainApplication) context));

    }

    @Provides
    @Singleton
    ArticlePageFactory articlePageFactory(ImageLoader imageLoader) {
        return new ArticlePageFactory(context, imageLoader);
    }

    @Provides
    @Singleton
    AuthenticateTask authenticateTask(HttpHelper httpHelper, UserService userService) {
        return new AuthenticateTask(httpHelper, userService);
    }

    @Provides
    @Singleton
    DisplayMetrics displayMetrics(WindowManager windowManager) {
        // Filled from the default display once; as a singleton it does not follow later display
        // changes.
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    @Provides
    @Singleton
    RecordArticleViewTask recordArticleViewTask(HttpHelper httpHelper) {
        return new RecordArticleViewTask(context, httpHelper);
    }

    @Provides
    @Singleton
    ImageDownloadService imageDownloadService() {
        return new ImageDownloadService(context);
    }

    @Provides
    @Singleton
    LoadUserDetailInfoTask loadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper,
            JacksonMapper jacksonMapper, UserService userService) {
        return new LoadUserDetailInfoTask(httpHelper, fileHelper, jacksonMapper, userService);
    }

    @Provides
    @Singleton
    ArticleBatchDownloadService articleBatchDownloadService(NetworkHelper networkHelper, HttpHelper httpHelper,
            FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources) {
        return new ArticleBatchDownloadService(networkHelper, httpHelper, fileHelper, jacksonMapper, displayMetrics,
                resources);
    }

    @Provides
    @Singleton
    HttpHelper httpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper)
            throws PackageManager.NameNotFoundException {
        HttpHelper httpHelper = new HttpHelper(jacksonMapper, networkHelper);
        // Reads the manifest's application meta-data; a missing package raises
        // NameNotFoundException, which fails the provision.
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        // getHttpExtraHeaders is overridable, so a subclass such as AppModuleConfig decides the
        // final header set here.
        httpHelper.setExtraHeaders(getHttpExtraHeaders(appInfo.metaData));
        return httpHelper;
    }

    public Map<String, Object> getHttpExtraHeaders(Bundle metaData) {
        Map<String, Object> extraHeaders = new HashMap<>();
        // get rather than getString keeps the value's own type, and a missing key stores a null
        // header value. The map is mutable so overrides can add to it.
        extraHeaders.put("X-App-Store", metaData.get("UMENG_CHANNEL"));

        return extraHeaders;
    }

}
