/*
 * Installs CrashReporter's handler only when SignatureGuard.allowsStart approves. Any Throwable
 * from either call is swallowed, so startup goes on.
 */
package com.elritix.ragnarok;

import android.app.Application;
import android.content.Context;

public final class SyphonApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            if (SignatureGuard.allowsStart(this)) {
                CrashReporter.installHandler(this);
            }
        } catch (Throwable ignored) {
        }
    }
}
