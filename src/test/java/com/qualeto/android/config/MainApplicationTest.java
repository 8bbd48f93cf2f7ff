package com.qualeto.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;

public class MainApplicationTest extends AppTestCase {

    @Test
    public void injectorHandsOutHttpHelperWithTheManifestHeaders() {
        assertTrue(app instanceof MainApplication);
        Map<String, Object> headers = inject(HttpHelper.class).getExtraHeaders();

        assertEquals("qualeto", headers.get("X-App-Store"));
        assertEquals("app_9LWVAff", headers.get("X-Auto-App-Id"));
    }

    @Test
    public void crashReportReachesTheServerWithItsFields() throws Exception {
        CrashReportData report = new CrashReportData();
        report.put(ReportField.APP_VERSION_NAME, "1.0");
        report.put(ReportField.PHONE_MODEL, "Robolectric");
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");

        new ErrorSender(app).send(report);

        assertEquals(1, server.crashReports().size());
        Map<String, String> received = server.crashReports().get(0);
        assertEquals("Qualeto", received.get("app_name"));
        assertEquals("1.0", received.get("app_version_name"));
        assertEquals("Robolectric", received.get("model"));
        assertTrue(received.get("stack_trace").contains("boom"));
    }
}
