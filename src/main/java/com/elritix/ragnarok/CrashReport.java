/*
 * Turns the pieces left behind by a crashed or killed process into one JSON crash report: spool
 * files of key=value lines and sections, system exit records, and ANR thread dumps. pair first
 * decides which exit records and crash files make a report, matching them by process id and
 * nearest time, and lists repeated java crashes apart. parse reads each spool file into a Raw, and
 * readAnrTrace reduces a dump to the main and game thread stacks plus a ranked selection of other
 * threads. build merges the native spool, the java spool, the start trace, the exit record and the
 * App and Device facts, preferring native values over java ones over the fallbacks, and toJson
 * writes the resulting map tree. All members are static and keep no state between calls.
 */
package com.elritix.ragnarok;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses crash spool files and ANR traces, pairs system exit records with
 * crash files, and builds the JSON crash report.
 */
final class CrashReport {

    /**
     * Lower bound, six minutes in milliseconds, for the window that pair and repeatsCrash use
     * around java crashes; a larger caller window is used as given.
     */
    static final long JAVA_CRASH_MS = 360_000L;
    /**
     * Two minutes in milliseconds: build merges the start trace's breadcrumbs only when the crash
     * uptime is unknown or at most this long.
     */
    static final long START_TRACE_MS = 120_000L;
    /**
     * anrThreads keeps the first block with this exact quoted name whole, and build extracts its
     * frames as gameThreadFrames.
     */
    static final String GAME_THREAD = "SyphonGame";
    /**
     * Matched with endsWith against a frame's library base name; a block with such a frame is
     * marked game, which lifts its futex wait from RANK_WAIT to RANK_GAME_WAIT.
     */
    private static final String GAME_LIBRARY = "libRagnarokClient.so";

    /** Exit description marking a native crash the process recovered from. */
    static final String RECOVERABLE_CRASH = "recoverable_crash";

    /**
     * parse stores a spool file's trimmed first line in Raw.magic, which these markers can be
     * compared with.
     */
    static final String CONTEXT_MAGIC = "ElriTix crash context 1";
    static final String REPORT_MAGIC = "ElriTix crash report 1";
    static final String START_MAGIC = "ElriTix start trace 1";

    /** Thread block ranks; lower ranks are listed first. */
    private static final int RANK_STDIO = 0;
    private static final int RANK_LOCK = 1;
    private static final int RANK_GAME_WAIT = 2;
    private static final int RANK_WAIT = 3;
    /**
     * RANK_NONE also sizes the per-rank count array in moreThreads, and blocks with this rank are
     * left out of the "more threads" part.
     */
    private static final int RANK_NONE = 4;

    /** App facts used when the spool files name none. */
    static final class App {
        String packageName;
        String versionName;
        /**
         * build uses this only when it is above zero, and only when neither spool file names
         * app.versionCode.
         */
        long versionCode;
        String abi;
        String dataMode;
        /**
         * -1 stands for unknown; build passes it on only when it is zero or more.
         */
        int patchLevel = -1;
        String server;
    }

    /** Device facts for the report. */
    static final class Device {
        String manufacturer;
        String brand;
        String model;
        String device;
        String android;
        /**
         * Written to the report only when above zero, otherwise as null.
         */
        int sdk;
        /**
         * -1 stands for unknown; this and freeStorageMb are written as null when negative.
         */
        long ramMb = -1;
        long freeStorageMb = -1;
        String locale;
        String screen;
        /**
         * Used only when above zero, and only when neither spool file names device.refreshHz.
         */
        int refreshHz;
    }

    /** A crash file awaiting a report: its kind, process id and time. */
    static final class Handed {
        /**
         * Compared by nearest against "java" and "native"; a file of any other kind is never
         * claimed by an exit and is only reported in pair's second pass.
         */
        final String kind;
        final int pid;
        /**
         * Compared with Exit.timestamp by plain subtraction, so both must be in the same clock and
         * unit, milliseconds as the windows are.
         */
        final long time;

        Handed(String kind, int pid, long time) {
            this.kind = kind;
            this.pid = pid;
            this.time = time;
        }
    }

    /** What the system recorded about how a process exited. */
    static final class Exit {
        int pid;
        int status;
        String reason;
        String description;
        int importance;
        long pssKb;
        long rssKb;
        /**
         * Milliseconds: pair compares it with Handed.time, build formats it with isoTime and
         * subtracts the process start time from it to get uptime.
         */
        long timestamp;
        String state;
        /** trace/traceRead: whether the system kept a trace, and how reading it went. */
        Boolean trace;
        String traceRead;
        /** Thread stacks kept from an ANR trace. */
        String anrThreads;
    }

    private CrashReport() {
    }

    /**
     * Maps a system exit reason name to the report kind. A null result makes pair skip the exit
     * and makes build fall back to "exit" when the native spool names no kind.
     */
    static String kindForReason(String reason) {
        if ("REASON_CRASH_NATIVE".equals(reason)) return "native";
        if ("REASON_CRASH".equals(reason)) return "java";
        if ("REASON_ANR".equals(reason)) return "anr";
        if ("REASON_LOW_MEMORY".equals(reason)
                || "REASON_EXCESSIVE_RESOURCE_USAGE".equals(reason)
                || "REASON_SIGNALED".equals(reason)) return "exit";
        return null;
    }

    /**
     * One report to send: exit is the index of its exit record and file the
     * index of the crash file it uses, -1 for none; recovered marks a native
     * crash the process recovered from.
     */
    static final class Planned {
        /**
         * -1 in exit means the report has no exit record; -1 in file means it has no crash file,
         * as for an ANR.
         */
        final int exit;
        final int file;
        final boolean recovered;

        Planned(int exit, int file, boolean recovered) {
            this.exit = exit;
            this.file = file;
            this.recovered = recovered;
        }
    }

    /**
     * reports holds wanted exits in exit order, then the unclaimed files in file order. repeats
     * holds the exit indexes of java crashes that got no file and repeat a nearby crash; they get
     * no report.
     */
    static final class Plan {
        final List<Planned> reports = new ArrayList<>();
        final List<Integer> repeats = new ArrayList<>();
    }

