/*
 * Checks that UpdateChecker.channel picks the Play Store channel when the shadow package manager
 * reports the store's package as installer of record, and the APK channel otherwise.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update channel follows the installer of record. */
@RunWith(RobolectricTestRunner.class)
public class InstallChannelTest {

    @Test
    public void aPlayInstallUpdatesThroughTheStoreASideloadedOneByApk() {
        Context app = RuntimeEnvironment.getApplication();
        // Both the initiating and the installing package are set to the store's package name.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals(UpdateCheckResult.Channel.PLAY_STORE, UpdateChecker.channel(app));

        // A browser download that is handed to the system package installer must not count as a
        // store install.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.chrome", "com.google.android.packageinstaller");
        assertEquals(UpdateCheckResult.Channel.APK, UpdateChecker.channel(app));
    }
}
