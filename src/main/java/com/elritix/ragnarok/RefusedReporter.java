/*
 * Counts app starts refused on an emulator and sends at most one small JSON report at a time to an
 * endpoint derived from the configured crash URL. The count and two throttle times live in the
 * "elritix_crash" preferences. refused() saves the count, asks RefusedReport whether a report is
 * due, and if so builds the body and starts a background thread. That thread posts once, then
 * rereads the preferences under the same class lock and lets RefusedReport settle the throttle
 * from the answer.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The best effort report of refused starts. Each refused start is counted; RefusedReport decides when a report is due
 * and where it goes. This class carries no address of its own: the endpoint is derived from the configured crash URL.
 */
final class RefusedReporter {

    static final String TAG = "RagnarokRefused";

    /**
     * The pending count and the two times persist across restarts, so the throttle holds even when
     * each refused start is a new process.
     */
    private static final String KEY_PENDING = "refusedPending";
    private static final String KEY_LAST_POST = "refusedLastPostMs";
    private static final String KEY_NOT_BEFORE = "refusedNotBeforeMs";

    /**
     * Each timeout is five seconds, which bounds how long the send thread can wait on a silent
     * server.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    private RefusedReporter() {}

    /** A start refused because the device is an emulator. */
    static void emulator(Context context) {
        refused(context, "emulator", EmulatorGuard.product());
    }

    /**
     * One more refused start. Counts it, and puts one report in flight when the throttle allows. Never blocks: the count
     * is already saved when the send thread starts, and runtime failures here are only logged.
     */
    static synchronized void refused(Context context, String kind, String product) {
        try {
            // Without a crash URL the start is not even counted, so nothing builds up for a later
            // report.
            final String target = RefusedReport.url(CrashReporter.configuredUrl(context));
            if (target == null) {
                Log.i(TAG, "refused starts: not reported (this build has no crash URL)");
                return;
            }

            // The application context is what the send thread keeps, so it never holds the
            // caller's context; the caller's context is the fallback when there is none.
            final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            SharedPreferences prefs = app.getSharedPreferences("elritix_crash", Context.MODE_PRIVATE);
            RefusedReport.State state = read(prefs);
            long now = System.currentTimeMillis();
            // The state is saved right after this call, so whatever RefusedReport.refused changed
            // in it is what persists.
            boolean due = RefusedReport.refused(state, now);
            if (!write(prefs, state)) {
                // Without a saved count the throttle cannot hold, so nothing is sent.
                Log.w(TAG, "refused starts: the count could not be saved: not reported");
                return;
            }
            if (!due) {
                Log.i(TAG, "refused starts: counted, " + state.pending + " wait for the next report (one every 10 minutes)");
                return;
            }

            // The same attempts value goes to the send thread, so answered() learns how many
            // starts this report covered.
            final int attempts = RefusedReport.attempts(state.pending);
            final String body = RefusedReport.body(
                    UUID.randomUUID().toString(),
                    CrashReporter.installId(app),
                    CrashReporter.versionName(app),
                    kind,
                    product,
                    attempts,
                    now);
            // The version name goes through CrashReport.oneLine before it is placed in the header.
            final String agent = "ElriTix/" + CrashReport.oneLine(CrashReporter.versionName(app)) + " ("
                    + CrashReporter.versionCode(app) + ")";
            Log.i(TAG, "refused starts: a report of " + attempts + " start(s) (" + kind + ", "
                    + RefusedReport.product(product) + ")");
            // The post runs off the caller's thread, at background priority, so a refused start
            // never waits on the network.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    send(app, target, body, agent, attempts);
                }
            }, "RefusedReporter").start();
        } catch (RuntimeException e) {
            Log.w(TAG, "refused starts: not counted: " + e);
        }
    }

    /** The send thread. Settles the throttle from what comes back, whatever it is. */
    private static void send(Context app, String target, String body, String agent, int attempts) {
        try {
            // The one-element array lets post() return both the status code and the Retry-After
            // delay.
            long[] retryAfterMs = new long[1];
            int code = post(target, body, agent, retryAfterMs);
            // The lock is taken only after post() returns, so a slow network never blocks
            // refused(). The state is reread because other refused starts may have been counted
            // during the post.
            synchronized (RefusedReporter.class) {
                SharedPreferences prefs = app.getSharedPreferences("elritix_crash", Context.MODE_PRIVATE);
                RefusedReport.State state = read(prefs);
                boolean cleared = RefusedReport.answered(state, attempts, code, retryAfterMs[0], System.currentTimeMillis());
                write(prefs, state);
                // For example, a body over 4096 bytes gives 413 from post(); if answered() clears
                // it, the log says "dropped". A code of -1 prints as "no answer".
                Log.i(TAG, "refused starts: the report "
                        + (cleared ? (code >= 400 ? "dropped" : "sent") : "kept for a later refused start")
                        + " (" + (code > 0 ? ("HTTP " + code) : "no answer") + ")");
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "refused starts: the report stopped: " + e);
        }
    }

    /** A single POST, on the background thread only. One body, no retries, return code or -1 when there was no answer. Retry-After in retryAfterMs. */
    private static int post(String target, String body, String agent, long[] retryAfterMs) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An oversized body never reaches the network, and send() settles the throttle as if the
        // server had refused it.
        if (bytes.length > RefusedReport.MOST_BODY_BYTES) return 413;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx status comes back to send() as the result.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", agent);
            // The length is fixed up front, so the body is sent in one piece with a Content-Length
            // header.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int code = conn.getResponseCode();
            retryAfterMs[0] = RefusedReport.retryAfterMs(conn.getHeaderField("Retry-After"));
            try {
                // Error statuses have their body on the error stream; either stream is read to the
                // end and then closed.
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (in != null) {
                    try (InputStream close = in) {
                        byte[] discard = new byte[1024];
                        while (close.read(discard) > 0) {
                            // The body is read only to be discarded.
                        }
                    }
                }
            } catch (IOException ignored) {}
            return code;
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "refused starts: no answer: " + e.getClass().getSimpleName());
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Missing keys read as zero, so on first use nothing is pending and both times are 0.
     */
    private static RefusedReport.State read(SharedPreferences prefs) {
        RefusedReport.State state = new RefusedReport.State();
        state.pending = prefs.getInt(KEY_PENDING, 0);
        state.lastPostMs = prefs.getLong(KEY_LAST_POST, 0L);
        state.notBeforeMs = prefs.getLong(KEY_NOT_BEFORE, 0L);
        return state;
    }

    /** true when the three values were saved. */
    private static boolean write(SharedPreferences prefs, RefusedReport.State state) {
        return prefs.edit()
                .putInt(KEY_PENDING, state.pending)
                .putLong(KEY_LAST_POST, state.lastPostMs)
                .putLong(KEY_NOT_BEFORE, state.notBeforeMs)
                .commit();
    }
}