    /**
     * Pairs wanted exits with the crash files of the same process nearest in
     * time. A java crash looks for a java file within the java window, and
     * failing that for a native one; a java crash without a file that repeats
     * a nearby crash is listed as a repeat instead of a report. Every file
     * left unclaimed is reported too, with the nearest still free exit when
     * one is wanted.
     */
    static Plan pair(List<Exit> exits, boolean[] wanted, List<Handed> handed, long windowMs) {
        Plan plan = new Plan();
        // fileTaken and exitTaken make each crash file and each exit record feed at most one
        // report across both passes.
        boolean[] fileTaken = new boolean[handed.size()];
        boolean[] exitTaken = new boolean[exits.size()];
        for (int i = 0; i < exits.size(); i++) {
            Exit exit = exits.get(i);
            // Unwanted exits and reasons kindForReason does not know are skipped here, but remain
            // candidates for the unclaimed-file pass below.
            String kind = wanted[i] ? kindForReason(exit.reason) : null;
            if (kind == null) continue;
            // Marked before any outcome, so an exit that ends as a repeat or without a file cannot
            // later be attached to an unclaimed file.
            exitTaken[i] = true;
            int file;
            if (kind.equals("java")) {
                // The java part widens the window; the native part keeps its own.
                long javaWindow = Math.max(windowMs, JAVA_CRASH_MS);
                file = nearest(handed, fileTaken, "java", exit, javaWindow);
                if (file < 0) {
                    // The repeat check runs only when no java file was found, so a java crash with
                    // its own file is reported even if it repeats.
                    if (repeatsCrash(exits, i, windowMs)) {
                        plan.repeats.add(i);
                        continue;
                    }
                    // The native fallback uses the caller's window, not the widened java one.
                    file = nearest(handed, fileTaken, "native", exit, windowMs);
                }
            } else {
                // An ANR gets no crash file here; its thread stacks come from the exit record's
                // anrThreads.
                file = kind.equals("anr") ? -1 : nearest(handed, fileTaken, "native", exit, windowMs);
            }
            if (file >= 0) fileTaken[file] = true;
            // For example, a native exit with description "recoverable_crash" and a matched file
            // is recovered; the same exit without a file is not.
            boolean recovered = file >= 0 && kind.equals("native")
                    && RECOVERABLE_CRASH.equals(exit.description);
            plan.reports.add(new Planned(i, file, recovered));
        }
        for (int i = 0; i < handed.size(); i++) {
            if (fileTaken[i]) continue;
            Handed tomb = handed.get(i);
            // Starting best at the window means only exits strictly inside it can hit. Unlike
            // nearest, this search considers every exit of the process, wanted or not, taken or
            // not.
            long best = windowMs;
            int hit = -1;
            boolean later = false;
            for (int j = 0; j < exits.size(); j++) {
                Exit e = exits.get(j);
                if (e.pid != tomb.pid) continue;
                long delta = Math.abs(e.timestamp - tomb.time);
                // A strict comparison keeps the earlier exit on a tie in distance.
                if (delta < best) {
                    best = delta;
                    hit = j;
                }
                // Notes whether the process still had an exit at least a window after this file.
                // For example, a file at 1000 with window 5000 and an exit at 12000 gives a delta
                // of 11000, so later is true.
                if (e.timestamp - tomb.time >= windowMs) later = true;
            }
            if (hit >= 0) {
                // The nearest exit is attached only if it is wanted and still free; otherwise the
                // file is reported alone, and the search does not move on to the next nearest
                // exit.
                boolean consumed = wanted[hit] && !exitTaken[hit];
                if (consumed) exitTaken[hit] = true;
                plan.reports.add(new Planned(consumed ? hit : -1, i, false));
            } else {
                // No exit of the process lies within the window. A native file whose process
                // exited a full window later is reported as recovered, since the process went on
                // running after it.
                plan.reports.add(new Planned(-1, i,
                        later && tomb.kind.equals("native")));
            }
        }
        return plan;
    }

    private static int nearest(List<Handed> handed, boolean[] fileTaken, String kind,
            Exit exit, long windowMs) {
        // Returns the index of the free file of the given kind and process closest to the exit, or
        // -1 when none lies strictly within the window.
        int hit = -1;
        for (int j = 0; j < handed.size(); j++) {
            Handed h = handed.get(j);
            if (fileTaken[j] || h.pid != exit.pid || !h.kind.equals(kind)) continue;
            long delta = Math.abs(h.time - exit.timestamp);
            // The window shrinks to each hit's distance, so only a strictly closer file replaces
            // it. For example, files at distances 300, 100 and 100 with window 500 select the
            // second file.
            if (delta < windowMs) {
                hit = j;
                windowMs = delta;
            }
        }
        return hit;
    }

    /** Whether another crash of the same process lies close to this java crash. */
    private static boolean repeatsCrash(List<Exit> exits, int me, long windowMs) {
        // Only other exits of the same process are considered; the crash itself is skipped by its
        // index.
        Exit e = exits.get(me);
        for (int i = 0; i < exits.size(); i++) {
            Exit other = exits.get(i);
            if (i == me || other.pid != e.pid) continue;
            long delta = Math.abs(other.timestamp - e.timestamp);
            // A recovered native crash does not count.
            if ("REASON_CRASH_NATIVE".equals(other.reason)
                    && !RECOVERABLE_CRASH.equals(other.description) && delta < windowMs) {
                return true;
            }
            // An earlier java crash counts within the java window.
            if ("REASON_CRASH".equals(other.reason) && i < me
                    && delta < Math.max(windowMs, JAVA_CRASH_MS)) {
                return true;
            }
        }
        return false;
    }

    static final String MAIN_THREAD = "main";
    /**
     * Character budget for one "more threads" block; TraceBlock.add reserves 24 of it for the cut
     * marker.
     */
    static final int MAX_THREAD_TEXT = 4096;
    /**
     * Upper bound on the kept trace text as a whole, and on the javaStack and tombstone strings in
     * the report.
     */
    static final int MAX_TEXT = 65536;
    /**
     * Upper bound on the "more threads" part, itself limited further by whatever room the main and
     * game stacks leave.
     */
    static final int MAX_MORE_TEXT = 32768;
    /** Longest accepted process state text. */
    static final int MAX_STATE_BYTES = 128;
    /**
     * Opens the "more threads" part; traceFrames stops reading when it reaches a line with this
     * prefix.
     */
    static final String MORE_THREADS = "----- more threads: ";
    /**
     * At most this many other-thread blocks are collected from one trace; later headers are passed
     * over.
     */
    private static final int MAX_BLOCKS = 512;
    /**
     * Every line added to a TraceBlock is cut to this many characters by plainLine.
     */
    private static final int MAX_LINE = 300;

    /** The system's ANR trace, reduced to the threads worth keeping. */
    static final class AnrTrace {
        /** Whether the system kept any stack trace at all. */
        Boolean kept;
        /** Why nothing was kept, when nothing was. */
        String note;
        /** Main and game thread stacks, then the other notable threads. */
        String threads;
    }

    /**
     * A reader that counts lines, thread headers and the end line, so an
     * empty result can say what was seen.
     */
    private static final class CountingReader extends BufferedReader {
        /**
         * The counts cover only the lines anrThreads actually read, so they show how far reading
         * got before it stopped or failed.
         */
        int lines;
        int headers;
        boolean ended;

        CountingReader(Reader in) {
            super(in);
        }

        @Override
        public String readLine() throws IOException {
            String line = super.readLine();
            if (line != null) {
                lines++;
                // A header line starts with a double quote, the same test anrThreads uses.
                if (line.startsWith("\"")) headers++;
                else if (line.startsWith(END_PREFIX)) ended = true;
            }
            return line;
        }
    }

