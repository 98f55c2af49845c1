/*
 * Launches the launcher with the virtual-device block, on a device that reports ro.kernel.qemu as
 * 1, and follows the refused-start reports through a Loopback server. The first report meets a 429
 * with an hour's Retry-After; a later launch must stay quiet until that hour is up, and the next
 * report then counts every attempt.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

/** A refused login on an emulator-looking device shows its screen and reports to crash.ini's url. */
@RunWith(RobolectricTestRunner.class)
public class RefusedStartTest {

    @After
    public void tearDown() {
        Loopback.restoreAssets();
        SigningGate.unchecked();
        SigningGate.freshDevice();
    }

    private static Intent refusedLogin() {
        return LauncherGatesTest.launcherIntent()
                .putExtra(LauncherActivity.EXTRA_BLOCKED, LauncherActivity.BLOCKED_VIRTUAL);
    }

    @Test
    public void aRefusedLoginOnAnEmulatorPostsItsReportAndWaitsOutA429() throws Exception {
        try (Loopback server = new Loopback()) {
            // Retry-After of 3600 seconds asks for an hour without reports.
            server.answer("/v1/refused", 429, "", "Retry-After", "3600");
            // The crash config names /v1/crash, yet the report is expected at /v1/refused on the
            // same server, so the refused path comes from that url.
            Loopback.asset(CrashReporter.CONFIG_ASSET, "url=" + server.url("/v1/crash") + "\n");
            ShadowSystemProperties.override("ro.kernel.qemu", "1");
            SigningGate.freshDevice();
            SigningGate.genuine();
            LauncherActivity activity = LauncherGatesTest.launch(refusedLogin());
            UpdateStrings strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(activity));
            assertTrue(LauncherGatesTest.texts(activity.getWindow().getDecorView()).contains(strings.emulator));

            Loopback.Request report = server.next();
            assertEquals("POST /v1/refused", report.method + " " + report.path);
            assertTrue(report.text(), report.text().contains("\"kind\":\"emulator\"") && report.text().contains("\"attempts\":1"));
            // The log line shows that the report was kept for later after the 429.
            assertNotNull(Loopback.await(() -> ShadowLog.getLogsForTag(RefusedReporter.TAG).stream()
                    .anyMatch(log -> log.msg.contains("kept for a later refused start (HTTP 429)")) ? true : null));

            // Past the ten minutes' spacing, but within the hour that the 429 asked for.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
            LauncherGatesTest.launch(refusedLogin());
            // quiet checks the queue at this moment, right after the second launch has settled.
            assertTrue(server.quiet());

            server.answer("/v1/refused", 200, "");
            ShadowSystemClock.advanceBy(Duration.ofMinutes(50));
            LauncherGatesTest.launch(refusedLogin());
            // At 61 minutes the hour is up, and the report counts all three refused launches,
            // including the second one that sent nothing.
            assertTrue(server.next().text().contains("\"attempts\":3"));
        }
    }
}
