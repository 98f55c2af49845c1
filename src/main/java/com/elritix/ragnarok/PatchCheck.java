package com.elritix.ragnarok;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Works out whether the data phase has to run before the game starts.
 *
 * <p>{@link #check} looks at the markers in the data directory, fetches the patch list, parses it,
 * compares it with the level recorded in {@code gem.inf}, and answers on the main thread.
 */
final class PatchCheck {

    static final class Result {
        /** The data phase has to run before the game starts. */
        final boolean dataPhaseDue;
        /** How many listed patches are not installed yet. */
        final int pendingPatches;
        final String reason;

        Result(boolean dataPhaseDue, int pendingPatches, String reason) {
            this.dataPhaseDue = dataPhaseDue;
            this.pendingPatches = pendingPatches;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return (dataPhaseDue ? "due" : "not due") + " (" + pendingPatches + " patches): " + reason;
        }
    }

    interface Callback {
        /** Called on the main thread. Called at most once. */
        void onResult(Result result);
    }

    /** The largest patch list that is accepted. */
    static final int MAX_LIST_BYTES = 4 * 1024 * 1024;

    static final String TAG = "RagnarokPatch";

    private PatchCheck() {}

    /** @param timeoutMs the whole check: the fetches share the budget and the answer lands by then. */
    static void check(Context context, long timeoutMs, Callback callback) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Check(app, Math.max(1, timeoutMs), callback).start();
    }

    /** The data directory of the current server profile. */
    static File dataDirectory(Context context) {
        return ServerProfile.current(context).directory(context);
    }

    /** The patch addresses of the current server profile, or null when it has no patches. */
    static Config readConfig(Context context) {
        return configOf(ServerProfile.current(context));
    }

    static Config configOf(ServerProfile profile) {
        return profile.patches() ? new Config(profile.list, profile.files, profile.base) : null;
    }

    static final class Config {
        final String list;
        final String files;
        final String base;
        Config(String list, String files, String base) {
            this.list = list;
            this.files = files;
            this.base = base;
        }
    }

    /** The marker written when the game data has been downloaded. */
    static final String MARKER = "download.complete";

    /** The patch level: four bytes, little-endian. */
    static final String LEVEL_FILE = "gem.inf";

    /** How long after it was written a phase result still counts as recent. */
    static final long PHASE_GRACE_MS = 120_000;

    /** The player's download choice; {@code choice=full} asks for the full client. */
    static final String CHOICE_FILE = "download.choice";

    /** The result of the last data phase. */
    static final String PHASE_FILE = "patches/phase.txt";

    /** Decodes the 4-byte little-endian stored level; -1 when malformed or above Integer.MAX_VALUE. */
    static int parseLevel(byte[] body) {
        // Anything but exactly four bytes is treated as no level, so a truncated or padded gem.inf
        // reads as missing.
        if (body == null || body.length != 4) return -1;
        // The bytes are assembled in a long so that a high top byte cannot turn the value
        // negative. For example, 10 27 00 00 (hex) gives 0x2710 = 10000.
        long level = (body[0] & 0xFFL) | ((body[1] & 0xFFL) << 8) | ((body[2] & 0xFFL) << 16)
                | ((body[3] & 0xFFL) << 24);
        // Levels from 2^31 up would wrap as an int, so they count as malformed, the same as a
        // missing level.
        return level > Integer.MAX_VALUE ? -1 : (int) level;
    }

    /**
     * Parses a patch list into its numbered entries.
     *
     * <p>Only the {@code <decimal><space><token>} form is recognized; lines with a different shape
     * are ignored.
     */
    static TreeMap<Integer, String> parseList(String text) {
        TreeMap<Integer, String> patches = new TreeMap<>();
        // Only "\n" splits lines; the trim below removes a trailing "\r" from CRLF lists.
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;

            int digits = 0;
            while (digits < line.length() && line.charAt(digits) >= '0' && line.charAt(digits) <= '9') digits++;
            // At most nine digits keeps parseInt within int range (999,999,999 at most). A line
            // made only of digits has no label and is skipped.
            if (digits == 0 || digits > 9 || digits >= line.length()) continue;
            // The digits must be followed by whitespace, so "12abc" is not read as patch 12.
            if (!Character.isWhitespace(line.charAt(digits))) continue;

            String rest = line.substring(digits).trim();
            int end = 0;
            while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))) end++;
            String label = rest.substring(0, end);
            if (usableName(label)) {
                // A repeated number keeps the label of its last line, because put replaces the
                // earlier entry.
                patches.put(Integer.parseInt(line.substring(0, digits)), label);
            }
        }
        return patches;
    }

    /**
     * Rejects empty, overlong, absolute, ".."-containing and control-character labels.
     */
    private static boolean usableName(String name) {
        if (name.isEmpty() || name.length() > 200) return false;
        if (name.startsWith("/") || name.startsWith("\\") || name.contains("..")) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7F) return false;
        }
        return true;
    }

    /**
     * Runs the check on its own thread and answers through the main-thread handler, exactly once.
     */
    private static final class Check implements Runnable {
        private final Context context;
        private final long timeoutMs;
        private final long startedAt = SystemClock.elapsedRealtime();
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * This fires at timeoutMs and answers "not due", so the game starts when the server is
         * slow. A result that arrives later is logged and dropped in finish.
         */
        private final Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                finish(new Result(false, 0, "no answer from the patch server within " + timeoutMs + " ms"));
            }
        };
        /**
         * Set to null after the one answer. It is read and written only on the main thread, so no
         * lock is needed.
         */
        private Callback callback;

        Check(Context context, long timeoutMs, Callback callback) {
            this.context = context;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        void start() {
            handler.postDelayed(watchdog, timeoutMs);
            new Thread(this, "RagnarokPatchCheck").start();
        }

        @Override
        public void run() {
            Result result;
            try {
                // Any unexpected exception still produces an answer, so the callback is never left
                // waiting on a crash.
                result = decide();
            } catch (RuntimeException e) {
                Log.e(TAG, "patch check crashed", e);
                result = new Result(false, 0, "patch check crashed: " + e);
            }
            final Result decided = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(decided);
                }
            });
        }

        /**
         * This runs only on the main thread: both the watchdog and the worker's result are posted
         * to the handler. Whichever comes first wins.
         */
        private void finish(Result result) {
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            if (callback == null) {
                Log.i(TAG, "ignoring a late result after " + elapsed + " ms: " + result);
                return;
            }
            handler.removeCallbacks(watchdog);
            Callback decide = callback;
            callback = null;
            Log.i(TAG, "result after " + elapsed + " ms: " + result);
            decide.onResult(result);
        }

        private Result decide() {
            ServerProfile profile = ServerProfile.current(context);
            File dataDirectory = profile.directory(context);
            long version = installedVersionCode();
            Log.i(TAG, "server " + profile + ", data directory " + dataDirectory + ", version " + version);

            // Profiles with sp3 skip the marker and patch-list logic entirely. The phase is due
            // unless the active file exists and the check record is recent.
            if (profile.sp3 != null) {
                File active = new File(dataDirectory, "SyphonPak/state/active");
                File checked = new File(dataDirectory, "SyphonPak/state/checked");
                // Only an active run with a recent check record counts as just finished.
                boolean busy = !(active.isFile() && recentPhase(checked) != null);
                return new Result(busy, 0, busy
                        ? "check the Pak 3 download" : "the Pak 3 check just finished");
            }
            File marker = new File(dataDirectory, MARKER);
            File choice = new File(dataDirectory, CHOICE_FILE);
            File phase = new File(dataDirectory, PHASE_FILE);
            // A full-client request only counts while the download marker exists. Without the
            // marker, the missing-marker branch below decides.
            boolean claims = marker.isFile() && asksForFullClient(choice);
            // Only a choice made after the last phase result calls the phase anew.
            if (claims && askedSince(choice, phase))
                return new Result(true, 0, "the player asked for the full client (" + CHOICE_FILE + ")");
            // A phase that just ended lets the game start instead of another phase.
            String finished = recentPhase(phase);
            // A phase that ended recently wins over every marker test below. This keeps the
            // launcher from going straight back into a phase it just left.
            if (finished != null)
                return new Result(false, 0, "a data phase ended " + finished + ", so the game starts first");
            if (!marker.isFile())
                return new Result(true, 0, "no " + MARKER + ": the game data is not downloaded yet");
            String checked = markerVersion(marker);
            // The files must have been checked by this very version.
            if (checked == null)
                return new Result(true, 0, "" + MARKER + " names no version: this build checks the files");
            // The comparison is plain text against the decimal version code. Any other build,
            // older or newer, reruns the data phase.
            if (!checked.equals(String.valueOf(version)))
                return new Result(true, 0, "the files were checked by version " + checked + ", this is " + version);
            // The marker exists and is current, but the choice is older than the last phase. The
            // full client is still due.
            if (claims)
                return new Result(true, 0, "the full client the player asked for (" + CHOICE_FILE
                        + ") is not complete yet");
            Config config = PatchCheck.configOf(profile);
            // A profile without patches ends the check with the game starting, whatever gem.inf
            // says.
            if (config == null)
                return new Result(false, 0, "this build does not patch " + profile.name);
            int level = readLevel(new File(dataDirectory, LEVEL_FILE));
            String text;
            try {
                // ISO-8859-1 maps every byte to one char, so decoding never fails on stray bytes.
                // The parser only looks at ASCII digits and whitespace.
                text = new String(fetch(config.list, MAX_LIST_BYTES), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                // When the list cannot be fetched, the game starts rather than the phase.
                return new Result(false, 0, "could not fetch " + config.list + ": " + e);
            }
            TreeMap<Integer, String> patches = parseList(text);
            int last = patches.isEmpty() ? 0 : patches.lastKey();
            // Without gem.inf the data phase runs; the base level, if known, tells how many patches follow it.
            if (level < 0) {
                int baseline;
                if (config.base != null) {
                    try {
                        // A base file of any size other than four bytes parses to -1, the same as
                        // a failed fetch.
                        baseline = PatchCheck.parseLevel(fetch(config.base, 64));
                    } catch (IOException e) {
                        Log.w(TAG, "could not fetch " + config.base + ": " + e);
                        baseline = -1;
                    }
                } else {
                    baseline = -1;
                }
                int owed = baseline >= 0 ? patches.tailMap(baseline, false).size() : 0;
                return new Result(true, owed, "no " + LEVEL_FILE + " yet; the base data is at level "
                        + (baseline < 0 ? "unknown" : baseline) + " and the list goes to " + last);
            }
            // The tail map excludes the level itself. For example, at level 5 with listed 3..8,
            // patches 6, 7 and 8 are owed (3).
            int owed = patches.tailMap(level, false).size();
            return owed > 0
                    ? new Result(true, owed, "patch level " + level + ", the list goes to " + last)
                    : new Result(false, 0, "patch level " + level + " is current (the list goes to " + last + ")");
        }

        /** The version named on the marker's {@code version=} line, or null when there is none. */
        private String markerVersion(File marker) {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(marker), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("version=")) return line.substring("version=".length()).trim();
                }
            } catch (IOException e) {
                Log.w(TAG, "could not read " + marker + ": " + e);
            }
            return null;
        }

        /** Whether {@code download.choice} holds exactly {@code choice=full}. */
        private boolean asksForFullClient(File choice) {
            // The 64-byte limit keeps the read small. A larger file never counts as a request.
            if (!choice.isFile() || choice.length() > 64) return false;
            // A file that shrinks between length() and the read is handled by decoding only the
            // bytes actually read.
            byte[] body = new byte[(int) choice.length()];
            try (InputStream in = new FileInputStream(choice)) {
                int read = 0;
                while (read < body.length) {
                    int n = in.read(body, read, body.length - read);
                    if (n < 0) break;
                    read += n;
                }
                return new String(body, 0, read, StandardCharsets.UTF_8).trim().equals("choice=full");
            } catch (IOException e) {
                Log.w(TAG, "could not read " + choice + ": " + e);
                return false;
            }
        }

        /**
         * Whether the choice was made after the last phase result. A choice without a date or dated
         * in the future does not count.
         */
        private boolean askedSince(File choice, File phase) {
            long at = choice.lastModified();
            // A zero date (unknown) or one in the future does not count, so clock skew cannot
            // force a phase.
            if (at <= 0 || at > System.currentTimeMillis()) return false;
            // Without a phase result, any valid choice counts as new.
            return !phase.isFile() || at > phase.lastModified();
        }

        private int readLevel(File file) {
            // The length is tested before reading, so a larger file is rejected without being
            // opened.
            if (!file.isFile() || file.length() != 4) return -1;
            byte[] body = new byte[4];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < 4) {
                    int n = in.read(body, read, 4 - read);
                    if (n < 0) return -1;
                    read += n;
                }
            } catch (IOException e) {
                return -1;
            }
            return PatchCheck.parseLevel(body);
        }

        /**
         * The age and outcome of a phase result written within {@link #PHASE_GRACE_MS}, or null
         * when there is none.
         */
        private String recentPhase(File phase) {
            if (!phase.isFile()) return null;
            long age = System.currentTimeMillis() - phase.lastModified();
            // A negative age (the file dated in the future) is not treated as recent.
            if (age < 0 || age > PHASE_GRACE_MS) return null;
            String result = "?";
            String detail = "";
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(phase), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("result=")) result = line.substring("result=".length()).trim();
                    else if (line.startsWith("detail=")) detail = line.substring("detail=".length()).trim();
                }
            } catch (IOException e) {
                // An unreadable file counts as no recent phase, even when its date is within the
                // grace period.
                return null;
            }
            return (age / 1000) + " s ago, " + result + (detail.isEmpty() ? "" : " (" + detail + ")");
        }

        /** Fetches an address with a size limit and within the check's time budget. */
        private byte[] fetch(String address, int maxBytes) throws IOException {
            // Connect and read timeouts each get half the budget. For example, 4000 ms gives 2000
            // ms each.
            int timeout = (int) Math.min(Integer.MAX_VALUE, Math.max(1, timeoutMs / 2));
            long start = SystemClock.elapsedRealtime();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                // Ask caches on the way for fresh bytes.
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("User-Agent", "Gemstone-Android/"
                        + UpdateChecker.installedVersionName(context) + " (" + installedVersionCode() + ")");

                // Only 200 is accepted. Any other status, redirects included, becomes an
                // IOException.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                // Reject an announced length above the limit before reading.
                long announced = connection.getContentLengthLong();
                // An unknown length is reported as -1, so it passes this test and the per-chunk
                // limit below applies instead.
                if (announced > maxBytes)
                    throw new IOException(announced + " bytes, more than the " + maxBytes + " it may be");
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The check happens before the write, so the buffer never grows beyond
                        // maxBytes.
                        if (out.size() + n > maxBytes)
                            throw new IOException("more than the " + maxBytes + " bytes it may be");
                        out.write(buffer, 0, n);
                        // Give up once the whole check has taken twice its budget.
                        if (SystemClock.elapsedRealtime() - startedAt > timeoutMs * 2)
                            throw new IOException("arrives too slowly");
                    }
                    Log.i(TAG, "GET " + address + ": " + out.size() + " bytes in "
                            + (SystemClock.elapsedRealtime() - start) + " ms");
                    return out.toByteArray();
                }
            } finally {
                // This runs on every path, including the size and status exceptions.
                connection.disconnect();
            }
        }

        private long installedVersionCode() {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return info.getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                // An unreadable version reads as 0. The marker comparison then uses "0".
                return 0;
            }
        }
    }
}
