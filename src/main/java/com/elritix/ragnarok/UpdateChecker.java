/*
 * Checks a remote JSON manifest on a background thread to decide whether this install must update,
 * and delivers exactly one UpdateCheckResult on the main thread. A Check first loads any cached
 * mandatory update that can be re-verified. It then downloads the manifest and, unless the policy
 * is OFF, its signature; it verifies and parses the manifest and compares its versionCode with the
 * installed one. Network failures and timeouts answer with the cached mandatory update when there
 * is one. A watchdog on the main handler races the worker, and the first answer wins. A verified
 * manifest is cached for the next check, and a 404 or 410 clears that cache.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Asks {@code update.json} whether this install has to be updated, and how the app was installed.
 *
 * <p>The manifest address comes from {@code assets/update.ini}. The last verified manifest is
 * cached, so that a mandatory update once seen still stands when the server cannot be reached.
 */
final class UpdateChecker {
    static final String TAG = "RagnarokUpdater";

    /** The cache, holding {@link #PREF_URL} for an exact match and then the body and signature. */
    static final String PREFS = "updater";

    /** The manifest as text, as an older cache stored it instead of {@link #PREF_BODY}. */
    static final String PREF_JSON = "json";
    /**
     * Base64 of the manifest bytes exactly as downloaded; PREF_SIGNATURE likewise holds the
     * signature bytes.
     */
    static final String PREF_BODY = "body";
    static final String PREF_SIGNATURE = "signature";
    static final String PREF_URL = "url";
    static final String PREF_FETCHED_AT = "fetchedAt";

    /**
     * The size cap for the manifest, 65,536 bytes; the signature gets its own 4 KB cap in
     * runCheck.
     */
    static final int MAX_MANIFEST_BYTES = 64 * 1024;

    private UpdateChecker() {
    }

    /** Receives the single result of a check, on the main thread. */
    interface Callback {
        void onResult(UpdateCheckResult result);
    }

    /**
     * Runs the check on a background thread and calls back exactly once on the main thread.
     *
     * <p>Each HTTP connect and read gets half of {@code timeoutMs}; if no result has arrived after
     * the full {@code timeoutMs}, a watchdog answers with a network failure instead.
     */
    static void check(Context context, long timeoutMs, Callback callback) {
        // The worker thread and handler can outlive the caller, so the application context is kept
        // when there is one, rather than, say, an activity.
        Context application = context.getApplicationContext();
        // A timeout of 0 or less becomes 1 ms, so the watchdog delay and the request timeouts are
        // always positive.
        new Check(application != null ? application : context, Math.max(1, timeoutMs), callback).start();
    }

    /** Which channel this install comes from, which fixes where the update must be fetched from. */
    static UpdateCheckResult.Channel channel(Context context) {
        return InstallSource.isFromPlayStore(context)
                ? UpdateCheckResult.Channel.PLAY_STORE
                : UpdateCheckResult.Channel.APK;
    }

    /** The installed {@code versionCode}, or 0 if the package manager does not admit it. */
    static long installedVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The installed {@code versionName}, or {@code "?"} when it is unknown. */
    static String installedVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "?";
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /** Whether {@code url} is a http(s) address. */
    static boolean isHttpUrl(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    /** The language the update dialog speaks, chosen on the loading screen or the OS's. */
    static Locale deviceLocale(Context context) {
        return StartLanguage.effective(context);
    }

    private static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Malformed Base64 yields null, which loadCache treats like a missing value.
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Decodes the manifest bytes, dropping a leading byte order mark. */
    private static String text(byte[] bytes) {
        String decoded = new String(bytes, StandardCharsets.UTF_8);
        // Without this, a manifest saved with a byte order mark would reach the parser with a
        // leading U+FEFF.
        return decoded.startsWith("\uFEFF") ? decoded.substring(1) : decoded;
    }

    /**
     * Holds the state of one check. The worker thread runs runCheck, while finish and the watchdog
     * run on the main looper. So callback is touched only on the main thread, and the fields
     * shared with the worker are volatile.
     */
    private static final class Check implements Runnable {
        private final Context context;
        private final long timeoutMs;
        private final long startedAt = SystemClock.elapsedRealtime();
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Set to null by the first finish; null marks the check as answered.
         */
        private Callback callback;

        // The cached mandatory update, loaded on the worker thread before the first request, so that
        // a network failure can answer with it. {@code cacheDistrusted} is set instead when a cached
        // manifest exists but must not be acted on offline, and says why.
        private volatile UpdateCheckResult cachedMandatory;
        private volatile long cachedAt;
        private volatile String cacheDistrusted;

        private volatile UpdateCheckResult.Channel channel;
        /**
         * -1 means not yet read; installed() fills it on first use.
         */
        private volatile long installed = -1;

        Check(Context context, long timeoutMs, Callback callback) {
            this.context = context;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        void start() {
            // The watchdog is posted before the thread starts, so the timeout counts from here
            // even if the worker is slow to begin.
            handler.postDelayed(watchdog, timeoutMs);
            new Thread(this, "RagnarokUpdateCheck").start();
        }

        /** Asks for the update; every failure becomes a {@link UpdateCheckResult}, never an exception. */
        @Override
        public void run() {
            UpdateCheckResult result;
            try {
                result = runCheck();
            } catch (RuntimeException e) {
                Log.e(TAG, "update check crashed", e);
                // A crash is answered like a network failure, so a cached mandatory update still
                // applies.
                result = networkFailure("update check crashed: " + e);
            }
            final UpdateCheckResult outcome = result;
            // Passes the result to the main thread, where finish decides whether it is the first
            // answer.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(outcome);
                }
            });
        }