    /**
     * The dump's end line; anrThreads and CountingReader both test for this prefix.
     */
    private static final String END_PREFIX = "----- end ";

    /**
     * Reduces the trace to its thread stacks. Absence and failure each leave
     * a note naming what was seen.
     */
    static AnrTrace readAnrTrace(InputStream in, int mainTid) {
        AnrTrace result = new AnrTrace();
        // A null stream is taken to mean the system kept no trace for this exit.
        if (in == null) {
            result.kept = Boolean.FALSE;
            result.note = "the system kept none";
            return result;
        }
        result.kept = Boolean.TRUE;
        CountingReader reader = new CountingReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // RuntimeException is caught as well as IOException, so a malformed dump gives a note with
        // the class name and the line count instead of an exception.
        try {
            result.threads = anrThreads(reader, mainTid);
        } catch (IOException | RuntimeException e) {
            result.threads = null;
            result.note = "read failed: " + e.getClass().getName()
                    + " after " + reader.lines + " lines";
            return result;
        }
        // An empty result is explained by the counts, for example "no thread kept: 40 lines, 0
        // thread headers, no end line".
        if (result.threads == null || result.threads.isEmpty()) {
            result.note = "no thread kept: " + reader.lines + " lines, "
                    + reader.headers + " thread headers, "
                    + (reader.ended ? "its end line" : "no end line");
        }
        return result;
    }

    /**
     * Leaves kept null, so the report can tell a trace that could not be opened from one the
     * system never kept.
     */
    static AnrTrace unopenedAnrTrace(Exception e) {
        AnrTrace result = new AnrTrace();
        result.note = "not opened: " + e.getClass().getName();
        return result;
    }

    /** A parsed spool file: header values, named sections, and whether [end] was reached. */
    static final class Raw {
        /**
         * LinkedHashMap keeps header values and sections in file order.
         */
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, List<String>> sections = new LinkedHashMap<>();
        String magic = "";
        boolean ended;

        /**
         * An empty value counts as absent, so first() moves on to the java spool or the fallback.
         */
        String get(String key) {
            String v = values.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        /**
         * A missing section yields a fresh empty list that is not stored, so adding to it has no
         * effect on the Raw.
         */
        List<String> section(String name) {
            List<String> list = sections.get(name);
            return list != null ? list : new ArrayList<String>();
        }
    }

    /**
     * Reads a spool file. The first line is the magic; key=value lines before
     * any section are values, the first of each key winning; bracket lines
     * open sections and every non-empty line under one is its body; [end]
     * stops the file.
     */
    static Raw parse(String text) {
        Raw raw = new Raw();
        // The -1 limit keeps trailing empty strings; empty lines are dropped further down anyway.
        String[] lines = text.split("\n", -1);
        String section = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Strips the carriage return of CRLF line ends so keys, values and section names
            // compare cleanly.
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            // The first line is the magic even when it looks like a key=value pair or a section
            // header.
            if (i == 0) {
                raw.magic = line.trim();
                continue;
            }
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                // For example, "[ Frames ]" opens the section "frames"; the line must start with
                // '[' but may end in spaces after ']'.
                section = line.trim().substring(1, line.trim().length() - 1).trim()
                        .toLowerCase(Locale.ROOT);
                // Lines after [end] are not read, and ended stays false for a file that lacks it.
                if (section.equals("end")) {
                    raw.ended = true;
                    break;
                }
                // A repeated header continues the existing section rather than replacing it.
                if (!raw.sections.containsKey(section)) {
                    raw.sections.put(section, new ArrayList<String>());
                }
                continue;
            }
            if (section == null) {
                // eq > 0 ignores lines with no '=' and lines starting with '='. For example,
                // "crash.pid = 42" stores key "crash.pid" with value "42" unless that key was
                // already seen.
                int eq = line.indexOf('=');
                if (eq > 0 && !raw.values.containsKey(line.substring(0, eq).trim())) {
                    raw.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                continue;
            }
            // Blank lines inside a section are dropped; lines keep their leading spaces.
            if (line.isEmpty()) continue;
            // The map entry exists because each header line puts one before any body line is read.
            raw.sections.get(section).add(line);
        }
        return raw;
    }

    /** Builds the process state line, e.g. "v=3;e=RS;x=RS", at most MAX_STATE_BYTES long. */
    static String processState(long priority, String entry, String exit) {
        // For example, priority 3, entry "R S" and exit "R-S" give "v=3;e=RS;x=R-S"; an empty or
        // null word drops its part.
        StringBuilder out = new StringBuilder();
        out.append("v=").append(priority);
        String e = stateWord(entry);
        if (!e.isEmpty()) out.append(";e=").append(e);
        String x = stateWord(exit);
        if (!x.isEmpty()) out.append(";x=").append(x);
        // Each word is capped at 96 letters, so two full words plus the priority pass 128
        // characters and the line is cut.
        if (out.length() > MAX_STATE_BYTES) return out.substring(0, MAX_STATE_BYTES);
        return out.toString();
    }

