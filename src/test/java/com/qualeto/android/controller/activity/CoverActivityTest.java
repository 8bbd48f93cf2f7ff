/*
 * Tests the start-up cover screen, built with authenticated false so that it runs its own sign-in
 * check. The first test restarts the server with a seed whose newest version is 1.0: the device
 * gets a cookie, no dialog shows and the main screen opens. With the default seed, a dialog offers
 * version 1.2, and its OK starts AppDownloadService, which saves the APK and starts an install
 * intent. Without a network, the cover finishes and the device is logged out.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.stub.QualetoServer;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CoverActivityTest extends AppTestCase {

    private ActivityController<CoverActivity> startCover() {
        Intent intent = new Intent(app, CoverActivity.class).putExtra("authenticated", false);
        return Robolectric.buildActivity(CoverActivity.class, intent).setup();
    }

    @Test
    public void coverSignsTheDeviceInAndKeepsItsCookie() throws Exception {
        // The server is rebuilt from a copy of the seed with newestVersion 1.0 in place of 1.2,
        // and the system property points the app at the new server's URL.
        server.stop();
        File seed = File.createTempFile("seed", ".json");
        FileUtils.writeStringToFile(seed, FileUtils.readFileToString(new File("src/test/resources/seed.json"), "UTF-8")
                .replace("\"newestVersion\": \"1.2\"", "\"newestVersion\": \"1.0\""), "UTF-8");
        server = new QualetoServer(seed);
        System.setProperty("qualeto.server.url", server.url());
        CoverActivity cover = startCover().get();
        HttpHelper httpHelper = inject(HttpHelper.class);
        UserService userService = inject(UserService.class);

        waitFor(cover::isFinishing);

        String cookie = httpHelper.getCookie();
        assertTrue(cookie.startsWith("qsid="));
        // The cookie reads "qsid=<id>;…". substring(5, indexOf(';')) skips the five characters of
        // "qsid=" and takes the id, which the server maps back to this device's id.
        assertEquals(userService.getDeviceId(), server.deviceOf(cookie.substring(5, cookie.indexOf(';'))));
        // After the in-memory cookie is cleared, checkAuthentication still succeeds and brings the
        // same cookie back.
        httpHelper.setCookie(null);
        assertTrue(userService.checkAuthentication());
        assertEquals(cookie, httpHelper.getCookie());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionShowsTheDialogAndTheServiceDownloadsTheApk() throws Exception {
        startCover();

        // The default seed's newest version is 1.2, so a MessageDialog offers the update.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(MessageDialog.OK_BUTTON_ID).performClick();

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(AppDownloadService.class.getName(), download.getComponent().getClassName());
        // The started service is only recorded, so the test builds it and delivers a start command
        // with flags 0 and startId 1.
        Robolectric.buildService(AppDownloadService.class, download).create().startCommand(0, 1);
        File apk = new File(Utils.getStorageDirectory(app), "temp/Qualeto-1.2.apk");
        // peek leaves the install intent in the queue for getNextStartedActivity below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        assertEquals("APK of Qualeto 1.2", FileUtils.readFileToString(apk, "UTF-8"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void withoutNetworkTheCoverClosesAndLogsTheDeviceOut() throws Exception {
        logIn("alice");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means no connection before the cover starts.
        shadowOf(cm).setActiveNetworkInfo(null);

        CoverActivity cover = startCover().get();

        waitFor(cover::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
        // The cover clears the cookie, so the logged-in user is no longer authenticated.
        assertNull(inject(HttpHelper.class).getCookie());
        assertFalse(inject(UserService.class).checkAuthentication());
    }
}
