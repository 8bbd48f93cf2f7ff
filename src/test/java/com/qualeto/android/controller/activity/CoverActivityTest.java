package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.stub.QualetoServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {
    private QualetoServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    private void startServer(String newestVersion) throws Exception {
        File seed = File.createTempFile("seed", ".json");
        Files.write(seed.toPath(), ("{\"app\":{\"newestVersion\":\"" + newestVersion
                + "\",\"minSupportedVersion\":\"1.0\",\"releaseNote\":\"Faster lists\"}}").getBytes(StandardCharsets.UTF_8));
        server = new QualetoServer(seed);
        System.setProperty("qualeto.server.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ActivityController<CoverActivity> startCover() {
        Intent intent = new Intent(app, CoverActivity.class).putExtra("authenticated", false);
        return Robolectric.buildActivity(CoverActivity.class, intent).setup();
    }

    @Test
    public void coverSignsTheDeviceInAndKeepsItsCookie() throws Exception {
        startServer("1.0");
        CoverActivity cover = startCover().get();
        HttpHelper httpHelper = RoboGuice.getInjector(app).getInstance(HttpHelper.class);
        UserService userService = RoboGuice.getInjector(app).getInstance(UserService.class);

        waitFor(cover::isFinishing);

        String cookie = httpHelper.getCookie();
        assertTrue(cookie.startsWith("qsid="));
        assertEquals(userService.getDeviceId(), server.deviceOf(cookie.substring(5, cookie.indexOf(';'))));
        httpHelper.setCookie(null);
        assertTrue(userService.checkAuthentication());
        assertEquals(cookie, httpHelper.getCookie());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionShowsTheDialogAndTheServiceDownloadsTheApk() throws Exception {
        startServer("1.2");
        startCover();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(MessageDialog.OK_BUTTON_ID).performClick();

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(AppDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(AppDownloadService.class, download).create().startCommand(0, 1);
        File apk = new File(Utils.getStorageDirectory(app), "temp/Qualeto-1.2.apk");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        assertEquals("APK of Qualeto 1.2", FileUtils.readFileToString(apk, "UTF-8"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void withoutNetworkTheCoverClosesAndLogsTheDeviceOut() throws Exception {
        startServer("1.2");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        CoverActivity cover = startCover().get();

        waitFor(cover::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(RoboGuice.getInjector(app).getInstance(HttpHelper.class).getCookie());
        assertFalse(RoboGuice.getInjector(app).getInstance(UserService.class).checkAuthentication());
    }
}
