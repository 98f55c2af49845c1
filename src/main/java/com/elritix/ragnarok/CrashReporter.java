/*
 * Gathers evidence of this app's crashes and sends it to the server named in the crash.ini asset
 * as gzipped JSON reports. installHandler puts a handler in front of the default
 * uncaught-exception handler, and that handler writes a java-<time>-<pid>.txt file before the
 * process dies. nativeSetup hands the same directory and identity to a native catcher. start runs
 * one background pass per process at most once a minute. In that pass, collect pairs files left by
 * earlier processes with Android's exit records (Android 11 and later) into report-<uuid>.json
 * files, prune caps them, send posts them oldest first, and sendMissing posts the missing-file
 * logs. Shared state is the cached url, the running/lastPass guard, and exits.txt, which remembers
 * the exit records already counted.
 */
package com.elritix.ragnarok;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Crash reports: catches Java crashes, pairs crash files with exit records and sends the reports.
 */
final class CrashReporter {

    static final String TAG = "RagnarokCrash";

    /**
     * Subdirectory of getFilesDir() that holds crash files, context files, start traces, report
     * JSON files, missing-file logs and exits.txt.
     */
    static final String DIRECTORY = "crash";

    static final String CONFIG_ASSET = "crash.ini";

    /**
     * Start traces are named start-<pid>.txt; left() parses the pid from the text between this
     * prefix and ".txt".
     */
    static final String START_PREFIX = "start-";

    /**
     * SharedPreferences file that holds only the installId key.
     */
    private static final String PREFERENCES = "elritix_crash";

    /**
     * Kept in the crash directory: a baseline=<ms> line, then one pid:timestamp key per exit
     * record already counted.
     */
    private static final String SEEN_FILE = "exits.txt";

    /** Most exit record keys remembered. */
    private static final int MAX_SEEN = 64;

    /** Older than this are deleted. */
    static final long MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    /** Most reports kept waiting to be sent. */
    static final int MAX_WAITING = 20;

    /** Largest body sent, before compression. */
    static final int MAX_JSON_BYTES = 1024 * 1024;

    /** Largest compressed body sent. */
    static final int MAX_SENT_BYTES = 256 * 1024;

    /**
     * Both timeouts are in milliseconds and apply to each post.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private static final int READ_TIMEOUT_MS = 20000;

    /** No new pass this soon after the last one. */
    private static final long REPASS_MS = 60_000;

    /** How far apart a crash file and an exit record may be and still be the same crash. */
    private static final long MATCH_MS = 120_000;

    /** The server's "url =" setting, or null when there is none. Read from the APK once. */
    private static String url;

    /**
     * Set once url has been resolved, so a null result is cached too and neither the emulator
     * check nor the asset read runs again.
     */
    private static boolean urlRead;

    /**
     * Non-null once installHandler has chained the handler in; later calls only refresh its entry
     * and version.
     */
    private static JavaHandler handler;

    /** Memory freed when a crash is being written. */
    private static byte[] reserve;

    /**
     * True while a pass thread runs; read and written only under the class lock, in start and
     * passDone.
     */
    private static boolean running;

    /**
     * Uptime in ms when the last pass ended; 0 means no pass has run in this process.
     */
    private static long lastPass;

    private CrashReporter() {
    }

    /** The server address, or null when reports are not sent from this APK or this device. */
    static synchronized String url(Context context) {
        // Later calls return the cached value, including a cached null.
        if (urlRead) {
            return url;
        }
        // No reports from an emulator.
        if (EmulatorGuard.isEmulator()) {
            // Marked as read so the emulator answer sticks for the life of the process.
            urlRead = true;
            Log.i(TAG, "crash reports: none from an emulator");
            return null;
        }
        url = configuredUrl(context);
        urlRead = true;
        return url;
    }