        private void finish(UpdateCheckResult result) {
            long afterMs = SystemClock.elapsedRealtime() - startedAt;
            if (callback == null) {
                // The callback was already answered (by the watchdog); a late result is only logged.
                Log.i(TAG, "ignoring a late result after " + afterMs + " ms: " + result);
                return;
            }
            // Both callers of finish run on the main looper, so there is no race. A worker result
            // that comes first cancels the pending watchdog; a watchdog that comes first leaves
            // the worker's later result to be logged only.
            handler.removeCallbacks(watchdog);
            Callback callback = this.callback;
            this.callback = null;
            Log.i(TAG, "result after " + afterMs + " ms: " + result);
            callback.onResult(result);
        }

        private final Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                // The worker keeps running after this; its result later reaches finish with
                // callback already null.
                finish(networkFailure("no answer from update.json within " + timeoutMs + " ms"));
            }
        };

        private UpdateCheckResult runCheck() {
            String url = UpdateConfig.manifestUrl(context);
            if (url == null) {
                // Not an error: the build simply has no update server, so no check is made at all.
                Log.i(TAG, "assets/update.ini names no update.json; this build does not check for updates");
                return UpdateCheckResult.noUpdate(channel(), installed());
            }
            // The URL comes from a file, so a broken one becomes a result instead of an exception.
            if (!isHttpUrl(url)) {
                return failed("the update.json URL " + url + " in assets/update.ini is not http(s)");
            }
            UpdateSignature.Policy policy = UpdateConfig.signaturePolicy(context);
            Locale locale = deviceLocale(context);
            // Ready before the first request, so every failure below can already answer.
            loadCache(url, locale, policy);

            byte[] body;
            try {
                body = download(url, "update.json", "application/json", MAX_MANIFEST_BYTES);
            } catch (IOException e) {
                // No connection, DNS failure, TLS failure: the cached mandatory update, if any, stands.
                return networkFailure("could not fetch " + url + ": " + e);
            } catch (UpdateException e) {
                // A bad HTTP status, too big or too slow: handled like a network failure.
                return networkFailure("could not fetch " + url + ": " + e.getMessage());
            }
            if (body == null) {
                // The server answered, and said there is no update.json.
                clearCache();
                return failed("no update.json is published at " + url);
            }

            String signatureUrl = UpdateSignature.signatureUrl(url);
            byte[] signature = null;
            // With policy OFF no signature is fetched, and check receives null.
            if (policy != UpdateSignature.Policy.OFF) {
                try {
                    // The signature is fetched from an address derived from the manifest URL and
                    // may be at most 4,096 bytes.
                    signature = download(signatureUrl, "update.json.sig", "*/*", 4 * 1024);
                } catch (IOException e) {
                    return networkFailure("could not fetch " + signatureUrl + ": " + e);
                } catch (UpdateException e) {
                    return networkFailure("could not fetch " + signatureUrl + ": " + e.getMessage());
                }
            }
            UpdateSignature.Check check = UpdateSignature.check(policy, body, signature);
            if (!check.accepted()) {
                // A manifest the signature policy rejects is never acted on.
                return failed("rejected update.json from " + url + ": " + check.detail);
            }
            // Accepted verdicts differ only in what is logged here; offline, loadCache uses
            // trustedOffline instead, which can refuse a manifest that is accepted now.
            if (check.verdict == UpdateSignature.Verdict.UNSIGNED) {
                Log.w(TAG, "unsigned manifest: " + check.detail + " (" + signatureUrl + ")");
            } else if (check.verdict == UpdateSignature.Verdict.SIGNED) {
                Log.i(TAG, "update.json signature verified: " + check.detail);
            } else {
                Log.i(TAG, "update.json signature not checked: " + check.detail + " (assets/update.ini)");
            }

            UpdateManifest manifest;
            try {
                manifest = UpdateManifest.parse(text(body), url, locale);
            } catch (UpdateException e) {
                // A manifest that fails to parse is answered like a network failure, so a cached
                // mandatory update still stands; a wrong package name, below, fails outright
                // instead.
                return networkFailure("update.json from " + url + " is invalid: " + e.getMessage());
            }
            if (!manifest.packageName.equals(context.getPackageName())) {
                return failed("update.json is for " + manifest.packageName + ", not " + context.getPackageName());
            }
            // Saved exactly as it was verified, so a cached manifest can be re-checked later.
            saveCache(body, signature, url);

            // For example, manifest versionCode 42 against installed 41 gives an available result
            // whose last argument, false, marks it as fresh from the server; 41 or lower gives
            // noUpdate.
            if (manifest.versionCode > installed()) {
                return UpdateCheckResult.available(channel(), manifest, installed(), false);
            }
            return UpdateCheckResult.noUpdate(channel(), installed());
        }

        /**
         * Downloads at most {@code maxBytes} from {@code url}, or null when the host answers 404/410.
         *
         * <p>The bytes are returned untouched, since the signature covers exactly what was received.
         * The read is bounded by size, by the connect and read timeouts, and by twice
         * {@link #timeoutMs} since the check started.
         */
        private byte[] download(String url, String what, String accept, int maxBytes)
                throws IOException, UpdateException {
            // The connect timeout and the read timeout each get half the total: 10,000 ms gives
            // 5,000 ms each. Math.max keeps the value at least 1, because HttpURLConnection treats
            // 0 as no timeout, and Math.min keeps the int cast from overflowing.
            int readTimeout = (int) Math.min(Integer.MAX_VALUE, Math.max(1, timeoutMs / 2));
            long startedAt = SystemClock.elapsedRealtime();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(readTimeout);
                connection.setReadTimeout(readTimeout);
                // No HTTP caching and a no-cache request, so a stale copy cannot hide a newly
                // published manifest.
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Accept", accept);
                connection.setRequestProperty("User-Agent", "Gemstone-Android/" + installedVersionName(context)
                        + " (" + installed() + ")");
                int status = connection.getResponseCode();
                // 404 or 410 means nothing is published, and it is returned as null rather than
                // thrown, so runCheck can clear the cache.
                if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
                    Log.i(TAG, "GET " + url + ": HTTP " + status + " after "
                            + (SystemClock.elapsedRealtime() - startedAt) + " ms");
                    return null;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new UpdateException("HTTP " + status);
                }
                // getContentLengthLong is -1 when the length is unknown, which passes this check;
                // readBody then enforces the cap on the bytes actually read.
                if (connection.getContentLengthLong() > maxBytes) {
                    throw new UpdateException(what + " is " + connection.getContentLengthLong()
                            + " bytes, more than the " + (maxBytes / 1024) + " KB it may be");
                }
                byte[] body = readBody(connection.getInputStream(), what, maxBytes);
                Log.i(TAG, "GET " + url + ": HTTP " + status + ", " + body.length + " bytes in "
                        + (SystemClock.elapsedRealtime() - startedAt) + " ms");
                return body;
            } finally {
                // Runs on every path, including the 404 return and thrown exceptions.
                connection.disconnect();
            }
        }

        private byte[] readBody(InputStream stream, String what, int maxBytes)
                throws IOException, UpdateException {
            try (InputStream input = stream) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check comes before the write, so content never exceeds maxBytes: with
                    // 60,000 bytes held, another 8,192 read and a cap of 65,536, the sum 68,192
                    // throws.
                    if (content.size() + read > maxBytes) {
                        throw new UpdateException(what + " is more than the "
                                + (maxBytes / 1024) + " KB it may be");
                    }
                    content.write(buffer, 0, read);
                    // The socket timeout measures time between packets, not the whole check.
                    if (SystemClock.elapsedRealtime() - startedAt > timeoutMs * 2) {
                        throw new UpdateException(what + " arrives too slowly");
                    }
                }
                return content.toByteArray();
            }
        }

        /**
         * Answers a failure caused by the network: the cached mandatory update if there is one,
         * otherwise a failure that says why a cached manifest, if any, is not enforced.
         */
        private UpdateCheckResult networkFailure(String message) {
            // Each volatile field is read once into a local, because the watchdog may call this on
            // the main thread while loadCache still runs on the worker.
            UpdateCheckResult mandatory = cachedMandatory;
            if (mandatory == null) {
                String distrusted = cacheDistrusted;
                return failed(distrusted != null
                        ? message + "; the cached update.json is not enforced offline: " + distrusted
                        : message);
            }
            // cachedAt is the wall-clock time written by saveCache; a cache saved 7,200,000 ms ago
            // is logged as 120 min old.
            long ageMinutes = (System.currentTimeMillis() - cachedAt) / 60000;
            Log.w(TAG, message + "; the update.json cached " + ageMinutes + " min ago requires "
                    + mandatory.manifest + ", so that update stands");
            return mandatory;
        }

        private UpdateCheckResult failed(String reason) {
            return UpdateCheckResult.failed(channel(), installed(), reason);
        }

        /**
         * Fills {@link #cachedMandatory} from what the last check stored for the same URL,
         * re-verifying it offline.
         *
         * <p>The saved manifest is used only when the signature policy trusts it offline and it
         * demands an update of this install. A missing or unreadable cache counts as no cache; a
         * present but distrusted one is recorded so that a network failure can say why nothing is
         * enforced while offline.
         */
        private void loadCache(String url, Locale locale, UpdateSignature.Policy policy) {
            SharedPreferences cache = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A cache saved for another manifest URL is ignored entirely; it is not marked as
            // distrusted.
            if (!url.equals(cache.getString(PREF_URL, null))) {
                return;
            }
            // The bytes as downloaded; otherwise the text stored by an older cache.
            byte[] body = decode(cache.getString(PREF_BODY, null));
            if (body == null) {
                String text = cache.getString(PREF_JSON, null);
                if (text == null) {
                    return;
                }
                body = text.getBytes(StandardCharsets.UTF_8);
            }
            // The saved bytes and signature go through the same policy as a fresh download; a
            // missing or malformed signature string is passed as null.
            UpdateSignature.Check check = UpdateSignature.check(policy, body,
                    decode(cache.getString(PREF_SIGNATURE, null)));
            if (!check.trustedOffline()) {
                cacheDistrusted = check.verdict == UpdateSignature.Verdict.UNSIGNED
                        ? "it is unsigned" : check.detail;
                return;
            }
            try {
                UpdateManifest manifest = UpdateManifest.parse(text(body), url, locale);
                // Only a manifest for this package that isMandatoryFor the installed version is
                // kept, so an optional update in the cache is never used offline.
                if (manifest.packageName.equals(context.getPackageName()) && manifest.isMandatoryFor(installed())) {
                    cachedAt = cache.getLong(PREF_FETCHED_AT, 0);
                    // Marked as coming from the cache.
                    cachedMandatory = UpdateCheckResult.available(channel(), manifest, installed(), true);
                }
            } catch (UpdateException e) {
                Log.w(TAG, "ignoring the cached update.json: " + e.getMessage());
            }
        }

        private void saveCache(byte[] body, byte[] signature, String url) {
            // Removing PREF_JSON leaves only the byte form, which loadCache reads first anyway.
            SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(PREF_JSON)
                    .putString(PREF_BODY, Base64.getEncoder().encodeToString(body))
                    .putString(PREF_URL, url)
                    .putLong(PREF_FETCHED_AT, System.currentTimeMillis());
            if (signature != null) {
                edit.putString(PREF_SIGNATURE, Base64.getEncoder().encodeToString(signature));
            } else {
                // Removed when there is no signature, so an older signature is never paired with
                // the new body.
                edit.remove(PREF_SIGNATURE);
            }
            // commit writes synchronously, which is acceptable because saveCache runs on the
            // worker thread.
            if (!edit.commit()) {
                // Not fatal: the next check just has no cached manifest to fall back on.
                Log.w(TAG, "could not cache " + "update.json");
            }
        }

        private void clearCache() {
            // Called when the server reports no manifest, so a later offline check cannot enforce
            // a withdrawn mandatory update.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(PREF_JSON).remove(PREF_BODY).remove(PREF_SIGNATURE).remove(PREF_URL)
                    .remove(PREF_FETCHED_AT).commit();
        }

        private UpdateCheckResult.Channel channel() {
            // The field is read once into a local and filled lazily by whichever thread asks
            // first.
            UpdateCheckResult.Channel channel = this.channel;
            if (channel == null) {
                this.channel = channel = UpdateChecker.channel(context);
            }
            return channel;
        }

        private long installed() {
            long installed = this.installed;
            if (installed < 0) {
                // installedVersionCode returns 0, not -1, when the package is unknown, so that 0
                // is cached too and not looked up again.
                this.installed = installed = installedVersionCode(context);
            }
            return installed;
        }
    }
}
