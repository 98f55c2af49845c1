/*
 * Where this install came from: the Play Store's app (com.android.vending) as the installer of
 * record sends updates through the store, anything else downloads the APK.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

final class InstallSource {

    static final String PLAY_STORE = "com.android.vending";

    private InstallSource() {}

    /** Never throws: the launcher's watchdog reaches this on the main thread. */
    @SuppressWarnings("deprecation")
    static boolean isFromPlayStore(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? manager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : manager.getInstallerPackageName(context.getPackageName());
            return PLAY_STORE.equals(installer);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
