/*
 * Decides once per process whether the app may start, from the signing certificates the package
 * manager reports, and caches that result. PackageSource gives SignerCheck the certificates in two
 * forms: the current signing info with its rotation history, and the older signature list. The
 * verdict is logged once. leaveUnlessAllowed is the entry point for activities: when allowed it
 * hands on to EmulatorGuard.judge, otherwise it restarts the task at LauncherActivity and ends the
 * process.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;

final class SignatureGuard {
    private static final String TAG = "RagnarokGuard";

    /**
     * Set on the first call and reused for the process's life; accessed under the class lock in
     * allowsStart.
     */
    private static SignerCheck.Result result;

    private SignatureGuard() {
    }

    /**
     * Synchronized so concurrent first callers run the check and log only once.
     */
    static synchronized boolean allowsStart(Context context) {
        if (result == null) {
            result = SignerCheck.check(new PackageSource(context));
            log(result);
        }
        return result.verdict.allowsStart();
    }

    // A start the signer check refuses goes over to the launcher and the process ends.
    static void leaveUnlessAllowed(Activity from) {
        if (allowsStart(from)) {
            EmulatorGuard.judge(from, null);
            return;
        }
        Log.w(TAG, from.getClass().getSimpleName()
                + " started without the launcher: over to its screen (not genuine)");
        try {
            // makeRestartActivityTask opens the launcher as the root of a fresh task, clearing the
            // current one.
            from.startActivity(Intent.makeRestartActivityTask(
                    new ComponentName(from, LauncherActivity.class)));
        } catch (RuntimeException error) {
            Log.w(TAG, "the launcher did not open: " + error);
        }
        System.exit(0);
    }

    private static void log(SignerCheck.Result check) {
        // FOREIGN and UNREADABLE log as errors; any verdict beyond the four named ones falls to
        // the default warning.
        switch (check.verdict) {
            case GENUINE -> Log.i(TAG,
                    "signing certificate SHA-256 " + check.detail + ": genuine");
            case ROTATED -> Log.i(TAG,
                    "signing certificate SHA-256 " + check.detail
                            + ": rotated from the genuine key");
            case FOREIGN -> Log.e(TAG,
                    "signing certificate SHA-256 " + check.detail
                            + ": not genuine, nothing starts");
            case UNREADABLE -> Log.e(TAG,
                    "no signing certificate: " + check.detail
                            + "; not genuine, nothing starts");
            default -> Log.w(TAG,
                    "the signing certificate could not be read (" + check.detail
                            + "): starting anyway");
        }
    }

    private static final class PackageSource implements SignerCheck.Source {
        private final Context context;

        PackageSource(Context context) {
            this.context = context;
        }

        @Override
        public SignerCheck.Certificates modern() throws PackageManager.NameNotFoundException {
            // Returns null when no SigningInfo is present. A missing package surfaces as
            // NameNotFoundException to the caller.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signing = info != null ? info.signingInfo : null;
            if (signing == null) {
                return null;
            }
            byte[][] signers = encoded(signing.getApkContentsSigners());
            // Lineage stays null when several signers are present; the history is read only for a
            // single signer.
            byte[][] lineage = signing.hasMultipleSigners()
                    ? null
                    : encoded(signing.getSigningCertificateHistory());
            return new SignerCheck.Certificates(signers, lineage);
        }

        @Override
        @SuppressWarnings("deprecation")
        public SignerCheck.Certificates legacy() throws PackageManager.NameNotFoundException {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // Older signature list with no history; null when the package manager returns none.
            if (info == null || info.signatures == null)
                return null;
            return new SignerCheck.Certificates(encoded(info.signatures), null);
        }

        /**
         * Keeps length and order; a null entry stays null, and a null array gives null, so callers
         * see the same gaps.
         */
        private static byte[][] encoded(Signature[] signatures) {
            if (signatures == null)
                return null;
            byte[][] certs = new byte[signatures.length][];
            for (int index = 0; index < signatures.length; index++) {
                var signature = signatures[index];
                certs[index] = signature != null ? signature.toByteArray() : null;
            }
            return certs;
        }
    }
}
