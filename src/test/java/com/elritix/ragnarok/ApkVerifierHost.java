package com.elritix.ragnarok;

import android.content.pm.SigningInfo;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test host: lets the framework's own APK parser and signature verifier run on the JVM. */
final class ApkVerifierHost {
    private ApkVerifierHost() {}

    /**
     * The verifier maps the APK into a DirectByteBuffer as Android allows, which the JVM forbids;
     * its branch for incremental files reads with pread instead, which Robolectric serves.
     */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class PreadApks {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Robolectric's SigningInfo answers only what a test set on it; this one runs the framework's. */
    @Implements(SigningInfo.class)
    public static class FrameworkSigningInfo {
    }
}
