package com.qualeto.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.AppTestCase;

import java.util.Map;

import org.acra.ACRA;
import org.junit.Test;

public class MainApplicationTest extends AppTestCase {

    @Test
    public void aCrashReportReachesTheServer() throws Exception {
        // ACRA as the application set it up; under Robolectric it collects no fields past Build (an added instance field)
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom"));

        // The report reaches the server off the test thread, so wait until one arrives before
        // reading it.
        waitFor(() -> !server.crashReports().isEmpty());
        Map<String, String> received = server.crashReports().get(0);
        assertEquals("Qualeto", received.get("app_name"));
        assertTrue(received.get("stack_trace").startsWith("java.lang.IllegalStateException: boom"));
    }
}
