package com.qualeto.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.stub.QualetoServer;

import java.io.File;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private QualetoServer server;

    @Before
    public void startServer() throws Exception {
        server = new QualetoServer(new File("src/test/resources/seed.json"));
        System.setProperty("qualeto.server.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void injectorHandsOutHttpHelperWithTheManifestHeaders() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Map<String, Object> headers = RoboGuice.getInjector(app).getInstance(HttpHelper.class).getExtraHeaders();

        assertEquals("qualeto", headers.get("X-App-Store"));
        assertEquals("app_9LWVAff", headers.get("X-Auto-App-Id"));
    }

    @Test
    public void crashReportReachesTheServerWithItsFields() throws Exception {
        CrashReportData report = new CrashReportData();
        report.put(ReportField.APP_VERSION_NAME, "1.0");
        report.put(ReportField.PHONE_MODEL, "Robolectric");
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");

        new ErrorSender(RuntimeEnvironment.getApplication()).send(report);

        assertEquals(1, server.crashReports().size());
        Map<String, String> received = server.crashReports().get(0);
        assertEquals("Qualeto", received.get("app_name"));
        assertEquals("1.0", received.get("app_version_name"));
        assertEquals("Robolectric", received.get("model"));
        assertTrue(received.get("stack_trace").contains("boom"));
    }
}