    /**
     * The same alphabet serves processState when it writes and stateText when it reads back.
     */
    private static boolean stateLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || c == '.' || c == '_' || c == '$' || c == '-';
    }

    private static String stateWord(String words) {
        StringBuilder out = new StringBuilder();
        // Keeps at most 96 allowed characters and drops the rest; a null input gives an empty
        // word.
        for (int i = 0; words != null && i < words.length() && out.length() < 96; i++) {
            if (stateLetter(words.charAt(i))) out.append(words.charAt(i));
        }
        return out.toString();
    }

    /** Accepts only a state line of the shape processState writes. */
    static String stateText(byte[] bytes) {
        // Fewer than 3 bytes cannot hold "v=" and a digit, and more than MAX_STATE_BYTES is longer
        // than processState writes.
        if (bytes == null || bytes.length < 3 || bytes.length > MAX_STATE_BYTES) return null;
        StringBuilder out = new StringBuilder(bytes.length);
        for (byte value : bytes) {
            // Each byte is read as an 8-bit code, so a byte at or above 0x80 becomes a character
            // outside the allowed set and rejects the line.
            char c = (char) (value & 0xff);
            if (!stateLetter(c) && c != '=' && c != ';') return null;
            out.append(c);
        }
        // The text must begin with "v=", so "e=RS;v=3" is rejected even though every character is
        // allowed.
        return out.indexOf("v=") == 0 ? out.toString() : null;
    }

    // ------------------------------------------------------------------
    // decoding
    // ------------------------------------------------------------------

    private static final Pattern FRAME = Pattern.compile(
            "^\\s*(\\d+)\\s+(\\S+)\\s+(0x[0-9a-fA-F]+)(?:\\s+(0x[0-9a-fA-F]+))?.*$",
            Pattern.DOTALL);

    /**
     * Matches a breadcrumb as a signed time, a kind word and the rest as text; for example "12 net
     * hello" gives t 12, kind "net" and text "hello".
     */
    private static final Pattern BREADCRUMB = Pattern.compile(
            "^\\s*(-?\\d+)\\s+(\\S+)\\s?(.*)$", Pattern.DOTALL);

    /**
     * Matches a dump frame such as "#01 pc 0001a2b4  /system/lib64/libc.so (read+8)": group 1 is
     * the index, group 2 the pc in hex without 0x, group 3 the library path. The "native: " prefix
     * appears on frames inside Java thread blocks.
     */
    private static final Pattern TRACE_FRAME = Pattern.compile(
            "^\\s*(?:native: )?#(\\d+) pc ([0-9a-fA-F]+)\\s+(\\S+).*$",
            Pattern.DOTALL);

    /**
     * Group 1 is the thread name, group 2 the header detail after the closing quote: either a Java
     * thread's "prio=" detail or a native thread's "sysTid=" detail.
     */
    private static final Pattern TRACE_HEADER = Pattern.compile(
            "^\"(.*)\"((?: daemon)? prio=\\d+.*| sysTid=\\d+.*)$",
            Pattern.DOTALL);

    /**
     * The leading space keeps " sysTid=" from matching, since "sysTid" does not begin with "
     * tid=".
     */
    private static final Pattern JAVA_TID = Pattern.compile(" tid=(\\d+)");
    private static final Pattern HELD_BY = Pattern.compile("held by thread (\\d+)");

    /**
     * Trace lines a thread block keeps besides native frames: Java frames,
     * monitor lines, thread state lines and the dump latency.
     */
    private static final Pattern KEPT_LINE = Pattern.compile(
            "^\\s+(?:at \\S|- (?:waiting to lock |waiting on |locked |sleeping on |"
                    + "parking to wait for )|\\(no managed stack frames\\)|\\| "
                    + "(?:sysTid|state|held mutexes)=)|^DumpLatencyMs: [0-9.]+$",
            Pattern.DOTALL);

    /** libc stdio functions; a thread inside one ranks as stdio. */
    private static final Set<String> STDIO_FUNCTIONS = new HashSet<>(Arrays.asList(
            "fflush", "fflush_unlocked", "fflush_all", "__sflush",
            "__sflush_locked", "_fwalk", "__sfp", "__sinit",
            "fwrite", "fwrite_unlocked", "__fwrite_chk",
            "__sfvwrite", "__swrite", "__swsetup", "__smakebuf",
            "__srefill", "__srget", "__sread", "__sseek", "__sclose",
            "fputs", "fputs_unlocked", "fputc", "fputc_unlocked",
            "putc", "putc_unlocked", "putchar", "putchar_unlocked", "puts",
            "fputwc", "fputws", "fprintf", "vfprintf", "__vfprintf",
            "printf", "vprintf", "fwprintf", "vfwprintf", "__vfwprintf",
            "fscanf", "vfscanf", "__svfscanf", "scanf", "vscanf",
            "fread", "fread_unlocked", "__fread_chk",
            "fgets", "fgets_unlocked", "__fgets_chk",
            "fgetc", "fgetc_unlocked", "getc", "getc_unlocked",
            "getchar", "getchar_unlocked", "gets", "getline", "getdelim", "__getdelim",
            "ungetc", "fgetln", "fgetwc", "fgetws",
            "fclose", "fopen", "fopen64", "fdopen",
            "freopen", "freopen64", "fseek", "fseeko", "fseeko64",
            "ftell", "ftello", "ftello64", "fsetpos", "fgetpos",
            "rewind", "setvbuf", "setbuf", "setbuffer", "setlinebuf", "fileno",
            "fileno_unlocked", "feof", "ferror", "clearerr", "fpurge",
            "__fpurge", "flockfile", "funlockfile", "ftrylockfile",
            "__fsetlocking"));

    /** Lock functions: native mutexes, rwlocks and libc++ locks. */
    private static final Set<String> LOCK_FUNCTIONS = new HashSet<>(Arrays.asList(
            "pthread_mutex_lock", "pthread_mutex_timedlock",
            "pthread_mutex_timedlock_monotonic_np", "pthread_mutex_clocklock",
            "pthread_mutex_lock_timeout_np", "__pthread_mutex_lock_with_timeout",
            "pthread_rwlock_rdlock", "pthread_rwlock_wrlock",
            "pthread_rwlock_timedrdlock", "pthread_rwlock_timedwrlock",
            "pthread_rwlock_timedrdlock_monotonic_np",
            "pthread_rwlock_timedwrlock_monotonic_np",
            "pthread_rwlock_clockrdlock", "pthread_rwlock_clockwrlock",
            "__pthread_rwlock_timedrdlock", "__pthread_rwlock_timedwrlock",
            "std::__ndk1::mutex::lock", "std::__ndk1::recursive_mutex::lock",
            "std::__ndk1::timed_mutex::lock", "std::__ndk1::recursive_timed_mutex::lock",
            "std::__ndk1::shared_mutex::lock", "std::__ndk1::shared_mutex::lock_shared",
            "std::__ndk1::shared_timed_mutex::lock",
            "std::__ndk1::shared_timed_mutex::lock_shared"));

    /** Futex/condition waits: parked, or joining. */
    private static final Set<String> WAIT_FUNCTIONS = new HashSet<>(Arrays.asList(
            "pthread_cond_wait", "pthread_cond_timedwait",
            "pthread_cond_timedwait_monotonic", "pthread_cond_timedwait_monotonic_np",
            "pthread_cond_timedwait_relative_np", "pthread_cond_clockwait",
            "__pthread_cond_timedwait", "sem_wait", "sem_timedwait",
            "sem_timedwait_monotonic_np", "sem_clockwait", "pthread_join",
            "pthread_barrier_wait"));

    /**
     * One thread block of an ANR trace: its header, native frames with the
     * library path cut to its base name, and the kept lines. A block keeps at
     * most about MAX_THREAD_TEXT characters; "(N more lines)" marks the cut.
     */
    private static final class TraceBlock {
        /**
         * Starts with the sanitized header; add appends each kept line after a newline.
         */
        final StringBuilder text = new StringBuilder();
        boolean game;
        boolean stdio;
        /**
         * Set from a " Blocked" header, a lock function frame, a "waiting to lock" line or any
         * line that names a holder thread.
         */
        boolean lock;
        boolean futex;
        /**
         * Set by moreThreads once the whole trace is read, when some other thread's "held by
         * thread N" names this block's javaTid.
         */
        boolean holder;
        int javaTid = -1;
        /**
         * Number of lines dropped once the text budget ran out; text() reports it.
         */
        int cut;
        /**
         * One set is shared by every block of a trace, so a holder named in any block can mark any
         * other block.
         */
        private Set<Integer> holders;

        static TraceBlock start(String line, Set<Integer> holders) {
            Matcher head = TRACE_HEADER.matcher(line);
            // A non-header line gives no block, so anrThreads drops the lines that follow it until
            // the next header.
            if (!head.matches()) return null;
            TraceBlock block = new TraceBlock();
            block.holders = holders;
            String meta = head.group(2);
            Matcher t = JAVA_TID.matcher(meta);
            if (t.find()) {
                // A tid too long for an int leaves javaTid at -1, so the block cannot be marked as
                // a holder.
                try {
                    block.javaTid = Integer.parseInt(t.group(1));
                } catch (NumberFormatException ignored) {
                    block.javaTid = -1;
                }
            }
            // A Java thread whose header ends in its state " Blocked" ranks as lock before any of
            // its frames are seen.
            block.lock = meta.endsWith(" Blocked");
            // The name keeps at most 40 characters and the detail at most 80, with unlisted
            // characters turned into '?'.
            block.text.append('"').append(plainWord(head.group(1), 40, true))
                    .append('"').append(plainWord(meta, 80, false));
            return block;
        }

        void add(String line) {
            Matcher frame = TRACE_FRAME.matcher(line);
            if (frame.matches()) {
                // The library path is replaced by its base name, so "...
                // /data/app/lib/arm64/libfoo.so (bar+12)" is kept as "... libfoo.so (bar+12)".
                String library = baseName(frame.group(3));
                String tail = line.substring(frame.end(3));
                note(library, frameFunction(tail));
                line = line.substring(0, frame.start(3)) + library + tail;
            } else if (KEPT_LINE.matcher(line).find()) {
                // A thread waiting on a lock, or naming its holder, ranks as lock.
                if (noteHolder(line, holders)
                        || line.trim().startsWith("- waiting to lock ")) {
                    this.lock = true;
                }
            } else {
                // Lines that are neither frames nor kept lines are dropped without counting toward
                // cut.
                line = null;
            }
            if (line == null) return;
            String kept = plainLine(line);
            // Once one line is cut all later lines are only counted, so the kept text stays a
            // prefix of the block. For example, with 4060 characters kept, a 20-character line
            // needs 4081, above 4072, and is cut.
            if (this.cut > 0 || this.text.length() + 1 + kept.length()
                    > MAX_THREAD_TEXT - 24) {
                this.cut++;
                return;
            }
            this.text.append('\n').append(kept);
        }

        private void note(String library, String function) {
            if (library.endsWith(GAME_LIBRARY)) this.game = true;
            if (function.isEmpty()) return;
            // Each frame sets at most one of stdio, lock and futex, in that order of checks, but
            // flags from different frames add up in the block.
            if (STDIO_FUNCTIONS.contains(function)) this.stdio = true;
            else if (LOCK_FUNCTIONS.contains(function)
                    || function.startsWith("NonPI::")
                    || function.startsWith("PIMutex")) this.lock = true;
            else if (WAIT_FUNCTIONS.contains(function)
                    || function.toLowerCase(Locale.ROOT).contains("futex")
                    || function.startsWith("art::ConditionVariable::")
                    || function.startsWith("art::Mutex::")
                    || function.startsWith("art::ReaderWriterMutex::")) this.futex = true;
        }

        /** stdio first, then locks and lock holders, then waits in the game library, then other waits. */
        int rank() {
            // For example, a block with a stdio frame ranks 0 even if it also waits on a lock.
            if (this.stdio) return RANK_STDIO;
            if (this.lock || this.holder) return RANK_LOCK;
            if (this.futex) return this.game ? RANK_GAME_WAIT : RANK_WAIT;
            return RANK_NONE;
        }

        String text() {
            // For example, a block that lost 7 lines ends with "  (7 more lines)" on its own line.
            return this.cut > 0 ? this.text + "\n  (" + this.cut + " more lines)"
                    : this.text.toString();
        }
    }

    /**
     * Writes s as a JSON string literal, escaping quotes, backslashes and the common control
     * characters by name.
     */
    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029
                            || Character.isSurrogate(c) && !pairedSurrogate(s, i)) {
                        out.append(String.format(Locale.ROOT, "\\u%04x",
                                Character.isSurrogate(c) ? 0xFFFD : (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private static boolean pairedSurrogate(String s, int i) {
        // A high surrogate needs a low one next; a low surrogate needs a high one just before it.
        char c = s.charAt(i);
        if (Character.isHighSurrogate(c)) {
            return i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
        }
        return i > 0 && Character.isHighSurrogate(s.charAt(i - 1));
    }

    /**
     * Writes one key=value line in the spool format. Null and blank values are skipped, and
     * oneLine keeps a value on one line so parse cannot read part of it as a new key or section.
     */
    static void line(StringBuilder sb, String key, Object value) {
        if (value == null) return;
        String text = oneLine(String.valueOf(value));
        if (text.isEmpty()) return;
        sb.append(key).append('=').append(text).append('\n');
    }

    static String oneLine(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters and DEL turn into spaces before trimming; for example "a\nb "
            // becomes "a b".
            if (c < 0x20 || c == 0x7f) c = ' ';
            out.append(c);
        }
        return out.toString().trim();
    }

    // ------------------------------------------------------------------
    // build
    // ------------------------------------------------------------------

    /** The part of a path after its last slash. */
    private static String baseName(String path) {
        // For example "/system/lib64/libc.so" gives "libc.so"; a path without a slash is returned
        // as it is.
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * The function named in the first parenthesized text of a frame line's
     * tail. Mapping notes ("(offset 0x123)", "(deleted)") are skipped;
     * "(BuildId: ...)" or no function yields the empty string.
     */
    static String frameFunction(String tail) {
        // For example " (offset 0x1000) (foo::bar(int)+0x1c) (BuildId: ab)" skips the offset note
        // and gives "foo::bar".
        int from = 0;
        while (true) {
            int open = tail.indexOf('(', from);
            if (open < 0) return "";
            int depth = 0;
            int close = -1;
            // Counting depth lets a group with nested parentheses, such as an argument list, close
            // at its own ')'.
            for (int i = open; i < tail.length() && close < 0; i++) {
                char c = tail.charAt(i);
                if (c == '(') depth++;
                else if (c == ')' && --depth == 0) close = i;
            }
            // An unclosed parenthesis gives no function.
            if (close < 0) return "";
            String inner = tail.substring(open + 1, close).trim();
            if (inner.startsWith("BuildId:")) return "";
            if (!inner.startsWith("offset ") && !inner.equals("deleted")) return functionName(inner);
            from = close + 1;
        }
    }

    /**
     * Drops the rendering suffixes: a "+0x1c" offset, a trailing " const",
     * and the argument list in the last parentheses.
     */
    private static String functionName(String inner) {
        String s = inner.trim();
        // For example "ns::C::f(int) const+0x1c" loses "+0x1c", then " const", then "(int)",
        // giving "ns::C::f".
        int plus = s.lastIndexOf('+');
        // Only a hex offset suffix is stripped.
        if (plus > 0 && s.substring(plus + 1).trim().matches("(?:0x)?[0-9a-fA-F]+")) {
            s = s.substring(0, plus).trim();
        }
        // The " const" check runs after the offset is removed, since the offset follows it in the
        // frame text.
        if (s.endsWith(" const")) s = s.substring(0, s.length() - 6).trim();
        if (s.endsWith(")")) {
            // Walk back to the paren that opens the trailing argument list.
            int depth = 0;
            for (int i = s.length() - 1; i >= 0; i--) {
                char c = s.charAt(i);
                if (c == ')') depth++;
                else if (c == '(' && --depth == 0) {
                    s = s.substring(0, i);
                    break;
                }
            }
        }
        return s.trim();
    }

    /**
     * Keeps letters, digits, space and "_-.()" of the first maxLength
     * characters and turns others into "?". A name also keeps ":#+", header
     * details keep "=".
     */
    private static String plainWord(String text, int maxLength, boolean allowPunctuation) {
        // Length is measured on the output, so the result holds at most maxLength characters,
        // unlisted ones replaced by '?'.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length() && out.length() < maxLength; i++) {
            char c = text.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '-'
                    || c == '.' || c == '(' || c == ')'
                    || (allowPunctuation ? (c == ':' || c == '#' || c == '+') : c == '='))) {
                c = '?';
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Bounds a line to MAX_LINE characters and blanks control and line separator characters. */
    private static String plainLine(String text) {
        StringBuilder out = new StringBuilder(Math.min(text.length(), MAX_LINE));
        for (int i = 0; i < text.length() && out.length() < MAX_LINE; i++) {
            char c = text.charAt(i);
            // Only characters are replaced, never removed, so kept lines line up with the trace.
            if (c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) c = ' ';
            out.append(c);
        }
        return out.toString();
    }

    /** Reads the trace without a main thread id. */
    static String anrThreads(BufferedReader in) throws IOException {
        // A main tid of 0 turns off the lookup by native tid, since that lookup requires a tid
        // above zero.
        return anrThreads(in, 0);
    }

    /** Whether a native thread header ("name" sysTid=N ...) has the given tid. */
    static boolean isNativeHeaderOf(String line, int tid) {
        // Searching from index 1 skips the opening quote of the name.
        int at = line.indexOf("\" sysTid=", 1);
        if (at < 0) return false;
        String rest = line.substring(at + 9);
        int digits = 0;
        while (digits < rest.length() && Character.isDigit(rest.charAt(digits))) digits++;
        // The digits must end at a space or the line end; for example tid 12 matches "sysTid=12
        // nice=0" but not "sysTid=123".
        return digits > 0 && (digits == rest.length() || rest.charAt(digits) == ' ')
                && rest.substring(0, digits).equals(Integer.toString(tid));
    }

    /**
     * Keeps the main and game thread blocks of a trace whole and gathers the
     * other threads for the "more threads" part. Reading stops once both
     * threads and the end line were seen, at the end of the source, or when
     * the kept text is full. The main thread is also found by its native tid.
     */
    static String anrThreads(BufferedReader in, int mainTid) throws IOException {
        // out holds the main and game blocks verbatim; blocks holds the other threads for ranking.
        StringBuilder out = new StringBuilder();
        List<TraceBlock> blocks = new ArrayList<>();
        Set<Integer> holders = new HashSet<>();
        boolean haveMain = false;
        boolean haveGame = false;
        boolean ended = false;
        boolean capturing = false;
        TraceBlock block = null;
        String line;
        // The out.length() check runs before each line, so out can pass MAX_TEXT by one line
        // before the cut below.
        while ((!haveMain || !haveGame || !ended)
                && (line = in.readLine()) != null
                && out.length() < MAX_TEXT) {
            if (line.startsWith("\"")) {
                // Every header ends the previous block; only the branch for other threads opens a
                // new one.
                block = null;
                // Only the first "main" header is captured; a later one is treated as an ordinary
                // thread.
                if (!haveMain && line.startsWith("\"" + MAIN_THREAD + "\" ")) {
                    haveMain = true;
                    capturing = true;
                } else if (!haveMain && mainTid > 0 && isNativeHeaderOf(line, mainTid)) {
                    // A native-only header for the main thread gets main's name.
                    line = "\"" + MAIN_THREAD + "\" sysTid=" + mainTid;
                    haveMain = true;
                    capturing = true;
                } else if (!haveGame && line.startsWith("\"" + GAME_THREAD + "\" ")) {
                    haveGame = true;
                    capturing = true;
                } else {
                    capturing = false;
                    // Other threads are collected only until the end line and up to MAX_BLOCKS;
                    // after that their lines are dropped.
                    if (!ended && blocks.size() < MAX_BLOCKS) {
                        block = TraceBlock.start(line, holders);
                        if (block != null) blocks.add(block);
                    }
                }
            } else if (line.trim().isEmpty() || line.startsWith("----- ")) {
                // An end line before any thread was seen does not count, so the loop keeps reading
                // for threads after it.
                if (line.startsWith(END_PREFIX) && (haveMain || haveGame || !blocks.isEmpty())) {
                    ended = true;
                }
                if (capturing) {
                    // A blank line separates captured blocks in out.
                    out.append('\n');
                    capturing = false;
                }
                block = null;
                continue;
            }
            if (capturing) {
                out.append(line).append('\n');
                // Captured lines are also scanned for holders, so a thread holding the lock main
                // waits on ranks as lock.
                noteHolder(line, holders);
            } else if (block != null) {
                block.add(line);
            }
        }
        out.setLength(Math.min(out.length(), MAX_TEXT));
        String threads = out.toString().trim();
        // Two characters are kept back for the blank-line separator between the two parts.
        String more = moreThreads(blocks, holders, MAX_TEXT - 2 - threads.length());
        if (more.isEmpty()) return threads;
        return threads.isEmpty() ? more : threads + "\n\n" + more;
    }

    /** Records the tid of a "held by thread" line; true when the line names one. */
    private static boolean noteHolder(String line, Set<Integer> holders) {
        // Returns true even when the tid cannot be parsed, so the line still marks its block as
        // lock.
        Matcher held = HELD_BY.matcher(line);
        if (!held.find()) return false;
        try {
            holders.add(Integer.parseInt(held.group(1)));
        } catch (NumberFormatException ignored) {
            // An unreadable tid names no thread.
        }
        return true;
    }

    private static String moreThreads(List<TraceBlock> blocks, Set<Integer> holders, int room) {
        int[] counts = new int[RANK_NONE];
        int kept = 0;
        for (TraceBlock block : blocks) {
            // Holders are applied here, after the whole trace is read, since a holder's block may
            // come before the line that names it.
            if (block.javaTid >= 0 && holders.contains(block.javaTid)) block.holder = true;
            int rank = block.rank();
            if (rank >= RANK_NONE) continue;
            counts[rank]++;
            kept++;
        }
        // 96 characters are set aside for the summary line, and MAX_MORE_TEXT caps the part
        // whatever room is left.
        room = Math.min(MAX_MORE_TEXT, room - 96);
        if (kept == 0 || room <= 0) return "";
        StringBuilder more = new StringBuilder();
        int shown = 0;
        // Blocks are written rank by rank and in trace order within a rank, so stdio threads come
        // first.
        for (int rank = 0; rank < RANK_NONE; rank++) {
            for (TraceBlock block : blocks) {
                if (block.rank() != rank) continue;
                String text = block.text();
                // A thread that does not fit is left out whole, never cut.
                if (more.length() + text.length() + 2 > room) {
                    continue;
                }
                more.append(text).append("\n\n");
                shown++;
            }
        }
        // Game and other waits are counted together as futex; for example "----- more threads:
        // stdio 1, lock 2, futex 5; kept 4 -----".
        return (MORE_THREADS + "stdio " + counts[0] + ", lock " + counts[1]
                + ", futex " + (counts[2] + counts[3]) + "; kept " + shown
                + " -----\n" + more).trim();
    }

    /** JSON-ready frames of one thread from a kept trace; empty when it was not kept. */
    static List<Object> traceFrames(String threads, String thread) {
        // Returns frames only from the first block whose header starts with the quoted thread name
        // followed by a space.
        List<Object> out = new ArrayList<>();
        boolean inside = false;
        for (String line : threads.split("\n")) {
            // Stops at the "more threads" part, so blocks ranked there are never taken for the
            // main or game thread.
            if (line.startsWith(MORE_THREADS)) return out;
            if (line.startsWith("\"")) {
                // The next header ends the wanted block.
                if (inside) return out;
                inside = line.startsWith("\"" + thread + "\" ");
                continue;
            }
            if (!inside) continue;
            Matcher frame = TRACE_FRAME.matcher(line);
            if (!frame.matches()) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("index", Long.parseLong(frame.group(1)));
            entry.put("module", baseName(frame.group(3)));
            // The pc is normalized, so "0001a2b4" becomes "0x1a2b4".
            entry.put("offset", hex(frame.group(2)));
            out.add(entry);
        }
        return out;
    }

    private static String hex(String unpadded) {
        int from = 0;
        while (from < unpadded.length() - 1 && unpadded.charAt(from) == '0') from++;
        return "0x" + unpadded.substring(from).toLowerCase(Locale.ROOT);
    }

    static String build(String reportId, String installId, Raw native_, Raw java,
            Exit exit, App app, Device device) {
        // Builds the report without a start trace.
        return build(reportId, installId, native_, java, null, exit, app, device);
    }

    /**
     * Builds the report JSON from the native and java spool files, the start
     * trace, the system exit record and the app and device facts.
     */
    static String build(String reportId, String installId, Raw native_, Raw java, Raw first,
            Exit exit, App app, Device device) {
        // Absent spool files are replaced by an empty Raw, so every lookup is null-safe; the
        // identity test on none later tells whether a native spool was given.
        Raw none = new Raw();
        Raw n = native_ != null ? native_ : none;
        Raw j = java != null ? java : none;
        // The kind comes from the native spool, then from the exit reason, and is "exit" when
        // neither names one.
        String kind = n.get("crash.kind");
        if (kind == null && exit != null) kind = kindForReason(exit.reason);
        if (kind == null) kind = "exit";

        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schema", 1L);
        report.put("reportId", reportId);
        report.put("installId", installId);

        Map<String, Object> a = new LinkedHashMap<>();
        a.put("package", first(n, j, "app.package", app.packageName));
        a.put("versionName", first(n, j, "app.versionName", app.versionName));
        // number gives null for a value that is not a whole number, so such a field is written as
        // JSON null.
        a.put("versionCode", number(first(n, j, "app.versionCode",
                app.versionCode > 0 ? String.valueOf(app.versionCode) : null)));
        a.put("buildId", first(n, j, "app.buildId", null));
        a.put("abi", first(n, j, "app.abi", app.abi));
        String hardened = first(n, j, "app.hardened", null);
        // "1" or "true" give true, any other value false, and an absent value null.
        a.put("hardened", hardened == null ? null
                : Boolean.valueOf("1".equals(hardened) || "true".equals(hardened)));
        a.put("dataMode", first(n, j, "app.dataMode", app.dataMode));
        a.put("patchLevel", number(first(n, j, "app.patchLevel",
                app.patchLevel >= 0 ? String.valueOf(app.patchLevel) : null)));
        a.put("server", first(n, j, "app.server", app.server));
        report.put("app", a);

        Map<String, Object> d = new LinkedHashMap<>();
        // These device fields come from Device alone; only refreshHz may also come from a spool
        // file.
        d.put("manufacturer", device.manufacturer);
        d.put("brand", device.brand);
        d.put("model", device.model);
        d.put("device", device.device);
        d.put("android", device.android);
        d.put("sdk", device.sdk > 0 ? (long) device.sdk : null);
        d.put("ramMb", device.ramMb >= 0 ? device.ramMb : null);
        d.put("freeStorageMb", device.freeStorageMb >= 0 ? device.freeStorageMb : null);
        d.put("locale", device.locale);
        d.put("screen", device.screen);
        d.put("refreshHz", number(first(n, j, "device.refreshHz",
                device.refreshHz > 0 ? String.valueOf(device.refreshHz) : null)));
        report.put("device", d);

        Map<String, Object> p = new LinkedHashMap<>();
        p.put("accountId", number(first(n, j, "player.accountId", null)));
        p.put("charId", number(first(n, j, "player.charId", null)));
        p.put("service", first(n, j, "player.service", null));
        p.put("map", first(n, j, "player.map", null));
        p.put("x", number(first(n, j, "player.x", null)));
        p.put("y", number(first(n, j, "player.y", null)));
        p.put("job", number(first(n, j, "player.job", null)));
        p.put("baseLevel", number(first(n, j, "player.baseLevel", null)));
        // The player mode falls back to "launcher" when neither spool names one.
        p.put("mode", first(n, j, "player.mode", "launcher"));
        report.put("player", p);

        Map<String, Object> c = new LinkedHashMap<>();
        c.put("kind", kind);
        Long crashTime = number(n.get("crash.time"));
        // The native crash time wins over the exit timestamp; a time of zero or less is written as
        // null.
        long when = crashTime != null ? crashTime
                : exit != null ? exit.timestamp : 0;
        c.put("time", when > 0 ? isoTime(when) : null);
        Long uptime = number(n.get("crash.uptimeMs"));
        Long started = number(j.get("crash.processStartTime"));
        if (started == null && first != null)
            started = number(first.get("crash.processStartTime"));
        // Uptime is derived only when the native spool lacks it; for example an exit at 1000500000
        // for a process started at 1000000000 gives 500000.
        if (uptime == null && exit != null && started != null && started > 0
                && exit.timestamp >= started) {
            uptime = exit.timestamp - started;
        }
        putKnown(c, "uptimeMs", uptime);
        putKnown(c, "pid", number(n.get("crash.pid") != null ? n.get("crash.pid")
                : exit != null ? String.valueOf(exit.pid) : null));
        putKnown(c, "tid", number(n.get("crash.tid")));
        putKnown(c, "signal", n.get("crash.signal"));
        putKnown(c, "signalNumber", number(n.get("crash.signalNumber")));
        putKnown(c, "code", n.get("crash.code"));
        putKnown(c, "codeNumber", number(n.get("crash.codeNumber")));
        putKnown(c, "faultAddress", n.get("crash.faultAddress"));
        putKnown(c, "exception", n.get("crash.exception"));
        // An ANR with no thread named in the spool is attributed to the main thread.
        putKnown(c, "thread", n.get("crash.thread") != null ? n.get("crash.thread")
                : ("anr".equals(kind) ? MAIN_THREAD : null));
        // A native spool without its [end] line was cut short.
        if (n != none && !n.ended) c.put("truncated", Boolean.TRUE);
        // Only the exact value "1" marks the crash as recovered.
        if ("1".equals(n.get("crash.recovered"))) c.put("recovered", Boolean.TRUE);

        Map<String, Object> registers = new LinkedHashMap<>();
        for (String line : n.section("registers")) {
            // Lines without '=' or starting with '=' are skipped; a repeated register name keeps
            // its last value.
            int eq = line.indexOf('=');
            if (eq > 0) registers.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        if (!registers.isEmpty()) c.put("registers", registers);

        List<Object> frames = new ArrayList<>();
        for (String line : n.section("frames")) {
            // Frames that do not match FRAME are skipped; the module is kept as written and the
            // optional second address is not used.
            Matcher frame = FRAME.matcher(line);
            if (!frame.matches()) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("index", Long.parseLong(frame.group(1)));
            entry.put("module", frame.group(2));
            entry.put("offset", frame.group(3).toLowerCase(Locale.ROOT));
            frames.add(entry);
        }
        if (!frames.isEmpty()) {
            // framesAdjusted and unwind are written only when there are spool frames.
            c.put("framesAdjusted", "1".equals(n.get("crash.framesAdjusted")));
            putKnown(c, "unwind", n.get("crash.unwind"));
            c.put("frames", frames);
        }

        List<String> jStack = n.section("javastack");
        if (!jStack.isEmpty()) {
            StringBuilder stack = new StringBuilder();
            for (String line : jStack) {
                // One leading '|' is removed from each java stack line.
                if (line.startsWith("|")) line = line.substring(1);
                stack.append(line).append('\n');
            }
            c.put("javaStack", cut(stack.toString().trim()));
        }

        if (exit != null) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("reason", exit.reason);
            e.put("description", exit.description);
            e.put("status", (long) exit.status);
            e.put("importance", (long) exit.importance);
            e.put("pssKb", exit.pssKb);
            e.put("rssKb", exit.rssKb);
            e.put("time", exit.timestamp > 0 ? isoTime(exit.timestamp) : null);
            e.put("process", exit.state);
            if (exit.trace != null) e.put("trace", exit.trace);
            if (exit.traceRead != null) e.put("traceRead", exit.traceRead);
            c.put("exitInfo", e);
            // A kept ANR trace supplies the main thread frames when the spool has none.
            if (exit.anrThreads != null && !exit.anrThreads.isEmpty()) {
                List<Object> main = traceFrames(exit.anrThreads, "main");
                List<Object> game = traceFrames(exit.anrThreads, GAME_THREAD);
                // Native spool frames win; the main thread of the ANR trace supplies frames only
                // when the spool has none.
                if (frames.isEmpty() && !main.isEmpty()) {
                    c.put("framesAdjusted", true);
                    c.put("unwind", "anr-trace");
                    c.put("frames", main);
                }
                if (!game.isEmpty()) c.put("gameThreadFrames", game);
                // The whole kept trace, cut to MAX_TEXT, goes into the report as the tombstone.
                c.put("tombstone", cut(exit.anrThreads));
            }
        }
        report.put("crash", c);

        // Native spool breadcrumbs win; the java spool's are used only when the native spool has
        // none.
        List<String> crumbLines = !n.section("breadcrumbs").isEmpty()
                ? n.section("breadcrumbs") : j.section("breadcrumbs");
        // The start trace's breadcrumbs are merged only for a crash soon after start, or when
        // uptime is unknown.
        if (first != null && (uptime == null || uptime <= START_TRACE_MS)) {
            crumbLines = byTime(crumbLines, first.section("breadcrumbs"));
        }
        List<Object> crumbs = new ArrayList<>();
        for (String line : crumbLines) {
            Matcher m = BREADCRUMB.matcher(line);
            // Lines that do not match BREADCRUMB are left out of the report.
            if (!m.matches()) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("t", Long.parseLong(m.group(1)));
            entry.put("kind", m.group(2));
            entry.put("text", m.group(3));
            crumbs.add(entry);
        }
        report.put("breadcrumbs", crumbs);

        return toJson(report);
    }

    private static List<String> byTime(List<String> a, List<String> b) {
        List<String> merged = new ArrayList<>(a);
        merged.addAll(b);
        // Collections.sort is stable, so breadcrumbs with equal times keep their order, the crash
        // file's before the start trace's.
        Collections.sort(merged, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return Long.compare(breadcrumbTime(x), breadcrumbTime(y));
            }
        });
        return merged;
    }

    private static long breadcrumbTime(String line) {
        Matcher m = BREADCRUMB.matcher(line);
        // Lines without a readable time sort last; build then drops those that do not match
        // BREADCRUMB.
        if (!m.matches()) return Long.MAX_VALUE;
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Looks a key up in the native spool, then the java spool, then returns the fallback.
     */
    private static String first(Raw n, Raw j, String key, String fallback) {
        String v = n.get(key);
        if (v != null) return v;
        v = j.get(key);
        return v != null ? v : fallback;
    }

    private static void putKnown(Map<String, Object> out, String key, Object value) {
        // Absent values are left out of the map rather than written as JSON null.
        if (value != null) out.put(key, value);
    }

    private static Long number(String value) {
        if (value == null) return null;
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" or "" gives null.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String cut(String s) {
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    static String isoTime(long millis) {
        // A new formatter is made on each call, since a SimpleDateFormat is not safe to share
        // between threads. Seconds are the finest unit, so 1500 gives "1970-01-01T00:00:01Z".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ------------------------------------------------------------------
    // JSON writer
    // ------------------------------------------------------------------

    static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static void writeJson(StringBuilder out, Object value) {
        // Java null becomes JSON null, which is how build writes unknown fields it did not leave
        // out.
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            // Booleans, Longs and Integers are written bare; any other type, other Numbers
            // included, falls through to a quoted string.
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            // Keys are written in the map's iteration order, which is insertion order for the
            // LinkedHashMaps build uses.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, e.getKey());
                out.append(':');
                writeJson(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object v : (List<Object>) value) {
                if (!first) out.append(',');
                first = false;
                writeJson(out, v);
            }
            out.append(']');
        } else {
            // Strings and every other type are written as the quoted text of toString().
            quote(out, value.toString());
        }
    }

}
