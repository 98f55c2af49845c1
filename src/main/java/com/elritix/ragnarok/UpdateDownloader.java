package com.elritix.ragnarok;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads an update's APK into the app's cache, resuming from where it stopped if a previous
 * download was interrupted.
 */
final class UpdateDownloader {
    static final String TAG = "RagnarokUpdater";

    /** Requests allowed per attempt, redirects and restarts from size zero included. */
    private static final int MAX_REQUESTS = 8;

    /** Reconnections allowed after a connection stops while bytes still have to come. */
    private static final int MAX_RESUMES = 50;

    private static final int CONNECT_TIMEOUT_MS = 15_000;

    /** Longest silence accepted from the server. */
    private static final int READ_TIMEOUT_MS = 30_000;

    private static final int BUFFER_SIZE = 64 * 1024;

    private static final String DIRECTORY = "updates";

    /** Free space required on top of two copies of the APK. */
    private static final long STORAGE_MARGIN = 20L * 1024 * 1024;

    /** Cap on the twentieth of the volume that a storage shortfall asks for at least. */
    private static final long LOW_STORAGE_MAX = 500L * 1024 * 1024;

    private static final long PROGRESS_INTERVAL_MS = 100;

    /** Wait between automatic connections. Every reconnect continues at the recorded file size. */
    private static final long RESUME_DELAY_MS = 500;

    /** Samples averaged into the speed displayed while the file is streaming. */
    private static final int SPEED_SAMPLES = 20;

    /** The file name encodes the versionCode. */
    private static final Pattern FILE_NAME = Pattern.compile("update-(\\d+)\\.apk(\\.part)?");

    /** {@code Content-Range: bytes 4096-99999/100000}, the total may be {@code *}. */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

    /** Serialises downloads, which share the files in the cache directory. */
    private static final Object FILES = new Object();

    private final Context context;
    private final Listener listener;
    private final UpdateManifest manifest;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long[] sampleTimes = new long[SPEED_SAMPLES];
    private final long[] sampleBytes = new long[SPEED_SAMPLES];

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private long lastProgress;
    private int nextSample;
    private int samples;

    UpdateDownloader(Context context, UpdateManifest manifest, Listener listener) {
        this.context = context.getApplicationContext();
        this.manifest = manifest;
        this.listener = listener;
    }

