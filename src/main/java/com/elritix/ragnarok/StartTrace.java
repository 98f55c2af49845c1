package com.elritix.ragnarok;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Records the first seconds of a process as a trace file: breadcrumbs, and main-thread stalls with
 * their frames and thread states.
 */
final class StartTrace {

    private StartTrace() {
    }

    private static final String TAG = "RagnarokLauncher";

    // set once the trace file has been started in this process
    private static boolean fileBegun;

    private static StartWatch watch;

    // calling begin again while a watch is running does nothing, so every
    // entry point that may be the first one can call it
    static synchronized void begin(Context context) {
        if (watch != null && !watch.isOver()) {
            return;
        }
        // without a report address there is nothing to watch for
        if (CrashReporter.url(context) == null) {
            return;
        }
        var app = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        // The watch reads the process-relative clock, so its times count from process start, not
        // from this call.
        watch = new StartWatch(new PhoneHost(app), StartWatch.LIMIT_MS);
        var thread = new Thread(watch, "StartWatch");
        // it must never keep the process alive
        thread.setDaemon(true);
        thread.start();
    }

    // note this breadcrumb in the running watch, if there is one
    static void mark(String name) {
        StartWatch running;
        synchronized (StartTrace.class) {
            // The field is read under the lock, but mark is called outside it so a caller never
            // waits on the watch's own lock while holding the class lock.
            running = watch;
        }
        if (running != null) {
            running.mark(name);
        }
    }

    private static final class PhoneHost implements StartWatch.Host {
        private final Context context;
        /**
         * Beats go to the main looper, so an answered beat proves the main thread ran a message.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        private OutputStream out;
        private boolean cannotWrite;
        private int gameTid;

        PhoneHost(Context context) {
            this.context = context;
        }

        // milliseconds since the process started
        @Override
        public long now() {
            // Both clocks are uptime, so time spent in deep sleep is left out; the result is never
            // negative for the running process.
            return SystemClock.uptimeMillis()
                    - android.os.Process.getStartUptimeMillis();
        }

        // at the front, so a full queue does not delay the beat
        @Override
        public void postBeat(Runnable beat) {
            main.postAtFrontOfQueue(beat);
        }

        @Override
        public StackTraceElement[] mainStack() {
            // The stack is taken from another thread without stopping main, so it may already be
            // stale when read.
            return Looper.getMainLooper().getThread().getStackTrace();
        }

        @Override
        public String mainState() {
            // The main thread's task id equals the process id, so its task folder is found without
            // a search.
            return taskState("/proc/self/task/" + android.os.Process.myPid() + "/");
        }

        // the game thread is looked up by its name until it is found
        @Override
        public String gameState() {
            // Zero means not looked up yet or not found; the lookup repeats on every call until
            // the thread exists, and a found id is kept.
            if (gameTid == 0) {
                gameTid = findGameThread();
            }
            return gameTid > 0
                    ? taskState("/proc/self/task/" + gameTid + "/")
                    : "";
        }

        private static int findGameThread() {
            var threads = new File("/proc/self/task").list();
            if (threads == null) {
                return 0;
            }
            int found = 0;
            for (String name : threads) {
                int tid;
                try {
                    // Entries that are not numbers are skipped; task folders are named by thread
                    // id.
                    tid = Integer.parseInt(name);
                } catch (NumberFormatException notThread) {
                    continue;
                }
                String command = firstLine("/proc/self/task/" + name + "/comm");
                // the game thread is named SyphonGame
                if (command == null || !"SyphonGame".equals(command.trim())) {
                    continue;
                }
                // the lowest id, should there be more than one
                if (found == 0 || tid < found) {
                    found = tid;
                }
            }
            return found;
        }

        private static String taskState(String dir) {
            var state = new StringBuilder();
            // the state follows the comm field, which is closed by its last
            // parenthesis: a thread name may hold spaces
            String stat = firstLine(dir + "stat");
            // For a stat line "123 (my game) S 1 ...", the last ") " sits after "my game", and two
            // characters on is the state letter S.
            int comm = stat == null ? -1 : stat.lastIndexOf(") ");
            if (comm >= 0 && comm + 2 < stat.length()) {
                state.append("state ").append(stat.charAt(comm + 2));
            }
            // the time it has spent on a CPU, in nanoseconds
            String schedstat = firstLine(dir + "schedstat");
            if (schedstat != null) {
                try {
                    // The first field of schedstat; for 2500000000 ns the line says "ran 2500 ms".
                    long ran = Long.parseLong(schedstat.trim().split(" ")[0]);
                    state.append(state.length() > 0 ? ", " : "")
                            .append("ran ").append(ran / 1_000_000).append(" ms");
                } catch (NumberFormatException skip) {
                    // unreadable: left out
                }
            }
            // where it waits, if it is waiting
            String wchan = firstLine(dir + "wchan");
            if (wchan != null && !wchan.trim().isEmpty()
                    && !wchan.trim().equals("0")) {
                state.append(state.length() > 0 ? ", " : "")
                        .append("in ").append(CrashReport.oneLine(wchan));
            }
            return state.toString();
        }

        private static String firstLine(String path) {
            try (var reader = new BufferedReader(new FileReader(path))) {
                return reader.readLine();
            } catch (IOException | RuntimeException unknown) {
                return null;
            }
        }

        @Override
        public void keep(String line) {
            // The log line is written even when the file cannot be, so the trace still reaches
            // logcat.
            Log.i(TAG, "start: " + line);
            if (cannotWrite) {
                return;
            }
            try {
                if (out == null) {
                    open();
                }
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // After the first write or open failure the file is not tried again for this host.
                cannotWrite = true;
                Log.w(TAG, "start: the trace cannot be written: " + e);
            }
        }

        private void open() throws IOException {
            File folder = CrashReporter.directory(context);
            // A folder that is missing and cannot be made stops the file; keep then turns off
            // writing.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("no report folder");
            }
            File file = new File(folder, "start-" + android.os.Process.myPid() + ".txt");

            // a later watch in this process appends to the file the first one
            // began
            boolean append;
            synchronized (StartTrace.class) {
                // Read and set together under the class lock, so exactly one watch in the process
                // writes the header.
                append = fileBegun;
                fileBegun = true;
            }

            // The first watch truncates a file left by an earlier process with the same id; later
            // ones append.
            out = new FileOutputStream(file, append);
            if (!append) {
                // the wall time at which the process started
                long wallAtStart = System.currentTimeMillis() - now();
                out.write((CrashReport.START_MAGIC + "\n"
                        + "crash.processStartTime=" + wallAtStart + "\n"
                        + "[breadcrumbs]\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }

        @Override
        public void finished() {
            // Nothing was opened, or it was closed already; finished may run with no lines kept.
            if (out == null) {
                return;
            }
            try {
                out.close();
            } catch (IOException e) {
                // closing is best effort
            }
            out = null;
        }
    }
}
