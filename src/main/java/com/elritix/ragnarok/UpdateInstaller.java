package com.elritix.ragnarok;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Verification and installation of a downloaded update.
 */
final class UpdateInstaller {

    private static final String TAG = "RagnarokUpdater";

    private UpdateInstaller() {}

    /** Thrown when a downloaded APK does not match what update.json announced. */
    static final class Rejection extends Exception {

        enum Reason { INVALID, PACKAGE, VERSION, NOT_NEWER, SIGNATURE }

        final Reason reason;

        Rejection(final Reason reason, final String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * Checks that the downloaded APK is the update update.json offered, and that
     * it is signed by the same key as the installed application.
     *
     * @throws Rejection naming the first check that failed
     */
    static void verify(
            @NonNull final Context context,
            @NonNull final File apk,
            @NonNull final UpdateManifest manifest,
            final long installedVersionCode) throws Rejection {

        final PackageManager pm = context.getPackageManager();

        final PackageInfo apkInfo = pm.getPackageArchiveInfo(apk.getPath(), archiveFlags());
        if (apkInfo == null) {
            throw new Rejection(Rejection.Reason.INVALID, apk.getName() + " is not a readable APK");
        }
        if (!context.getPackageName().equals(apkInfo.packageName)) {
            throw new Rejection(Rejection.Reason.PACKAGE,
                    apk.getName() + " is package " + apkInfo.packageName);
        }

        final long apkVersion = apkInfo.getLongVersionCode();
        if (apkVersion != manifest.versionCode) {
            throw new Rejection(Rejection.Reason.VERSION, apk.getName()
                    + " is version " + apkVersion + ", update.json announces " + manifest.versionCode);
        }
        // The version must equal the announced one and also exceed the installed one; a manifest
        // announcing an older or equal release is refused here even if the APK matches it.
        if (apkVersion <= installedVersionCode) {
            throw new Rejection(Rejection.Reason.NOT_NEWER, apk.getName()
                    + " is version " + apkVersion + ", " + installedVersionCode + " is installed");
        }

        // The trust anchor is the installed app's own key, read from the
        // installed package.
        final PackageInfo installed;
        // A missing own package yields SIGNATURE rather than an unchecked exception, so callers
        // see every refusal as a Rejection.
        try {
            installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new Rejection(Rejection.Reason.SIGNATURE, "cannot read the installed app's signature");
        }
        if (!signedByInstalledKey(installed.signingInfo, apkInfo.signingInfo)) {
            throw new Rejection(Rejection.Reason.SIGNATURE,
                    apk.getName() + " is not signed with the installed app's key");
        }
        Log.i(TAG, "verified " + apk.getName() + ": version " + apkVersion + ", signed with the installed key");
    }

    /** Below Android 11 the archive's signatures are requested as well. */
    private static int archiveFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
    }

    /**
     * With several signers on either side, both must have several signers and
     * the signer sets must match exactly. With a single signer, the installed
     * key (the last entry of its signing-certificate history) must be part of
     * the update's signing lineage.
     */
    private static boolean signedByInstalledKey(
            @Nullable final SigningInfo installed,
            @Nullable final SigningInfo upcoming) {
        if (installed == null || upcoming == null) {
            Log.w(TAG, "no signing information for the " + (installed == null ? "installed app" : "update"));
            return false;
        }
        // If either side has several signers, rotation lineage is not consulted: a single-signer
        // app never accepts a multi-signer update, nor the reverse.
        if (installed.hasMultipleSigners() || upcoming.hasMultipleSigners()) {
            final Set<String> have = digests(installed.getApkContentsSigners());
            final Set<String> want = digests(upcoming.getApkContentsSigners());
            Log.i(TAG, "installed signers " + have + ", update signers " + want);
            // Sets are compared, so signer order and duplicate certificates do not matter.
            return installed.hasMultipleSigners() && upcoming.hasMultipleSigners() && have.equals(want);
        }
        // The history lists the lineage oldest first, so its last entry is the key currently in
        // use.
        final Signature[] lineage = installed.getSigningCertificateHistory();
        // No history means nothing to anchor on, so the update is refused rather than accepted.
        if (lineage == null || lineage.length == 0) {
            return false;
        }
        final String installedKey = digest(lineage[lineage.length - 1]);
        // A null history in the update gives an empty set, which never contains the installed key.
        final Set<String> nextKeys = digests(upcoming.getSigningCertificateHistory());
        Log.i(TAG, "installed key " + installedKey + ", update lineage " + nextKeys);
        return nextKeys.contains(installedKey);
    }