    /** Starts the download on a background thread. Every callback arrives on the main thread. */
    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the lock for the whole attempt keeps a second downloader from deleting
                // or appending to the files this one is using.
                synchronized (FILES) {
                    try {
                        final File apk = fetchVerified();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloaded(apk);
                            }
                        });
                    } catch (Failure failure) {
                        // A cancelled download reports nothing, even when the failure it caused
                        // surfaced as another kind.
                        if (failure.kind == Failure.Kind.CANCELLED || cancelled) return;
                        Log.w(TAG, "update download failed: " + failure.getMessage(), failure.getCause());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(failure);
                            }
                        });
                    }
                }
            }
        }, "update-download").start();
    }

    /**
     * Stops the download and gives up the rest of it. The part file on disk is kept, so a later
     * update with the same versionCode continues from it.
     */
    void cancel() {
        cancelled = true;
        // Read once into a local, because the download thread clears the field in its finally
        // block.
        final HttpURLConnection current = connection;
        if (current == null) return;
        // Disconnecting may block, so it runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    current.disconnect();
                } catch (RuntimeException ignored) {
                }
            }
        }, "update-download-cancel").start();
    }

    interface Listener {
        void onProgress(long receivedBytes, long totalBytes, long bytesPerSecond);

        /** Checksum verification is running; the download itself is done. */
        void onVerifying();

        /** A download failed its check and a new attempt starts immediately. */
        void onRetrying();

        /** The verified file is at {@link #apkFile}. */
        void onDownloaded(File apk);

        void onFailed(Failure failure);
    }

    static File directory(Context context) {
        return new File(context.getCacheDir(), DIRECTORY);
    }

    static File apkFile(Context context, long versionCode) {
        return new File(directory(context), "update-" + versionCode + ".apk");
    }

    static File partFile(Context context, long versionCode) {
        return new File(directory(context), "update-" + versionCode + ".apk.part");
    }

    /** Deletes every download for this installation's version or an older one; newer ones are kept. */
    static void deleteStaleDownloads(Context context, long currentVersionCode) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            long version = versionOf(file);
            if (version < 0 || version > currentVersionCode) continue;
            if (!file.delete()) {
                Log.w(TAG, "cannot delete " + file);
            }
        }
    }

    /** The versionCode a file holds, or {@code -1} for a file this downloader did not create. */
    private static long versionOf(File file) {
        Matcher matcher = FILE_NAME.matcher(file.getName());
        if (!matcher.matches()) return -1;
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String hex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(digits[(value >> 4) & 0xF]);
            builder.append(digits[value & 0xF]);
        }
        return builder.toString();
    }

    /**
     * Fetches the APK, or returns a file an earlier download already verified.
     *
     * <p>A download that fails its size or hash check is fetched again, once; a second bad file
     * stops here rather than looping.
     */
    private File fetchVerified() throws Failure {
        // Without a well-formed hash nothing could be verified, so the download is refused before
        // any request.
        if (manifest.apkSha256 == null || !SHA256.matcher(manifest.apkSha256).matches()) {
            throw new Failure(Failure.Kind.IO, "update.json has no valid apk.sha256", null);
        }
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new Failure(Failure.Kind.IO, "cannot create " + directory, null);
        }
        // Only the files for the version being fetched are kept.
        deleteOtherVersions(directory);
        File target = apkFile(context, manifest.versionCode);
        File part = partFile(context, manifest.versionCode);
        // A file under the final name was renamed only after passing check, but it is checked
        // again in case it changed since.
        if (target.isFile()) {
            postVerifying();
            try {
                check(target);
                Log.i(TAG, "reusing the earlier download " + target.getName());
                return target;
            } catch (Failure unusable) {
                // Only a bad file is deleted and refetched; IO errors and cancellation while
                // hashing propagate unchanged.
                if (unusable.kind != Failure.Kind.CORRUPT) throw unusable;
                Log.w(TAG, "the earlier download is unusable: " + unusable.getMessage());
                target.delete();
            }
        }
        boolean retried = false;
        while (true) {
            try {
                checkStorage(part);
                fetchResuming(part);
                postVerifying();
                check(part);
                if (!part.renameTo(target)) {
                    throw new Failure(Failure.Kind.IO, "cannot rename " + part + " to " + target, null);
                }
                Log.i(TAG, "downloaded and checked " + target.getName());
                return target;
            } catch (Failure corrupt) {
                // Only a corrupt file earns the single retry; storage, network and HTTP failures
                // end the attempt.
                if (corrupt.kind != Failure.Kind.CORRUPT) throw corrupt;
                // The part file is deleted so the retry starts at zero instead of resuming the bad
                // bytes.
                part.delete();
                if (retried) throw corrupt;
                Log.w(TAG, corrupt.getMessage() + "; downloading again");
                retried = true;
                postRetrying();
            }
        }
    }

    /** Deletes every known download except those for the manifest's version. */
    private void deleteOtherVersions(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            long version = versionOf(file);
            if (version < 0 || version == manifest.versionCode) continue;
            if (file.delete()) {
                Log.i(TAG, "deleted the superseded download " + file.getName());
            }
        }
    }

    private void check(File apk) throws Failure {
        long length = apk.length();
        // A size of zero or less in the manifest means unknown, and then only the hash is checked.
        if (manifest.apkSize > 0 && length != manifest.apkSize) {
            throw new Failure(Failure.Kind.CORRUPT,
                    apk.getName() + " has " + length + " bytes, update.json says " + manifest.apkSize, null);
        }
        String actual = sha256(apk);
        if (!actual.equalsIgnoreCase(manifest.apkSha256)) {
            throw new Failure(Failure.Kind.CORRUPT,
                    apk.getName() + " has SHA-256 " + actual + ", update.json says " + manifest.apkSha256, null);
        }
    }

    private String sha256(File apk) throws Failure {
        MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so a missing algorithm is a broken runtime
            // rather than a download failure.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new FileInputStream(apk)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Hashing a large APK can take a while, so cancellation is honoured between
                // buffers.
                checkCancelled();
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new Failure(Failure.Kind.IO, "cannot read " + apk, e);
        }
        return hex(digest.digest());
    }

    /** Fails early, before the server is asked, when the APK cannot fit in this volume. */
    private void checkStorage(File part) throws Failure {
        // Without a known size there is nothing to compare against, so the check is skipped.
        if (manifest.apkSize <= 0) return;
        // Bytes already in the part file no longer have to be found; min guards against a part
        // file longer than the APK.
        long resumable = part.isFile() ? Math.min(part.length(), manifest.apkSize) : 0;
        // Two copies: the downloaded APK plus room for the installer's copy. For a 100 MiB APK
        // with 30 MiB already downloaded this needs 200 + 20 - 30 = 190 MiB.
        long needed = manifest.apkSize * 2 + STORAGE_MARGIN - resumable;
        File volume = part.getParentFile();
        long usable = volume.getUsableSpace();
        long allocatable = allocatableBytes(volume, usable);
        if (allocatable >= needed) return;
        // On top of what is needed, ask for the space the volume withholds, or at least a capped
        // twentieth of the volume.
        long shortfall = needed + Math.max(
                usable - allocatable,
                Math.min(volume.getTotalSpace() / 20, LOW_STORAGE_MAX));
        throw Failure.storage(shortfall, usable);
    }

    /** How many bytes this process may still allocate in {@code volume}. */
    private long allocatableBytes(File volume, long fallback) {
        // getAllocatableBytes also counts cache space the system could free, so it may exceed
        // getUsableSpace.
        StorageManager storage = context.getSystemService(StorageManager.class);
        if (storage == null) return fallback;
        try {
            // getUuidForPath and getAllocatableBytes need API 26; a failure falls back to the
            // plain usable space.
            return storage.getAllocatableBytes(storage.getUuidForPath(volume));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot ask how much " + volume + " may still allocate", e);
            return fallback;
        }
    }

    private void checkCancelled() throws Failure {
        if (cancelled) throw new Failure(Failure.Kind.CANCELLED, "cancelled", null);
    }

    /** {@link #cancel()} disconnects, which makes any read fail with an IOException. */
    private Failure network(IOException e) {
        // A read that failed because cancel() disconnected is reported as a cancellation, not a
        // network error.
        if (cancelled) return new Failure(Failure.Kind.CANCELLED, "cancelled", e);
        return new Failure(Failure.Kind.NETWORK, e.toString(), e);
    }

    /**
     * Downloads the file to the end, resuming after a network failure as long as the failed attempt
     * made the file grow, at most {@link #MAX_RESUMES} times.
     */
    private void fetchResuming(File part) throws Failure {
        int restarts = 0;
        while (true) {
            // Growth is measured per attempt so a connection that keeps dropping without progress
            // stops resuming.
            long before = part.isFile() ? part.length() : 0;
            try {
                fetch(part);
                return;
            } catch (Failure failed) {
                long after = part.isFile() ? part.length() : 0;
                // Only network failures that added bytes are resumed; a drop with no progress
                // would loop forever.
                if (failed.kind != Failure.Kind.NETWORK || after <= before || restarts >= MAX_RESUMES) {
                    throw failed;
                }
                Log.w(TAG, "the connection dropped at " + after + " bytes (" + failed.getMessage()
                        + "); resuming");
                SystemClock.sleep(RESUME_DELAY_MS);
                // The cancel may have arrived during the sleep, when no connection was open to
                // disconnect.
                checkCancelled();
                restarts++;
            }
        }
    }

    /**
     * One download attempt: follows redirects, and restarts from the start when the server cannot
     * resume, within {@link #MAX_REQUESTS} requests.
     */
    private void fetch(File part) throws Failure {
        long size = part.isFile() ? part.length() : 0;
        if (manifest.apkSize > 0 && size > manifest.apkSize) {
            // A part file longer than the APK cannot belong to it.
            part.delete();
            size = 0;
        }
        // The part file is already complete, so no request is made; the caller's hash check
        // decides if it is good.
        if (manifest.apkSize > 0 && size == manifest.apkSize) return;
        String url = manifest.apkUrl;
        // Each redirect and each restart from zero uses one of these requests.
        for (int request = 0; request < MAX_REQUESTS; request++) {
            checkCancelled();
            HttpURLConnection conn = open(url, size);
            try {
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    url = redirect(url, conn.getHeaderField("Location"), code);
                    continue;
                }
                // 416 at a non-zero offset means the stored part no longer matches what the server
                // offers; at offset zero it is a plain HTTP failure.
                if (code == 416 && size > 0) {
                    Log.w(TAG, "the server refused to resume at " + size
                            + " bytes; downloading from the start");
                    part.delete();
                    size = 0;
                    continue;
                }
                long total;
                boolean append;
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    long[] range = contentRange(conn.getHeaderField("Content-Range"));
                    // With nothing on disk there is no offset to fall back from, so a wrong range
                    // is an error rather than a restart.
                    if (range == null || range[0] != size) {
                        // A range starting elsewhere cannot be appended to the part file.
                        if (size == 0) throw Failure.http(code, url);
                        Log.w(TAG, "unexpected Content-Range "
                                + conn.getHeaderField("Content-Range") + "; downloading from the start");
                        part.delete();
                        size = 0;
                        continue;
                    }
                    // range[1] is the total size from the header, -1 when the server sent a star.
                    if (manifest.apkSize > 0 && range[1] >= 0 && range[1] != manifest.apkSize) {
                        throw new Failure(Failure.Kind.CORRUPT,
                                "the server has " + range[1] + " bytes, update.json says "
                                        + manifest.apkSize, null);
                    }
                    // A 206 starting at zero overwrites the part file rather than appending to it.
                    append = size > 0;
                    total = manifest.apkSize > 0 ? manifest.apkSize : range[1];
                    Log.i(TAG, "resuming the download at " + size + " bytes");
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 carries the whole file, so any stored bytes are overwritten from the
                    // start.
                    if (size > 0) {
                        Log.i(TAG, "the server ignored the range; downloading from the start");
                        size = 0;
                    }
                    long length = conn.getContentLengthLong();
                    if (manifest.apkSize > 0 && length >= 0 && length != manifest.apkSize) {
                        throw new Failure(Failure.Kind.CORRUPT,
                                "the server sends " + length + " bytes, update.json says " + manifest.apkSize, null);
                    }
                    append = false;
                    total = manifest.apkSize > 0 ? manifest.apkSize : length;
                } else {
                    throw Failure.http(code, url);
                }
                copy(conn, part, append, size, total);
                return;
            } catch (IOException e) {
                throw network(e);
            } finally {
                // Cleared before disconnecting so a later cancel() does not disconnect a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }
        throw new Failure(Failure.Kind.NETWORK, "too many redirects or restarts for " + manifest.apkUrl, null);
    }

    private HttpURLConnection open(String url, long size) throws Failure {
        HttpURLConnection conn;
        try {
            URL source = new URL(url);
            // Only http and https are accepted; the URL class would otherwise open file: and other
            // schemes.
            if (!("https".equals(source.getProtocol()) || "http".equals(source.getProtocol()))) {
                throw new Failure(Failure.Kind.IO, "not an http(s) URL: " + url, null);
            }
            conn = (HttpURLConnection) source.openConnection();
        } catch (MalformedURLException e) {
            throw new Failure(Failure.Kind.IO, "bad APK URL " + url, e);
        } catch (IOException e) {
            throw network(e);
        }
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are followed by hand, so that every hop gets the Range header and the https check.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        // A compressed body would make the byte counts disagree with the APK size and the range
        // offsets.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("User-Agent", "GemstoneUpdater (Android " + Build.VERSION.RELEASE + ")");
        // The open-ended range asks for everything from the current file size to the end.
        if (size > 0) conn.setRequestProperty("Range", "bytes=" + size + "-");
        // Published before connecting, so that cancel () can disconnect a hung connect, not just a read.
        connection = conn;
        // The cancellation may have come before the connection was published.
        if (cancelled) {
            conn.disconnect();
            throw new Failure(Failure.Kind.CANCELLED, "cancelled", null);
        }
        return conn;
    }

    private static String redirect(String from, String location, int code) throws Failure {
        if (location == null) throw Failure.http(code, from);
        final URL target;
        try {
            // Location may be relative and is resolved against the URL that sent it.
            target = new URL(new URL(from), location);
        } catch (MalformedURLException e) {
            throw new Failure(Failure.Kind.IO, "bad redirect to " + location, e);
        }
        // Never downgrade from https to another protocol.
        if (from.startsWith("https:") && !"https".equals(target.getProtocol())) {
            throw new Failure(Failure.Kind.IO, "refusing the redirect from https to " + target, null);
        }
        Log.i(TAG, "redirected to " + target);
        return target.toString();
    }

    /** {@code {first, total}}, total is -1 for {@code bytes a-b/*}, or null when unreadable. */
    private static long[] contentRange(String header) {
        if (header == null) return null;
        Matcher matcher = CONTENT_RANGE.matcher(header.trim());
        if (!matcher.matches()) return null;
        try {
            long first = Long.parseLong(matcher.group(1));
            String total = matcher.group(3);
            // The total is a star when the server does not know the full length.
            long length = "*".equals(total) ? -1 : Long.parseLong(total);
            return new long[]{first, length};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void copy(HttpURLConnection conn, File part, boolean append, long starting, long total)
            throws Failure, IOException {
        resetSpeed(starting);
        progress(starting, total, true);
        FileOutputStream out;
        try {
            // Appending keeps the resumed bytes; otherwise the file is truncated for a fresh
            // start.
            out = new FileOutputStream(part, append);
        } catch (IOException e) {
            throw new Failure(Failure.Kind.IO, "cannot write " + part, e);
        }
        long received = starting;
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                checkCancelled();
                // Checked before writing, so an oversized response never grows the part file past
                // the expected size.
                if (manifest.apkSize > 0 && received + read > manifest.apkSize) {
                    throw new Failure(Failure.Kind.CORRUPT,
                            "the server sends more than " + manifest.apkSize + " bytes", null);
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    // Writing usually fails because the disk filled up, which checkStorage then
                    // reports with the space needed.
                    throw writeFailure(part, e);
                }
                received += read;
                progress(received, total, false);
            }
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "cannot close " + part, e);
            }
        }
        progress(received, total, true);
        // A body that ends early is treated as a dropped connection so fetchResuming can continue
        // from here.
        if (total > 0 && received < total) {
            throw new Failure(Failure.Kind.NETWORK,
                    "the connection closed after " + received + " of " + total + " bytes", null);
        }
    }

    /** Reports a write error as a storage failure when the volume is short of space, else as IO. */
    private Failure writeFailure(File part, IOException cause) {
        try {
            // checkStorage throws only when space is short; returning normally means the error had
            // another cause.
            checkStorage(part);
        } catch (Failure low) {
            return low;
        }
        return new Failure(Failure.Kind.IO, "cannot write " + part, cause);
    }

    private void resetSpeed(long starting) {
        samples = 0;
        nextSample = 0;
        // The first sample is the resume offset, so resumed bytes do not inflate the speed.
        addSample(SystemClock.uptimeMillis(), starting);
    }

    private void addSample(long time, long bytes) {
        sampleTimes[nextSample] = time;
        sampleBytes[nextSample] = bytes;
        nextSample = (nextSample + 1) % SPEED_SAMPLES;
        if (samples < SPEED_SAMPLES) samples++;
    }

    /** The speed covers the whole window, not the slice since the previous tick. */
    private void progress(final long received, final long total, boolean force) {
        long now = SystemClock.uptimeMillis();
        // Forced updates mark the start and end of a transfer and are always sent, regardless of
        // the interval.
        if (!force && now - lastProgress < PROGRESS_INTERVAL_MS) return;
        lastProgress = now;
        addSample(now, received);
        // Once the window is full, the oldest sample is the slot that the next one will reuse.
        int oldest = samples < SPEED_SAMPLES ? 0 : nextSample;
        long elapsed = now - sampleTimes[oldest];
        // With 20 samples at least 100 ms apart, the speed averages roughly the last two seconds.
        final long speed = elapsed > 0 ? (received - sampleBytes[oldest]) * 1000 / elapsed : 0;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(received, total, speed);
            }
        });
    }

    private void postVerifying() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVerifying();
            }
        });
    }

    private void postRetrying() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRetrying();
            }
        });
    }

    private void post(final Runnable action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is delivered after cancel ().
                if (cancelled) return;
                action.run();
            }
        });
    }

    static final class Failure extends Exception {
        enum Kind {STORAGE, NETWORK, HTTP, CORRUPT, IO, CANCELLED}

        final Kind kind;
        final int httpCode;
        /**
         * Filled only by storage(); zero for every other kind.
         */
        final long neededBytes;
        final long freeBytes;

        Failure(Kind kind, String message, Throwable cause) {
            this(kind, message, cause, 0, 0, 0);
        }

        private Failure(Kind kind, String message, Throwable cause,
                int httpCode, long neededBytes, long freeBytes) {
            super(message, cause);
            this.kind = kind;
            this.httpCode = httpCode;
            this.neededBytes = neededBytes;
            this.freeBytes = freeBytes;
        }

        static Failure http(int code, String url) {
            return new Failure(Kind.HTTP, "HTTP " + code + " for " + url, null, code, 0, 0);
        }

        static Failure storage(long neededBytes, long freeBytes) {
            return new Failure(Kind.STORAGE,
                    "needs " + neededBytes + " bytes free, has " + freeBytes, null, 0, neededBytes, freeBytes);
        }
    }
}
