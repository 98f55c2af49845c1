package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void aRefusedLoginOnAnEmulatorPostsItsReport() throws Exception {
        try (Loopback server = new Loopback()) {
            server.answer("/v1/refused", 200, "");
            Loopback.asset(CrashReporter.CONFIG_ASSET, "url=" + server.url("/v1/crash") + "\n");
            ShadowSystemProperties.override("ro.kernel.qemu", "1");
            SigningGate.freshDevice();
            SigningGate.genuine();
            LauncherActivity activity = LauncherGatesTest.launch(LauncherGatesTest.launcherIntent()
                    .putExtra(LauncherActivity.EXTRA_BLOCKED, LauncherActivity.BLOCKED_VIRTUAL));
            UpdateStrings strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(activity));
            assertTrue(LauncherGatesTest.texts(activity.getWindow().getDecorView()).contains(strings.emulator));

            Loopback.Request report = server.next();
            assertEquals("POST /v1/refused", report.method + " " + report.path);
            assertTrue(report.text(), report.text().contains("\"emulator\""));
        }
    }
}