    /**
     * Null input yields an empty set; the TreeSet keeps logged output in a stable sorted order.
     */
    private static Set<String> digests(@Nullable final Signature[] sigs) {
        final Set<String> result = new TreeSet<>();
        if (sigs != null) {
            for (final Signature s : sigs) {
                result.add(digest(s));
            }
        }
        return result;
    }

    private static String digest(final Signature s) {
        try {
            // SHA-256 is a required algorithm on the platform, so the catch below is not expected
            // to run.
            return UpdateDownloader.hex(
                    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean canInstall(@NonNull final Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    @NonNull
    static Intent settingsIntent(@NonNull final Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Streams the verified APK into a PackageInstaller session and commits it.
     * A session that fails before its commit is abandoned.
     *
     * @param listener the activity intent that receives the session's status.
     * @return the id of the committed session.
     */
    static int install(
            @NonNull final Context context,
            @NonNull final File apk,
            @NonNull final Intent listener) throws IOException {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();

        final PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // The declared size lets the installer reserve space before any bytes are written.
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Every update goes through the system confirmation.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }

        final int sessionId = installer.createSession(params);
        // Set only after commit succeeds, so the finally block below abandons a session on any
        // earlier failure, including a failed write or fsync.
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                final byte[] buffer = new byte[64 * 1024];
                int read;
                // read returns -1 only at end of stream; a zero-length read is written as an empty
                // chunk and the loop continues.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                // Flushes the written bytes to disk before commit, so the installer never reads a
                // partial APK.
                session.fsync(out);
            }
            // After commit the session belongs to the system and must not be abandoned here, even
            // if later code fails.
            session.commit(statusSender(context, listener, sessionId).getIntentSender());
            committed = true;
        } finally {
            // A session that never got committed is abandoned.
            if (!committed) {
                abandon(installer, sessionId);
            }
        }
        Log.i(TAG, "committed install session " + sessionId + " for " + apk.getName());
        return sessionId;
    }

    /** Whether the installer still holds the given session. */
    static boolean sessionExists(@NonNull final Context context, final int sessionId) {
        return context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId) != null;
    }

    /** The confirmation dialog the system wants to display, if it asked for one. */
    @SuppressWarnings("deprecation")
    @Nullable
    static Intent confirmIntent(@NonNull final Intent statusIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return statusIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return statusIntent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Version name of the installed application, or null if it cannot be read. */
    @Nullable
    static String installedVersionName(@NonNull final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static PendingIntent statusSender(
            @NonNull final Context context,
            @NonNull final Intent listener,
            final int sessionId) {
        // The session id is the request code, so each session gets its own PendingIntent instead
        // of overwriting another's extras.
        return PendingIntent.getActivity(context, sessionId, listener,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE,
                creationOptions());
    }

    /**
     * Allows the PendingIntent to start the screen of the commit result while
     * the application is in the background. A refused mode is logged and the
     * PendingIntent is created without options.
     */
    @SuppressWarnings("deprecation")
    @Nullable
    private static Bundle creationOptions() {
        // Creator background start modes exist only from Android 14; earlier versions get no
        // options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null;
        }
        // 3 is MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, available from API 36.
        final int mode = Build.VERSION.SDK_INT >= 36
                ? 3
                : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
        try {
            return ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(mode)
                    .toBundle();
        } catch (final RuntimeException e) {
            Log.w(TAG, "background start mode " + mode + " refused", e);
            return null;
        }
    }

    /**
     * Abandons every install session this application still holds, and returns
     * their ids.
     */
    @NonNull
    static List<Integer> abandonOwnSessions(@NonNull final Context context) {
        final PackageInstaller installer =
                context.getPackageManager().getPackageInstaller();
        final List<Integer> abandoned = new ArrayList<>();
        // Each session is abandoned independently; a failure is logged and its id is still
        // reported as abandoned.
        for (final PackageInstaller.SessionInfo session : installer.getMySessions()) {
            abandon(installer, session.getSessionId());
            abandoned.add(session.getSessionId());
        }
        return abandoned;
    }

    /** Abandons a session; a failure is logged, not thrown. */
    private static void abandon(final PackageInstaller installer, final int sessionId) {
        try {
            installer.abandonSession(sessionId);
            Log.i(TAG, "abandoned install session " + sessionId);
        } catch (final RuntimeException e) {
            Log.w(TAG, "cannot abandon install session " + sessionId, e);
        }
    }
}