    /** The url of assets/crash.ini as written (http or https), or null; no emulator gate. */
    static String configuredUrl(Context context) {
        // If the asset is missing, open throws an IOException, which is caught below and gives
        // null.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(CONFIG_ASSET), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Drops any byte order mark character and surrounding blanks, so "  url = value  "
                // is split at the '=' into the key "url" and the value "value".
                line = line.replace("\uFEFF", "").trim();
                int mark = line.indexOf('=');
                // Skips lines with no '=' and lines whose key would be empty (an '=' at position
                // 0).
                if (mark <= 0) {
                    continue;
                }
                // The key must be exactly "url" after trimming; the comparison is case-sensitive.
                if (!line.substring(0, mark).trim().equals("url")) {
                    continue;
                }
                String value = line.substring(mark + 1).trim();
                if (value.startsWith("https://") || value.startsWith("http://")) {
                    return value;
                }
                // The first url line ends the search even when its value is not http or https, so
                // a later url line is never used and the result is null.
                break;
            }
        } catch (IOException err) {
            // No config asset means reports are not sent from this APK.
        }
        return null;
    }

    static File directory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    /**
     * Settings for the native crash catcher, null when reports are not sent.
     */
    static String nativeSetup(Context context) {
        // No native catcher settings when reports are off for this APK or device.
        if (url(context) == null) {
            return null;
        }
        File dir = directory(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // Derives the wall-clock start time from uptimes: with now = 1,000,000 ms, uptime = 50,000
        // and process start uptime = 20,000, the process has run 30,000 ms, so startTimeMs =
        // 970,000.
        long startUptimeMs = Process.getStartUptimeMillis();
        long startTimeMs = System.currentTimeMillis()
                - (SystemClock.uptimeMillis() - startUptimeMs);
        // One key=value per line, ending with a newline; versionName goes through oneLine so it
        // cannot break the line format.
        return "dir=" + dir.getAbsolutePath()
                + "\npackage=" + context.getPackageName()
                + "\nversionName=" + CrashReport.oneLine(versionName(context))
                + "\nversionCode=" + versionCode(context)
                + "\nstartUptimeMs=" + startUptimeMs
                + "\nstartTimeMs=" + startTimeMs + "\n";
    }

    /** Chains into the default uncaught handler so the crash file lands before the process dies. */
    static synchronized void installHandler(Context context) {
        // Any failure, including a failed url read, leaves the app running without the catcher.
        try {
            if (handler == null) {
                // Without a url no handler is installed; handler stays null, so each later call
                // checks the cached url again.
                if (url(context) == null) {
                    return;
                }
                // The handler keeps the application context when there is one, rather than the
                // context that was passed in.
                Context app = context.getApplicationContext();
                JavaHandler created = new JavaHandler(app != null ? app : context,
                        Thread.getDefaultUncaughtExceptionHandler());
                // The old default is captured as previous before it is replaced, so the crash is
                // still handed on after the file is written.
                Thread.setDefaultUncaughtExceptionHandler(created);
                handler = created;
                try {
                    // A spare buffer that uncaughtException drops first, to free memory for
                    // writing the crash file.
                    reserve = new byte[MAX_SENT_BYTES];
                } catch (OutOfMemoryError tooTight) {
                    // Still filing, just without the spare room.
                }
            }
            // Updated on every call, so the entry names the latest activity.
            handler.entry = context.getClass().getSimpleName();
            // version is read from handler.app and then used for the state summary noted just
            // below.
            handler.version = versionCode(handler.app);
            noteProcess(handler.app, CrashReport.processState(handler.version, handler.entry, null));
        } catch (Throwable stayUnarmed) {
            // The crash catcher is optional.
        }
    }

    /**
     * Exit records and process state summaries exist only from SDK 30 on, so older devices skip
     * the note.
     */
    private static void noteProcess(Context context, String state) {
        if (Build.VERSION.SDK_INT >= 30) {
            ExitRecords.note(context, state);
        }
    }

    /** Runs one pass on a thread, passes don't stack. */
    static synchronized void start(Context context) {
        // A null target means reports are off, so no pass runs.
        String target = url(context);
        if (target == null || running) {
            return;
        }
        // Example: if the last pass ended at uptime 100,000, a call at 150,000 is 50,000 ms later,
        // which is under REPASS_MS, so nothing runs; a call at 161,000 runs a pass.
        if (lastPass != 0 && SystemClock.uptimeMillis() - lastPass < REPASS_MS) {
            return;
        }
        // Set under the lock before the thread starts, so a second call made meanwhile returns at
        // the running check.
        running = true;
        Context app = context.getApplicationContext();
        final Context passContext = app != null ? app : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Background priority keeps the pass's file and network work from competing with
                // the game.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    pass(passContext, target);
                } catch (Throwable failed) {
                    Log.w(TAG, "crash reports: the pass stopped: " + failed);
                } finally {
                    // passDone is in finally so running is cleared and lastPass is stamped even
                    // when the pass throws.
                    passDone();
                }
            }
        }, "CrashReporter").start();
    }

    private static synchronized void passDone() {
        // Synchronized with start, so the guard fields are only changed under the class lock.
        running = false;
        lastPass = SystemClock.uptimeMillis();
    }

    // ---- pass ----

    private static void pass(Context context, String target) throws IOException {
        File dir = directory(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // collect runs first so the reports it writes are counted by prune against MAX_WAITING
        // before send posts whatever is left.
        collect(context, dir);
        prune(dir);
        send(context, dir, target);
        sendMissing(context, dir, target);
    }

    // ---- Java crash ----

    /**
     * Writes the crash file for an uncaught Java exception; runs on the crashing thread.
     */
    static void writeJavaCrash(Context appContext, Thread thread, Throwable throwable)
            throws IOException {
        // The same time and pid go into the file name, which left() later parses back.
        long time = System.currentTimeMillis();
        int pid = Process.myPid();
        File dir = directory(appContext);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // The magic line comes first; the pairing side reads it back through CrashReport.parse as
        // Raw.magic.
        StringBuilder out = new StringBuilder(CrashReport.REPORT_MAGIC);
        out.append('\n');
        CrashReport.line(out, "crash.kind", "java");
        CrashReport.line(out, "crash.time", time);
        CrashReport.line(out, "crash.pid", pid);
        CrashReport.line(out, "crash.tid", Process.myTid());
        // Time since this process started, from two uptime readings.
        CrashReport.line(out, "crash.uptimeMs",
                SystemClock.uptimeMillis() - Process.getStartUptimeMillis());
        CrashReport.line(out, "crash.thread",
                thread != null ? thread.getName() : null);
        CrashReport.line(out, "crash.exception", throwable.getClass().getName());

        // The process's context file adds what the game noted about itself.
        CrashReport.Raw context = readRaw(new File(dir, "context-" + pid + ".txt"));
        // A file without the context magic is ignored as if absent; keys starting with "crash."
        // are skipped so they cannot add to the crash lines written above.
        if (context != null && CrashReport.CONTEXT_MAGIC.equals(context.magic)) {
            for (Map.Entry<String, String> entry : context.values.entrySet()) {
                if (!entry.getKey().startsWith("crash.")) {
                    CrashReport.line(out, entry.getKey(), entry.getValue());
                }
            }
        } else {
            // No context file: the launcher's own identity.
            CrashReport.line(out, "app.package", appContext.getPackageName());
            CrashReport.line(out, "app.versionName", versionName(appContext));
            CrashReport.line(out, "app.versionCode", versionCode(appContext));
            CrashReport.line(out, "player.mode", "launcher");
        }

        // The full trace, including causes, as printed by printStackTrace.
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String stack = trace.toString();
        // Cut to at most CrashReport.MAX_TEXT characters before it is split into lines.
        if (stack.length() > CrashReport.MAX_TEXT) {
            stack = stack.substring(0, CrashReport.MAX_TEXT);
        }
        out.append("[javastack]\n");
        // Each trace line is prefixed with '|' and stripped of '\r', so it stays one line inside
        // the section.
        for (String traceLine : stack.split("\n")) {
            out.append('|').append(traceLine.replace("\r", "")).append('\n');
        }
        // Breadcrumb lines from the context file are copied verbatim after the trace.
        if (context != null && !context.section("breadcrumbs").isEmpty()) {
            out.append("[breadcrumbs]\n");
            for (String crumb : context.section("breadcrumbs")) {
                out.append(crumb).append('\n');
            }
        }
        // Closing marker of the file's sections.
        out.append("[end]\n");

        // writeFile renames a temporary file into place, so a reader never sees a partly written
        // crash file.
        writeFile(new File(dir, "java-" + time + "-" + pid + ".txt"),
                out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A shorter crash file, for when the full one could not be written.
     */
    static void writeShortJavaCrash(Context appContext, Thread thread, Throwable throwable)
            throws IOException {
        long time = System.currentTimeMillis();
        int pid = Process.myPid();
        File dir = directory(appContext);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }

        // Skips the context file and printStackTrace; it needs one preallocated builder and the
        // frame array.
        StringBuilder out = new StringBuilder(4096);
        out.append(CrashReport.REPORT_MAGIC).append('\n');
        CrashReport.line(out, "crash.kind", "java");
        CrashReport.line(out, "crash.time", time);
        CrashReport.line(out, "crash.pid", pid);
        CrashReport.line(out, "crash.thread",
                thread != null ? thread.getName() : null);
        CrashReport.line(out, "crash.exception", throwable.getClass().getName());
        CrashReport.line(out, "app.package", appContext.getPackageName());
        out.append("[javastack]\n");
        // At most 24 frames.
        out.append('|').append(throwable.getClass().getName()).append('\n');
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // Stops at 24 frames and tolerates a null frame array.
        for (int i = 0; stackTrace != null && i < stackTrace.length && i < 24; i++) {
            out.append("|\tat ").append(stackTrace[i]).append('\n');
        }
        out.append("[end]\n");

        writeFile(new File(dir, "java-" + time + "-" + pid + ".txt"),
                out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- pairing ----

    private static Left left(File file) {
        // Returns null for any name that is not one of the four shapes below, and for one whose
        // numbers do not parse.
        String name = file.getName();
        try {
            // Example: "context-1234.txt" gives pid 1234; context files and start traces take
            // their time from lastModified.
            if (name.startsWith("context-") && name.endsWith(".txt")) {
                return new Left(file, "context",
                        Integer.parseInt(name.substring("context-".length(),
                                name.length() - 4)), file.lastModified());
            }
            if (name.startsWith(START_PREFIX) && name.endsWith(".txt")) {
                return new Left(file, "start",
                        Integer.parseInt(name.substring(START_PREFIX.length(),
                                name.length() - 4)), file.lastModified());
            }
            // Example: "java-5000-1234.txt" leaves "5000-1234", which splits into time 5000 and
            // pid 1234; any other count of '-' parts gives null.
            for (String kind : new String[]{"native", "java"}) {
                if (name.startsWith(kind + "-") && name.endsWith(".txt")) {
                    String[] parts = name.substring(kind.length() + 1,
                            name.length() - 4).split("-");
                    if (parts.length == 2) {
                        return new Left(file, kind, Integer.parseInt(parts[1]),
                                Long.parseLong(parts[0]));
                    }
                }
            }
        } catch (NumberFormatException badName) {
            // Not ours.
        }
        return null;
    }

    private static void collect(Context context, File dir) {
        // Files of the running process are skipped because it may still be writing them.
        int ourPid = Process.myPid();

        // Files of earlier processes: crash files, context files and start traces.
        List<Left> deliver = new ArrayList<>();
        List<Left> context_ = new ArrayList<>();
        List<Left> start = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null when the directory cannot be listed; this is treated as empty.
        for (File file : files != null ? files : new File[0]) {
            Left left = left(file);
            if (left == null || left.pid == ourPid) {
                continue;
            }
            (left.kind.equals("context") ? context_
                    : left.kind.equals("start") ? start : deliver).add(left);
        }

        // App, device and install id are looked up once and shared by every report in this pass.
        CrashReport.App app = app(context);
        CrashReport.Device device = device(context);
        String installId = installId(context);
        Seen seen = readSeen(dir);
        long now = System.currentTimeMillis();

        List<CrashReport.Exit> exits = new ArrayList<>();
        List<Boolean> recoveredWithinAge = new ArrayList<>();
        // Exit records exist only from SDK 30 on; before that, only crash files are turned into
        // reports.
        if (Build.VERSION.SDK_INT >= 30) {
            ExitRecords.read(context, ourPid, now, seen, exits, recoveredWithinAge);
        } else {
            Log.i(TAG, "crash reports: no exit records before Android 11, crash files only");
        }
        // The seen keys are saved before any report is built, so a record counted now is not
        // counted again even if its report fails.
        writeSeen(dir, seen);

        // recovered stays index-aligned with exits, as pair expects.
        boolean[] recovered = new boolean[recoveredWithinAge.size()];
        for (int i = 0; i < recovered.length; i++) {
            recovered[i] = recoveredWithinAge.get(i);
        }
        // handed keeps deliver's order, so group.file below is an index into deliver.
        List<CrashReport.Handed> handed = new ArrayList<>();
        for (Left left : deliver) {
            handed.add(new CrashReport.Handed(left.kind, left.pid, left.time));
        }
        CrashReport.Plan plan = CrashReport.pair(exits, recovered, handed, MATCH_MS);
        // Each repeat is an exit index that pair matched to a crash already reported; it is logged
        // and gets no report.
        for (int repeat : plan.repeats) {
            CrashReport.Exit exit = exits.get(repeat);
            Log.i(TAG, "crash reports: " + exit.reason + " of pid " + exit.pid
                    + " is the system closing a process whose crash has a report: none of its own");
        }

        int delivered = 0;
        for (CrashReport.Planned group : plan.reports) {
            // An index below 0 means the group has no crash file or no exit record.
            Left left = group.file >= 0 ? deliver.get(group.file) : null;
            CrashReport.Exit exit = group.exit >= 0 ? exits.get(group.exit) : null;
            // This relies on each planned group having at least a crash file or an exit record.
            int groupPid = left != null ? left.pid : exit.pid;

            Left spoken = null;
            // When several context files share the pid, the last one in listing order wins; the
            // start trace below is chosen the same way.
            for (Left candidate : context_) {
                if (candidate.pid == groupPid) {
                    spoken = candidate;
                }
            }
            Left started = null;
            for (Left candidate : start) {
                if (candidate.pid == groupPid) {
                    started = candidate;
                }
            }

            boolean wrote = report(dir, installId, left, spoken, started, exit, app, device,
                    group.recovered);
            // A failed build with both parts present is retried with the crash file alone, so the
            // exit record cannot stop the file from being reported.
            if (!wrote && left != null && exit != null) {
                // Retry without the exit record.
                wrote = report(dir, installId, left, spoken, started, null, app, device,
                        group.recovered);
            }
            if (wrote) {
                delivered++;
            }
            // Marked even when no report could be written, so the file is not tried again.
            if (left != null) {
                left.reported = true;
            }
        }

        for (Left left : deliver) {
            // Only crash files that were part of a planned group are deleted; any other crash file
            // stays for a later pass.
            if (left.reported && !left.file.delete()) {
                Log.w(TAG, "crash reports: cannot delete " + left.file.getName());
            }
        }
        // Context files and start traces are only read alongside a crash; none outlive a pass.
        for (Left left : context_) {
            // Deleted whether or not a report used them; the delete result is ignored.
            left.file.delete();
        }
        for (Left left : start) {
            left.file.delete();
        }
        if (delivered > 0) {
            Log.i(TAG, "crash reports: " + delivered + " new");
        }
    }

    private static boolean report(File dir, String installId, Left left, Left spoken,
                                  Left started, CrashReport.Exit exit, CrashReport.App app,
                                  CrashReport.Device device, boolean recovered) {
        try {
            // Holds the parsed crash file, java or native alike.
            CrashReport.Raw native_ = left != null ? readRaw(left.file) : null;
            CrashReport.Raw context_ = spoken != null ? readRaw(spoken.file) : null;
            CrashReport.Raw start = started != null ? readRaw(started.file) : null;
            // The flag is added to the parsed values, so it is only carried when a crash file
            // exists.
            if (native_ != null && recovered) {
                native_.values.put("crash.recovered", "1");
            }

            // The random id is both the report's id and part of its file name.
            String id = UUID.randomUUID().toString();
            String json = CrashReport.build(id, installId, native_, context_, start, exit, app,
                    device);
            writeFile(new File(dir, "report-" + id + ".json"),
                    json.getBytes(StandardCharsets.UTF_8));
            Log.i(TAG, "crash report: " + (exit != null ? exit.reason : "no exit record")
                    + ", pid " + (left != null ? left.pid : (exit != null ? exit.pid : 0))
                    + (left != null ? ", " + left.kind + " file" : "")
                    + (spoken != null ? ", context" : "")
                    + (started != null ? ", start trace" : ""));
            return true;
        } catch (IOException | RuntimeException bug) {
            Log.w(TAG, "crash reports: one could not be built: " + bug);
            return false;
        }
    }

    // ---- which exit records were counted ----

    /**
     * The exit records already counted, kept as <tt>pid:timestamp</tt>, and the baseline:
     * records not after it are not reported.
     */
    private static Seen readSeen(File dir) {
        Seen seen = new Seen();
        // Reads at most 64 KB of the seen file; a missing file leaves an empty Seen.
        byte[] bytes = readFile(new File(dir, SEEN_FILE), 64 * 1024);
        if (bytes != null) {
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("baseline=")) {
                    try {
                        // "baseline=" is 9 characters long, so the number starts at index 9.
                        seen.baseline = Long.parseLong(line.substring(9));
                    } catch (NumberFormatException bad) {
                        // A bad baseline becomes 0, which the check below replaces.
                        seen.baseline = 0;
                    }
                } else if (!line.isEmpty()) {
                    seen.keys.add(line);
                }
            }
        }
        // On the first pass the baseline becomes now, so exit records from before the reporter
        // ever ran are never reported.
        if (seen.baseline <= 0) {
            seen.baseline = System.currentTimeMillis();
        }
        return seen;
    }

    private static void writeSeen(File dir, Seen seen) {
        List<String> keys = new ArrayList<>(seen.keys);
        StringBuilder out = new StringBuilder("baseline=").append(seen.baseline).append('\n');
        // Example: with 70 keys, subList(6, 70) keeps the 64 added last; keys from the file come
        // first and new ones are appended, so the oldest are dropped.
        int keep = MAX_SEEN;
        for (String key : keys.subList(Math.max(0, keys.size() - keep), keys.size())) {
            out.append(key).append('\n');
        }
        try {
            writeFile(new File(dir, SEEN_FILE), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException err) {
            // A write failure is only logged, so the same records may be counted again next pass.
            Log.w(TAG, "crash reports: cannot keep the exits seen: " + err);
        }
    }

    // ---- about the app and the device ----

    private static CrashReport.App app(Context context) {
        CrashReport.App app = new CrashReport.App();
        app.packageName = context.getPackageName();
        app.versionName = versionName(context);
        app.versionCode = versionCode(context);
        // The device's most preferred ABI, or null when the list is empty.
        app.abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
        ServerProfile server = ServerProfile.current(context);
        app.server = server.id;

        File directory = server.directory(context);
        // A missing marker gives "none"; a marker containing "choice=full" gives "full"; any other
        // content gives "stream".
        byte[] done = readFile(new File(directory, "download.complete"), 4096);
        if (done == null) {
            app.dataMode = "none";
        } else {
            app.dataMode = new String(done, StandardCharsets.UTF_8).contains("choice=full")
                    ? "full" : "stream";
        }
        // Only the first 16 bytes of gem.inf are read, and the result is null when the file is
        // missing.
        app.patchLevel = PatchCheck.parseLevel(readFile(new File(directory, "gem.inf"), 16));
        return app;
    }

    private static CrashReport.Device device(Context context) {
        // The Build fields are filled first, so they remain even if a lookup in the try block
        // throws.
        CrashReport.Device device = new CrashReport.Device();
        device.manufacturer = Build.MANUFACTURER;
        device.brand = Build.BRAND;
        device.model = Build.MODEL;
        device.device = Build.DEVICE;
        device.android = Build.VERSION.RELEASE;
        device.sdk = Build.VERSION.SDK_INT;
        device.locale = Locale.getDefault().toLanguageTag();
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (manager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(info);
                // Total RAM in whole megabytes, rounded down by integer division.
                device.ramMb = info.totalMem / (1024 * 1024);
            }
            // Free space is measured on the volume that holds ServerProfile.root.
            StatFs storage = new StatFs(ServerProfile.root(context).getPath());
            device.freeStorageMb = storage.getAvailableBytes() / (1024 * 1024);
            DisplayManager displays = (DisplayManager) context.getSystemService(
                    Context.DISPLAY_SERVICE);
            Display display = displays != null
                    ? displays.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (display != null) {
                Display.Mode mode = display.getMode();
                // Long side first, so a 1080 by 2400 mode gives "2400x1080" in either orientation.
                device.screen = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight()) + "x"
                        + Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
                device.refreshHz = Math.round(display.getRefreshRate());
            }
        } catch (RuntimeException bad) {
            Log.w(TAG, "crash reports: part of the device unknown: " + bad);
        }
        return device;
    }

    static String installId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        // Created on first use and then stable for this install, as long as the preferences file
        // is kept.
        String id = preferences.getString("installId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it goes into any report.
            preferences.edit().putString("installId", id).commit();
        }
        return id;
    }

    static String versionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionName;
            // A null versionName and any lookup failure both give "?".
            return name != null ? name : "?";
        } catch (Exception e) {
            return "?";
        }
    }

    static long versionCode(Context context) {
        try {
            // The long version code; 0 when the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- sending ----

    /** Oldest first. */
    private static List<File> reports(File dir) {
        List<File> files = new ArrayList<>();
        File[] listed = dir.listFiles();
        for (File file : listed != null ? listed : new File[0]) {
            // Only report-*.json files; their .tmp partners end in ".tmp" and do not match.
            if (file.getName().startsWith("report-")
                    && file.getName().endsWith(".json")) {
                files.add(file);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest first by modification time, which is when writeFile renamed the report
                // into place.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        return files;
    }

    private static void prune(File dir) {
        long now = System.currentTimeMillis();
        List<File> reports = reports(dir);
        int dropped = 0;
        for (int i = 0; i < reports.size(); i++) {
            File file = reports.get(i);
            // Example: with 25 reports, indexes 0 to 4 (the five oldest) are too many, leaving the
            // newest 20.
            boolean tooMany = i < reports.size() - MAX_WAITING;
            boolean tooOld = now - file.lastModified() > MAX_AGE_MS;
            // Only deletions that succeed are counted as dropped.
            if ((tooMany || tooOld) && file.delete()) {
                dropped++;
            }
        }
        File[] listed = dir.listFiles();
        for (File file : listed != null ? listed : new File[0]) {
            // && binds tighter than ||: a .tmp file older than one hour, or any file older than
            // MAX_AGE_MS, is deleted.
            if (file.getName().endsWith(".tmp") && now - file.lastModified() > 60 * 60_000L
                    || now - file.lastModified() > MAX_AGE_MS) {
                file.delete();
            }
        }
        if (dropped > 0) {
            Log.i(TAG, "crash reports: " + dropped + " old ones dropped (" + MAX_WAITING
                    + " wait at most, " + (MAX_AGE_MS / (24L * 60 * 60 * 1000)) + " days)");
        }
    }

    private static void send(Context context, File dir, String target) {
        List<File> reports = reports(dir);
        if (reports.isEmpty()) {
            return;
        }
        // The version name goes through oneLine so it cannot break the header.
        String userAgent = "ElriTix/" + CrashReport.oneLine(versionName(context))
                + " (" + versionCode(context) + ")";
        int sent = 0;
        for (File file : reports) {
            int status = post(file, target, userAgent);
            // Accepted reports are deleted; the loop goes on with the next one.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                file.delete();
                sent++;
            } else if (status == HttpURLConnection.HTTP_BAD_REQUEST
                    || status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE
                    || status == TOO_BIG) {
                // Sending it again would fail the same way.
                Log.w(TAG, "crash reports: one dropped, "
                        + (status == TOO_BIG ? "too big to send"
                        : "HTTP " + status));
                // Deleted without a retry.
                file.delete();
            } else {
                // No connection or a server error: the rest wait for the next start.
                Log.i(TAG, "crash reports: " + (reports.size() - sent)
                        + " kept for the next start (" + (status > 0 ? "HTTP " + status
                        : "no connection") + ")");
                // Stops at the first failure, so later reports are not tried until the next pass;
                // oldest first keeps the order.
                break;
            }
        }
        if (sent > 0) {
            Log.i(TAG, "crash reports: " + sent + " sent");
        }
    }

    private static void sendMissing(Context context, File dir, String target) {
        // A null sink means missing-file logs are not sent to this server.
        String sink = MissingFiles.url(target);
        if (sink == null) {
            return;
        }
        int mine = Process.myPid();
        List<File> logs = new ArrayList<>();
        File[] listed = dir.listFiles();
        for (File file : listed != null ? listed : new File[0]) {
            // pidOf gives a positive pid only for names of missing-file logs; other files are
            // skipped.
            int pid = MissingFiles.pidOf(file.getName());
            // Logs of earlier processes only; this process may still be writing its own.
            if (pid > 0 && pid != mine) {
                logs.add(file);
            }
        }
        if (logs.isEmpty()) {
            return;
        }
        Collections.sort(logs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Only the newest MAX_WAITING logs are kept.
        while (logs.size() > MAX_WAITING) {
            // Oldest first, so removing from the front deletes the oldest logs until 20 remain;
            // the delete result is ignored.
            logs.remove(0).delete();
        }

        String installId = installId(context);
        String userAgent = "ElriTix/" + CrashReport.oneLine(versionName(context))
                + " (" + versionCode(context) + ")";
        int files = 0;
        int batches = 0;
        for (File log : logs) {
            // Reads at most 1 MB; an unreadable log gives no batches, so done stays true and the
            // log is deleted.
            byte[] bytes = readFile(log, MAX_JSON_BYTES);
            List<String> split = bytes != null
                    ? MissingFiles.batches(new String(bytes, StandardCharsets.UTF_8), installId, null)
                    : new ArrayList<String>();
            boolean done = true;
            for (String batch : split) {
                // Each batch is posted as its own gzipped body.
                int status = post(batch.getBytes(StandardCharsets.UTF_8), sink, userAgent);
                if (status == HttpURLConnection.HTTP_OK
                        || status == HttpURLConnection.HTTP_CREATED) {
                    batches++;
                    continue;
                }
                if (status == HttpURLConnection.HTTP_BAD_REQUEST
                        || status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE
                        || status == TOO_BIG) {
                    // Only this batch is dropped; the rest still go.
                    Log.w(TAG, "missing files: one batch dropped, "
                            + (status == TOO_BIG ? "too big to send" : "HTTP " + status));
                    // A dropped batch does not count as a failure, so the log can still be deleted
                    // once the loop ends.
                    continue;
                }
                // The log stays for the next start.
                Log.i(TAG, "missing files: kept for the next start ("
                        + (status > 0 ? "HTTP " + status : "no connection") + ")");
                // A connection or server failure keeps this log, and the break below also leaves
                // the later logs for another pass.
                done = false;
                break;
            }
            if (done) {
                log.delete();
                files++;
            } else {
                break;
            }
        }
        if (batches > 0) {
            Log.i(TAG, "missing files: " + batches + " batch(es) of " + files + " process(es) sent");
        }
    }

    /** Not an HTTP status: the body is too big to send. */
    private static final int TOO_BIG = -2;

    /** The HTTP status, -1 when nothing reached the server. */
    private static int post(File file, String target, String userAgent) {
        // Checks the length before reading, so an oversized file is refused without being loaded.
        if (file.length() > MAX_JSON_BYTES) {
            return TOO_BIG;
        }
        byte[] bytes = readFile(file, MAX_JSON_BYTES);
        // An unreadable file also gives TOO_BIG, which makes send delete it.
        return bytes == null ? TOO_BIG : post(bytes, target, userAgent);
    }

    /** Gzips the body and posts it; the HTTP status, -1 when nothing reached the server. */
    private static int post(byte[] body, String target, String userAgent) {

        // The same limit applies to bodies that did not come from a file, such as the missing-file
        // batches.
        if (body.length > MAX_JSON_BYTES) {
            return TOO_BIG;
        }
        byte[] packed;
        try {
            // A first guess of a quarter of the body plus 64 bytes; the stream grows if gzip needs
            // more.
            ByteArrayOutputStream out = new ByteArrayOutputStream(body.length / 4 + 64);
            // Closing the gzip stream writes its trailer, so it must finish before toByteArray.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(body);
            }
            packed = out.toByteArray();
        } catch (IOException bug) {
            return -1;
        }
        // The limit is checked after compression: a 1 MB JSON body is sent only if it packs into
        // 256 KB.
        if (packed.length > MAX_SENT_BYTES) {
            return TOO_BIG;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx status comes back as is, and send keeps the
            // reports for the next pass.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", userAgent);
            // The exact length is declared, so the body streams without being buffered again.
            connection.setFixedLengthStreamingMode(packed.length);
            try (OutputStream upload = connection.getOutputStream()) {
                upload.write(packed);
            }
            int status = connection.getResponseCode();
            // The answer is read from the error stream for 4xx and 5xx and from the input stream
            // otherwise, and is drained before disconnect.
            try (InputStream answer = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream()) {
                if (answer != null) {
                    byte[] buffer = new byte[4096];
                    // Reads until end of stream (-1), or until a read returns 0.
                    while (answer.read(buffer) > 0) {
                        // The answer is not kept.
                    }
                }
            } catch (IOException ignored) {
                // The status speaks enough.
            }
            return status;
        } catch (IOException | RuntimeException noNetwork) {
            Log.i(TAG, "crash reports: no answer from " + host(target)
                    + ": " + noNetwork.getClass().getSimpleName());
            return -1;
        } finally {
            if (connection != null) {
                // Runs on every path, including after a failed connect.
                connection.disconnect();
            }
        }
    }

    private static String host(String target) {
        try {
            // MalformedURLException is an IOException, so a bad target falls back to the generic
            // wording.
            return new URL(target).getHost();
        } catch (IOException bad) {
            return "the crash server";
        }
    }

    // ---- files ----

    /** A parsed file, null when it cannot be read. */
    private static CrashReport.Raw readRaw(File file) {
        // Reads at most 4 MB; null only when the file cannot be read.
        byte[] bytes = readFile(file, 4 * 1024 * 1024);
        return bytes != null ? CrashReport.parse(new String(bytes, StandardCharsets.UTF_8)) : null;
    }

    /**
     * At most <i>maxBytes</i> of the file, null when it cannot be read.
     * A longer file is cut, not refused.
     */
    static byte[] readFile(File file, int maxBytes) {
        // Example: with maxBytes 16 and a 100-byte file, the first read copies min(100, 16) = 16
        // bytes and the next pass stops at the size check; an empty file gives an empty array, not
        // null.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                if (out.size() >= maxBytes) {
                    break;
                }
                out.write(buffer, 0, Math.min(read, maxBytes - out.size()));
            }
            return out.toByteArray();
        } catch (IOException missing) {
            // A missing or unreadable file gives null.
            return null;
        }
    }

    /** Writes a temporary file and renames it, so no half-written file has the real name. */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    static void writeFile(File file, byte[] bytes) throws IOException {
        // A stale .tmp left by a failed write is deleted by prune after an hour.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        // On a failed rename the temporary file is removed and the caller gets an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot rename " + temp.getName());
        }
    }

    // ---- data ----

    /** A file left by an earlier process: its kind, pid and time. */
    private static final class Left {

        final File file;
        final String kind;
        final int pid;
        /**
         * For crash files, the time parsed from the name; for context files and start traces, the
         * file's lastModified.
         */
        final long time;
        /**
         * Set by collect once the file has been part of a planned group; it decides which crash
         * files are deleted.
         */
        boolean reported;

        Left(File file, String kind, int pid, long time) {
            this.file = file;
            this.kind = kind;
            this.pid = pid;
            this.time = time;
        }
    }

    private static final class Seen {

        /**
         * Wall-clock ms; exit records at or before it are never fresh.
         */
        long baseline;
        /**
         * Insertion order is kept, so writeSeen can drop the oldest keys first.
         */
        final LinkedHashSet<String> keys = new LinkedHashSet<>();
    }

    /** Writes the crash file, then hands the crash on to the previous handler. */
    private static final class JavaHandler implements Thread.UncaughtExceptionHandler {

        /**
         * The application context when there is one; previous may be null.
         */
        final Context app;
        final Thread.UncaughtExceptionHandler previous;
        /**
         * Volatile because installHandler writes these and the crashing thread reads them.
         */
        volatile String entry;
        volatile long version;

        JavaHandler(Context app, Thread.UncaughtExceptionHandler previous) {
            this.app = app;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Dropping the spare buffer first gives the writes below some room under memory
            // pressure.
            reserve = null;
            try {
                // If the full file fails for any reason, even an Error, the shorter one is tried.
                writeJavaCrash(app, thread, throwable);
            } catch (Throwable notFiled) {
                try {
                    // A shorter file that needs less.
                    writeShortJavaCrash(app, thread, throwable);
                } catch (Throwable stillNotFiled) {
                    // Nothing more can be written.
                }
            }
            try {
                // The state summary now includes the exception's class name, so the exit record
                // can carry it.
                noteProcess(app, CrashReport.processState(version, entry, throwable.getClass().getName()));
            } catch (Throwable ignored) {
                // Nothing to do.
            }
            if (previous != null) {
                // Handing on lets the previous handler finish the crash as it normally would.
                previous.uncaughtException(thread, throwable);
            } else {
                // With no previous handler, the process ends itself with exit status 10.
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        }
    }

    /** Exit records, Android 11 and later; only called on those versions. */
    private static final class ExitRecords {

        static void read(Context context, int myPid, long now, Seen seen, List<CrashReport.Exit> exits,
                         List<Boolean> recovered) {
            List<ApplicationExitInfo> records = new ArrayList<>();
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    // Package name with pid 0 and maxNum 0 asks for every record the system keeps
                    // for this package.
                    records.addAll(manager.getHistoricalProcessExitReasons(context.getPackageName(),
                            0, 0));
                }
            } catch (RuntimeException denied) {
                Log.w(TAG, "crash reports: no exit records: " + denied);
            }
            // Oldest first.
            Collections.sort(records, new Comparator<ApplicationExitInfo>() {
                @Override
                public int compare(ApplicationExitInfo a, ApplicationExitInfo b) {
                    return Long.compare(a.getTimestamp(), b.getTimestamp());
                }
            });

            for (ApplicationExitInfo record : records) {
                // The running process has no exit record to report.
                if (record.getPid() == myPid) {
                    continue;
                }
                // pid plus timestamp identifies a record across passes even when pids are reused.
                String key = record.getPid() + ":" + record.getTimestamp();
                // New: after the baseline, not yet counted and within the age limit.
                boolean within = record.getTimestamp() > seen.baseline;
                boolean counted = seen.keys.contains(key);
                // Example: with baseline 1,000, a record stamped 900 is not within, so it is not
                // fresh even if uncounted.
                boolean fresh = within && !counted && now - record.getTimestamp() <= MAX_AGE_MS;

                // An Exit is built for every record, fresh or not, so pair can also match crash
                // files to records already counted.
                CrashReport.Exit exit = new CrashReport.Exit();
                exit.reason = reasonName(record.getReason());
                exit.description = record.getDescription();
                exit.pid = record.getPid();
                exit.status = record.getStatus();
                exit.importance = record.getImportance();
                exit.pssKb = record.getPss();
                exit.rssKb = record.getRss();
                exit.timestamp = record.getTimestamp();

                // Only fresh records are added to seen and have their state and trace read.
                if (fresh) {
                    seen.keys.add(key);
                    String kind = CrashReport.kindForReason(exit.reason);
                    if ("anr".equals(kind)) {
                        // ANR records carry the parsed trace, its thread list and any note about
                        // reading it.
                        CrashReport.AnrTrace trace = anrTrace(record);
                        exit.anrThreads = trace.threads;
                        exit.trace = trace.kept;
                        exit.traceRead = trace.note;
                    }
                    if (kind != null) {
                        // The state the process noted for itself.
                        exit.state = state(record);
                    }
                    if ("java".equals(kind)) {
                        // Only whether Android kept a trace.
                        exit.trace = hasTrace(record);
                    }
                }
                // Added together so exits and recovered stay index-aligned, with fresh as the
                // parallel flag.
                exits.add(exit);
                recovered.add(fresh);
            }
        }

        static void note(Context context, String state) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                if (manager != null && state != null) {
                    // The summary is sent as US-ASCII bytes; a null state is skipped.
                    manager.setProcessStateSummary(state.getBytes(StandardCharsets.US_ASCII));
                }
            } catch (RuntimeException ignored) {
                // The summary is optional.
            }
        }

        /** The state summary the process set, null when there is none. */
        private static String state(ApplicationExitInfo record) {
            try {
                return CrashReport.stateText(record.getProcessStateSummary());
            } catch (RuntimeException older) {
                return null;
            }
        }

        /**
         * Whether Android kept a trace, not the trace itself; null when unknown.
         */
        private static Boolean hasTrace(ApplicationExitInfo record) {
            try {
                // The stream may be null, which answers false; a read or runtime failure answers
                // null.
                InputStream in = record.getTraceInputStream();
                try {
                    return in != null;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (IOException | RuntimeException unread) {
                return null;
            }
        }

        /**
         * The ANR trace from the exit record.
         */
        private static CrashReport.AnrTrace anrTrace(ApplicationExitInfo record) {
            InputStream in;
            try {
                in = record.getTraceInputStream();
            } catch (IOException | RuntimeException unread) {
                Log.w(TAG, "crash reports: no ANR trace: " + unread);
                // A failed open becomes an AnrTrace built from the error.
                return CrashReport.unopenedAnrTrace(unread);
            }
            // The record's pid is passed along with the stream to readAnrTrace.
            CrashReport.AnrTrace trace = CrashReport.readAnrTrace(in, record.getPid());
            if (in != null) {
                try {
                    // Closed after the parse; a close failure is ignored.
                    in.close();
                } catch (IOException ignored) {
                    // The parse already finished.
                }
            }
            // A non-null note is logged, and the trace is still returned.
            if (trace.note != null) {
                Log.w(TAG, "crash reports: an ANR's trace: " + trace.note);
            }
            return trace;
        }

        /** Android's name for an exit reason. */
        static String reasonName(int reason) {
            switch (reason) {
                case ApplicationExitInfo.REASON_ANR:
                    return "REASON_ANR";
                case ApplicationExitInfo.REASON_CRASH:
                    return "REASON_CRASH";
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return "REASON_CRASH_NATIVE";
                case ApplicationExitInfo.REASON_SIGNALED:
                    return "REASON_SIGNALED";
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    return "REASON_LOW_MEMORY";
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return "REASON_EXCESSIVE_RESOURCE_USAGE";
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    return "REASON_INITIALIZATION_FAILURE";
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                    return "REASON_PERMISSION_CHANGE";
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return "REASON_EXIT_SELF";
                case ApplicationExitInfo.REASON_USER_STOPPED:
                    return "REASON_USER_STOPPED";
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                    return "REASON_USER_REQUESTED";
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                    return "REASON_DEPENDENCY_DIED";
                case ApplicationExitInfo.REASON_OTHER:
                    return "REASON_OTHER";
                default:
                    // Any code not listed above keeps its number: 99 gives "REASON_99".
                    return "REASON_" + reason;
            }
        }
    }
}
