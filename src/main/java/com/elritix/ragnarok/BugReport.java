/*
 * Opens the bug-report panel in a browser from a tap without blocking the calling thread. open
 * copies the account bytes, decodes the connection text and starts one background thread. A static
 * flag drops further taps until that thread ends. The thread gathers app and device facts, looks
 * up a saved password when both account and server are known, and asks BugReportHandoff for a URL:
 * either the logged-in handoff link or the plain form. The URL goes back to the UI thread, which
 * starts a stay-connected service and fires a view intent; if the intent cannot be started, the
 * service is stopped again.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens the bug-report form in the browser, logged in through the handoff
 * when a saved password exists for the session's account, and otherwise as
 * a login form with the device facts filled in.
 */
final class BugReport {

    private static final String TAG = "RagnarokClient";

    /* Only one report is opened at a time. */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private BugReport() {}

    static void open(final Activity activity, final String server,
                     final byte[] account, final byte[] connection) {
        if (activity == null) return;
        // compareAndSet claims the flag atomically. The worker's finally clears it once openNow
        // returns or throws, and the catch below clears it if starting the thread fails.
        if (!RUNNING.compareAndSet(false, true)) {
            Log.i(TAG, "bug report: still opening the last one; this tap is left alone");
            return;
        }
        // The account is cloned, so the caller may change or wipe its own array after open
        // returns. A null account becomes empty, which later rules out the password lookup.
        final byte[] user = account != null ? account.clone() : new byte[0];
        // The connection bytes are decoded as UTF-8 on the calling thread; null gives an empty
        // string.
        final String connectionText = connection != null ? new String(connection, StandardCharsets.UTF_8) : "";
        try {
            new Thread(new Runnable() {
                public void run() {
                    try { openNow(activity, server, user, connectionText); }
                    catch (Throwable e) {
                        // Only the exception's class name is logged, not its message.
                        Log.w(TAG, "bug report: failed (" + e.getClass().getSimpleName() + ")");
                    } finally {
                        RUNNING.set(false);
                    }
                }
            }, "SyphonBugReport").start();
        } catch (Throwable thrown) {
            RUNNING.set(false);
            Log.w(TAG, "bug report: no thread (" + thrown.getClass().getSimpleName() + ")");
        }
    }

    private static void openNow(Activity activity, String server, byte[] user, String connectionText) {
        BugReportHandoff.Facts facts = facts(activity, server, user, connectionText);
        // A password is looked up only when both the account and the server are non-empty.
        // Otherwise run receives null and returns the login-form fallback.
        boolean named = user.length > 0 && server != null && !server.isEmpty();
        byte[] password = named ? SavedPassword.load(activity, server, user) : null;
        // The toast shows only when a handoff post will follow. That post can wait up to
        // BugReportHandoff.TIMEOUT_MS before the browser opens.
        if (password != null) toast(activity, "Opening the bug report form…");
        // run zeroes the password array, so it holds nothing usable after this call.
        browse(activity, BugReportHandoff.run(BugReportHandoff.PANEL, facts, password));
    }

    private static BugReportHandoff.Facts facts(Context c, String server, byte[] user, String connectionText) {
        BugReportHandoff.Facts f = new BugReportHandoff.Facts();
        f.server = server != null ? server : "";
        f.account = user;
        f.connection = connectionText != null ? connectionText : "";
        // If the package lookup fails, the version fields keep their empty and zero defaults.
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            f.appVersion = info.versionName != null ? info.versionName : "";
            f.appCode = info.getLongVersionCode();
        } catch (Exception ignored) {}
        f.android = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        f.sdk = Build.VERSION.SDK_INT;
        // Manufacturer and model are trimmed so that device() compares and joins them without
        // stray spaces.
        f.brand = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        f.model = Build.MODEL != null ? Build.MODEL.trim() : "";
        f.abi = Build.SUPPORTED_ABIS != null ? join(Build.SUPPORTED_ABIS) : "";
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            if (mem.totalMem > 0L) {
                // Total memory in binary gigabytes to one decimal, with Locale.US so the separator
                // is a dot. For example, 8,053,063,680 bytes gives 7.5. Any failure here leaves
                // ramGb empty.
                f.ramGb = String.format(Locale.US, "%.1f", mem.totalMem / (1024.0 * 1024.0 * 1024.0));
            }
        } catch (Exception ignored) {}
        return f;
    }

    private static String join(String[] values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            // Null and empty entries are skipped and the rest are joined with commas, so
            // {arm64-v8a, "", armeabi-v7a} gives arm64-v8a,armeabi-v7a.
            if (value == null || value.isEmpty()) continue;
            if (out.length() > 0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    private static void browse(final Activity activity,
                               final BugReportHandoff.Outcome outcome) {
        activity.runOnUiThread(new Runnable() { public void run() {
            // The service is started before the intent, so each failure branch below can undo it
            // with a matching stop.
            StayConnectedService.start(activity, "report a bug");
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(outcome.url)));
                Log.i(TAG, "bug report: opened the panel (" + (outcome.loggedIn
                        ? "logged in" : "login form: " + outcome.why) + ")");
            } catch (ActivityNotFoundException ae) {
                StayConnectedService.stop(activity, "no browser");
                Log.w(TAG, "bug report: no app can open the panel");
                toast(activity, "No browser to open bugs.panel.example");
            } catch (RuntimeException re) {
                // Other runtime failures from startActivity also stop the service, and they are
                // logged by class name only.
                StayConnectedService.stop(activity, "the panel did not open");
                Log.w(TAG, "bug report: the panel could not be opened ("
                        + re.getClass().getSimpleName() + ")");
            }
        }});
    }

    private static void toast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() { public void run() {
            // A failure to show the toast is swallowed so it cannot end the UI-thread task.
            try { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
            catch (RuntimeException ignored) {}
        }});
    }
}
