/*
 * Decides once per process whether the game's login is refused because the device looks like an
 * emulator, or because the app runs in a second profile, a cloned app or a virtual phone app.
 * judge is the entry point. It calls withContext to bring the cached emulator and clone results up
 * to date. It uses isTestBuild and a stored switch to decide whether emulator evidence may be let
 * through. It then turns the evidence into one of the REFUSED_ codes through EmulatorCheck.login.
 * DeviceSource and CloneSource feed EmulatorCheck and CloneCheck with facts read from Build,
 * system properties, /proc and package information. All state is static and guarded by the class
 * lock, and the getters report whatever the last judge call left.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The build's answers to two questions the game asks at launch: whether the device is an
 * emulator, and whether the game runs in a second profile, a cloned app or a virtual phone
 * app.
 *
 * <p>The emulator check runs once without a context and once more when a context first
 * arrives; the clone check runs once, with the first context. Both answers are kept for
 * the rest of the process.</p>
 */
final class EmulatorGuard {

    /** Logcat tag for the decisions the build made. */
    private static final String TAG = "RagnarokGuard";

    /** The settings file the test switch lives in. */
    private static final String PREFERENCES = "elritix_test";

    /**
     * The kept test switch: true after a test build was started with
     * {@code emulator-check=off}, false after {@code emulator-check=on}.
     */
    private static final String KEY_OFF = "emulatorCheckOff";

    /**
     * The bundled asset whose text isTestBuild hands to EmulatorCheck.isTestBuild; it is read at
     * most once per process.
     */
    private static final String BUILD_ASSET = "build.ini";

    /** Why a login is refused, if it is. */
    private static final int REFUSED_NONE = 0;
    /**
     * judge compares EmulatorCheck.login's answer with these two values; any other answer is
     * stored as REFUSED_NONE.
     */
    private static final int REFUSED_EMULATOR = 1;
    private static final int REFUSED_CLONE = 2;

    /** What the emulator check found. Null until it has run. */
    private static EmulatorCheck.Result result;

    /** What the clone check found. Null until it has run with a context. */
    private static CloneCheck.Result clone;

    /** Whether the decisions have been written to the log once. */
    private static boolean cloneDecisionLogged;
    /**
     * Set only when emulator evidence was logged, so repeated judge calls log the emulator
     * decision once per process even if the switch changes between them.
     */
    private static boolean decisionLogged;

    /** The current refusal, one of the REFUSED_ values. */
    private static int refusal;

    /** Whether emulator evidence was found but the login is let through. */
    private static boolean letThrough;

    /** Whether the build is set up for tests; null until asked. */
    private static Boolean testBuild;

    /** The cached property reflection; looked up once. */
    private static boolean propertyGetterLooked;
    /**
     * Stays null when the lookup failed; propertyGetterLooked keeps that failure from being
     * retried.
     */
    private static Method propertyGetter;

    /**
     * Whether the emulator answer has been recomputed with a real {@link Context}. The first
     * caller may run before one exists, and its answer must not be the last word.
     */
    private static boolean resultWithContext;

    private EmulatorGuard() {
    }

    /**
     * Whether the build believes the game is running in an emulator; runs the check
     * without a context if it has not run yet.
     */
    static synchronized boolean isEmulator() {
        // Without a context the first answer comes from a DeviceSource whose feature() is always
        // false; withContext replaces it once a context arrives.
        if (result == null) {
            result = checkEmulator(null);
        }
        return result.emulator;
    }

    /**
     * Whether the game runs in an emulator, or the clone check refused the app.
     */
    static synchronized boolean isVirtual() {
        // Before any context has been seen, clone is null and only the emulator answer counts.
        return isEmulator() || (clone != null && clone.refused);
    }

    /** Which product the answer names: the clone check's for a clone refusal, else the emulator check's. */
    static synchronized String product() {
        // Makes sure result is non-null before result.product is read below.
        isEmulator();

        // The clone check's product is named for a clone refusal. It is also named for an emulator
        // refusal that coincides with a virtual phone finding when the emulator check itself named
        // no product ("unknown").
        if (clone != null
                && (refusal == REFUSED_CLONE
                    || (refusal == REFUSED_EMULATOR
                            && clone.virtualPhone
                            && "unknown".equals(result.product)))) {
            return clone.product;
        }

        return result.product;
    }

    /**
     * Whether the login is refused because of a second profile or a cloned app. The
     * emulator test switch does not change this answer.
     */
    static synchronized boolean isCloneOrProfile() {
        // refusal is written only by judge, so this is false until judge has run.
        return refusal == REFUSED_CLONE;
    }

    /**
     * Whether emulator evidence was found and the login is let through anyway, as it is
     * in a test build with {@code emulator-check=off}.
     */
    static synchronized boolean letsLoginThrough() {
        return letThrough;
    }

    /**
     * Runs both checks and decides: true means the game's login must be refused.
     *
     * <p>In a test build, {@code emulator-check=off} or {@code on} is kept for the next
     * starts. The switch only lets emulators through; a clone or second profile is still
     * refused.</p>
     *
     * @param context the app's context, or null where none exists yet
     * @param argument the value of the {@code emulator-check} extra, if the launch carried one
     */
    static synchronized boolean judge(Context context, String argument) {
        // Must come first: the code below reads result and clone, which this call fills in.
        withContext(context);

        // After normalising by EmulatorCheck.argument, only "off" and "on" change anything below;
        // other non-null values are logged and ignored.
        argument = EmulatorCheck.argument(argument);

        // The answer is cached. With a null context, getAssets throws inside isTestBuild and
        // EmulatorCheck.isTestBuild receives null, which then holds for the rest of the process.
        boolean builtForTests = isTestBuild(context);
        boolean testOff;
        if (builtForTests) {
            try {
                SharedPreferences prefs =
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

                if ("off".equals(argument) || "on".equals(argument)) {
                    // commit writes synchronously, so the switch is stored before it is read back
                    // two lines below and kept for later starts.
                    prefs.edit().putBoolean(KEY_OFF, "off".equals(argument)).commit();
                    Log.i(TAG, "emulator check: emulator-check=" + argument
                        + " (a test build), kept for the next starts");
                } else if (argument != null) {
                    Log.w(TAG, "emulator check: emulator-check=" + argument + " ignored: only off and on");
                }

                // Defaults to false: with nothing stored, emulator evidence is not let through.
                testOff = prefs.getBoolean(KEY_OFF, false);
            } catch (RuntimeException writeFailed) {
                // An unreadable setting counts as the switch being on.
                Log.w(TAG, "emulator check: the test setting could not be read: " + writeFailed);
                // Also reached with a null context, since getSharedPreferences then throws a
                // NullPointerException.
                testOff = false;
            }
        } else {
            testOff = false;
            if (argument != null) {
                Log.w(TAG, "emulator check: emulator-check=" + argument + " ignored: not a test build");
            }
        }

        // A virtual phone app counts as emulator evidence, so the test switch can let it through.
        // A second profile or cloned app is kept apart in secondProfile, which the switch does not
        // affect.
        boolean emulatorEvidence = result.emulator || (clone != null && clone.virtualPhone);
        boolean secondProfile = clone != null && clone.refused && !clone.virtualPhone;
        int login = EmulatorCheck.login(emulatorEvidence, secondProfile, testOff);
        if (login == EmulatorCheck.LOGIN_REFUSED_EMULATOR) {
            refusal = REFUSED_EMULATOR;
        } else {
            if (login == EmulatorCheck.LOGIN_REFUSED_CLONE) {
                refusal = REFUSED_CLONE;
            } else {
                refusal = REFUSED_NONE;
            }
        }
        // True only when evidence exists and no refusal followed. An example is a test build
        // started with emulator-check=off on an emulator.
        letThrough = emulatorEvidence && refusal == REFUSED_NONE;

        // The emulator decision is logged at most once per process, however often judge runs.
        if (emulatorEvidence && !decisionLogged) {
            decisionLogged = true;

            if (testOff) {
                Log.w(TAG,
                    "emulator check: emulator-check=off (a test build): the game lets its login through");
            } else {
                Log.w(TAG,
                    "emulator check: the game starts; its login is refused");
            }
        }

        // The clone refusal has its own once-only flag, so it is logged even when an emulator
        // decision was already logged.
        if (refusal == REFUSED_CLONE && !cloneDecisionLogged) {
            cloneDecisionLogged = true;
            Log.w(
                TAG,
                "clone check: the game starts; its login is refused"
                    + (testOff ? " (emulator-check=off is for emulators only)" : "")
            );
        }

        // Any refusal code other than REFUSED_NONE refuses the login.
        return refusal != REFUSED_NONE;
    }

    /**
     * Brings the checks up to date: without a context only the emulator check runs; the
     * first context recomputes the emulator answer with it and runs the clone check.
     */
    private static void withContext(Context context) {
        // Without a context only the emulator answer is ensured; the clone check waits, since
        // CloneSource needs a context.
        if (context == null) {
            isEmulator();
            return;
        }

        // The emulator check is recomputed once with the first context, so feature() can consult
        // the package manager; checkEmulator logs only if the answer changed.
        if (!resultWithContext) {
            result = checkEmulator(context);
            resultWithContext = true;
        }

        // The clone check runs once. A failed run is stored as well, so it is never retried.
        if (clone == null) {
            long start = System.nanoTime();

            CloneCheck.Result found;
            try {
                found = CloneCheck.check(new CloneSource(context));
            } catch (Throwable failed) {
                // A failed check counts as not refused and not a virtual phone app, with the
                // exception's class name as detail and "none" as product.
                found = new CloneCheck.Result(
                    false,
                    false,
                    "unchecked: " + failed.getClass().getSimpleName(),
                    "none"
                );
            }

            clone = found;

            // Nanoseconds divided by 1,000,000 give milliseconds; Locale.ROOT keeps the decimal
            // point a '.', e.g. 1,234,567 ns prints "1.2 ms".
            String elapsed = String.format(Locale.ROOT, "%.1f ms", (System.nanoTime() - start) / 1_000_000.0d);

            if (clone.refused) {
                Log.w(TAG, "clone check: "
                    + (clone.virtualPhone ? "a virtual phone app" : "a second profile or a cloned app")
                    + " (" + clone.detail + "), " + elapsed);
            } else {
                Log.i(TAG, "clone check: none"
                    + (clone.detail.equals("none") ? "" : " (" + clone.detail + ")") + ", " + elapsed);
            }
        }
    }

    /**
     * Runs the emulator check, logging the answer when it differs from the previous one:
     * at info when it found nothing, at warn when it found an emulator. A failed check
     * counts as no emulator.
     */
    private static EmulatorCheck.Result checkEmulator(Context context) {
        long start = System.nanoTime();

        EmulatorCheck.Result found;
        try {
            // Catching Throwable turns even Errors from the check into a "no emulator" answer
            // instead of a crash at launch.
            found = EmulatorCheck.check(new DeviceSource(context));
        } catch (Throwable failed) {
            found = new EmulatorCheck.Result(false, "unchecked: " + failed.getClass().getSimpleName());
        }

        // Compares with the previous static result, so the first run always logs and a later run
        // logs only on change. For example, a context-free run that found nothing followed by a
        // context run that finds a feature logs once more, at warn.
        if (result == null || result.emulator != found.emulator || !result.detail.equals(found.detail)) {
            String elapsed = String.format(Locale.ROOT, "%.1f ms", (System.nanoTime() - start) / 1_000_000.0d);

            if (found.emulator) {
                Log.w(TAG, "emulator check: an emulator (" + found.detail + "), " + elapsed);
            } else {
                Log.i(TAG, "emulator check: no emulator signal"
                    + (found.detail.equals("none") ? "" : " (" + found.detail + ")") + ", " + elapsed);
            }
        }

        return found;
    }

    /**
     * Reads the asset's text, passes it to EmulatorCheck.isTestBuild (null when absent or
     * unreadable) and caches the answer for the process.
     */
    private static synchronized boolean isTestBuild(Context context) {
        if (testBuild == null) {
            String validated = null;

            try {
                // The stream is opened outside the try-with-resources and is closed by closing the
                // reader that wraps it.
                InputStream input = context.getAssets().open(BUILD_ASSET);

                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    StringBuilder raw = new StringBuilder();
                    String line;
                    // Stops once 4096 characters are collected; the last line appended may carry
                    // the total past that.
                    while ((line = reader.readLine()) != null && raw.length() < 4096) {
                        raw.append(line).append('\n');
                    }
                    validated = raw.toString();
                }
            } catch (IOException | RuntimeException proofAbsent) {
                // A missing or unreadable asset is passed on as null.
            }

            testBuild = EmulatorCheck.isTestBuild(validated);
        }

        return testBuild;
    }

    /**
     * Reads a system property through {@code android.os.SystemProperties.get}, reflectively
     * because it is not SDK API; "" wherever it is unavailable.
     */
    private static synchronized String systemProperty(String name) {
        // The reflective lookup happens once; after a failure propertyGetter stays null and every
        // call returns "".
        if (!propertyGetterLooked) {
            propertyGetterLooked = true;
            try {
                propertyGetter = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError reflectionUnavailable) {
                Log.w(TAG, "emulator check: system properties unreadable: " + reflectionUnavailable);
            }
        }

        if (propertyGetter == null) {
            return "";
        }

        try {
            Object value = propertyGetter.invoke(null, name);
            // Any value that is not a String is treated as unavailable.
            return value instanceof String ? (String) value : "";
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return "";
        }
    }

    /**
     * The emulator signals: the supported ABIs, system properties, file existence and
     * system features.
     */
    private static final class DeviceSource implements EmulatorCheck.Source {
        private final Context context;

        DeviceSource(Context context) {
            this.context = context;
        }

        @Override
        public String[] abis() {
            return Build.SUPPORTED_ABIS;
        }

        @Override
        public String property(String name) {
            String property = systemProperty(name);
            // Falls back to Build.HARDWARE only for ro.hardware, and only when the property read
            // gave "".
            if (property.isEmpty() && name.equals("ro.hardware") && Build.HARDWARE != null) {
                return Build.HARDWARE;
            }
            return property;
        }

        @Override
        public boolean exists(String path) {
            return new File(path).exists();
        }

        @Override
        public boolean feature(String name) {
            // Always false when built without a context, as on the first context-free check.
            return context != null && context.getPackageManager().hasSystemFeature(name);
        }
    }

    /**
     * What {@link CloneCheck} needs to see: the user and profile services, this app's own
     * package information and storage paths, the files mapped into this process, the names
     * of other processes running under the same uid, the environment and the call stack.
     * Where a source cannot be read it answers null.
     */
    private static final class CloneSource implements CloneCheck.Source {
        /** Most process entries read from /proc. */
        private static final int MAX_PROCESSES = 1024;
        /** Most lines read from the mappings file. */
        private static final int MAX_MAPS_LINES = 50_000;

        private final Context context;

        CloneSource(Context context) {
            this.context = context;
        }

        @Override
        public int uid() {
            return android.os.Process.myUid();
        }

        @Override
        public boolean headlessSystemUser() {
            // From API 31 the framework method answers; on older releases the system property must
            // read exactly "true".
            if (Build.VERSION.SDK_INT >= 31) {
                return UserManager.isHeadlessSystemUserMode();
            }

            return "true".equals(systemProperty("ro.fw.mu.headless_system_user"));
        }

        /**
         * USER_UNKNOWN when unknown, USER_FULL for a full user, USER_WORK_PROFILE for a managed
         * profile, USER_PROFILE for another profile.
         */
        @Override
        public int userKind() {
            // The kinds returned are CloneCheck's USER_* values; CloneCheck interprets them.
            UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (users == null) {
                return CloneCheck.USER_UNKNOWN;
            }

            // The API level gates keep each UserManager call to releases that offer it.
            if (Build.VERSION.SDK_INT >= 30 && users.isManagedProfile()) {
                return CloneCheck.USER_WORK_PROFILE;
            }

            if (Build.VERSION.SDK_INT >= 33) {
                return users.isProfile() ? CloneCheck.USER_PROFILE : CloneCheck.USER_FULL;
            }

            // Before API 33, the profile list is checked for the handle of uid 0, which belongs to
            // user 0. If another user has user 0 among its profiles, the answer is USER_PROFILE, else
            // USER_FULL.
            List<UserHandle> profiles = users.getUserProfiles();
            if (profiles == null) {
                return CloneCheck.USER_UNKNOWN;
            }

            UserHandle system = UserHandle.getUserHandleForUid(0);
            boolean owner = profiles.contains(system) && !system.equals(android.os.Process.myUserHandle());
            return owner ? CloneCheck.USER_PROFILE : CloneCheck.USER_FULL;
        }

        @Override
        public int applicationUid() {
            ApplicationInfo info = context.getApplicationInfo();
            // -1 when the package manager gives no application info.
            return info != null ? info.uid : -1;
        }

        @Override
        public String[] packagesForUid() {
            return context.getPackageManager().getPackagesForUid(android.os.Process.myUid());
        }

        @Override
        public int kernelUid() {
            // -1 when the kernel record is unreadable.
            return statusUid("self");
        }

        @Override
        public String[] dataPaths() {
            ApplicationInfo info = context.getApplicationInfo();
            // Always four entries, any of which may be null; storage() returns null instead of
            // throwing.
            return new String[] {
                info != null ? info.dataDir : null,
                storage(0),
                storage(1),
                storage(2)
            };
        }

        @Override
        public String[] codePaths() {
            ApplicationInfo info = context.getApplicationInfo();
            if (info == null) {
                return null;
            }

            List<String> codePaths = new ArrayList<>();
            // Entries may be null; split APK directories follow in their listed order.
            codePaths.add(info.sourceDir);
            codePaths.add(info.publicSourceDir);
            codePaths.add(info.nativeLibraryDir);

            if (info.splitSourceDirs != null) {
                for (String split : info.splitSourceDirs) {
                    codePaths.add(split);
                }
            }

            return codePaths.toArray(new String[0]);
        }

        @Override
        public List<String> mappedFiles() {
            // LinkedHashSet drops paths mapped more than once while keeping first-seen order.
            Set<String> found = new LinkedHashSet<>();

            try (BufferedReader maps = new BufferedReader(
                new InputStreamReader(new FileInputStream("/proc/self/maps"), StandardCharsets.UTF_8),
                16 * 1024)) {
                String line;
                int lines = 0;
                // Every line counts toward the cap, including those skipped below; reading stops
                // after MAX_MAPS_LINES.
                while ((line = maps.readLine()) != null && ++lines <= MAX_MAPS_LINES) {
                    // The path column starts at the first '/'; anonymous mappings have none and
                    // are skipped.
                    int path = line.indexOf('/');
                    if (path < 0) {
                        continue;
                    }

                    // Only paths under /data/ or /mnt/expand/ are kept.
                    if (!line.startsWith("/data/", path)
                        && !line.startsWith("/mnt/expand/", path)) {
                        continue;
                    }

                    String mapped = line.substring(path).trim();
                    // The kernel tags an unlinked mapped file with " (deleted)"; stripping it
                    // yields the path alone.
                    if (mapped.endsWith(" (deleted)")) {
                        mapped = mapped.substring(0, mapped.length() - " (deleted)".length());
                    }

                    // A trailing ']' is removed from the path.
                    if (mapped.endsWith("]")) {
                        mapped = mapped.substring(0, mapped.length() - 1);
                    }
                    found.add(mapped);
                }
            } catch (IOException unavailable) {
                // Null means the file was unreadable, distinct from an empty list.
                return null;
            }

            return new ArrayList<>(found);
        }

        @Override
        public List<String> processNames() {
            // Uses this process's real uid from the kernel; -1 or an unlistable /proc gives null.
            int uid = statusUid("self");
            String[] entries = new File("/proc").list();
            if (uid < 0 || entries == null) {
                return null;
            }

            String own = String.valueOf(android.os.Process.myPid());
            List<String> names = new ArrayList<>();
            int seen = 0;

            for (String entry : entries) {
                // Only numeric entries are processes; this process's own pid is skipped.
                if (entry.isEmpty() || entry.equals(own) || !Character.isDigit(entry.charAt(0))) {
                    continue;
                }

                // The cap counts process entries examined, not matches, so at most 1024 status
                // files are read.
                if (++seen > MAX_PROCESSES) {
                    break;
                }

                // A process that ended gives -1, which never equals a valid uid.
                if (statusUid(entry) != uid) {
                    continue;
                }

                String command = commandName(entry);
                if (command != null) {
                    names.add(command);
                }
            }

            return names;
        }

        @Override
        public Map<String, String> environment() {
            return System.getenv();
        }

        @Override
        public String[] stack() {
            // Class names of this call's frames, innermost first, so this class's own frames lead
            // the array.
            StackTraceElement[] frames = new Throwable().getStackTrace();
            String[] classes = new String[frames.length];
            for (int i = 0; i < frames.length; i++) {
                classes[i] = frames[i].getClassName();
            }
            return classes;
        }

        /** One private storage path: 0 files, 1 data, 2 device-protected data; null where none is offered. */
        private String storage(int kind) {
            try {
                File path;

                // kind selects the directory, and any kind other than 0 or 1 means
                // device-protected data.
                if (kind == 0) {
                    path = context.getFilesDir();
                } else if (kind == 1) {
                    path = context.getDataDir();
                } else {
                    // The data directory as seen from a device-protected storage context.
                    path = context.createDeviceProtectedStorageContext().getDataDir();
                }

                return path != null ? path.getPath() : null;
            } catch (RuntimeException unavailable) {
                return null;
            }
        }

        /** The real uid from a process's status file; -1 when it is not there. */
        private static int statusUid(String process) {
            try (BufferedReader status = new BufferedReader(
                new InputStreamReader(
                    new FileInputStream("/proc/" + process + "/status"),
                    StandardCharsets.UTF_8
                ),
                2048)) {
                String line;
                while ((line = status.readLine()) != null) {
                    if (line.startsWith("Uid:")) {
                        // The Uid line lists real, effective, saved and filesystem uids, and the
                        // first is taken. For example, "Uid:\t10123\t10123\t10123\t10123" gives
                        // 10123.
                        String[] columns = line.substring(4).trim().split("\\s+");
                        // A malformed number throws and is caught below, giving -1.
                        return columns.length > 0 ? Integer.parseInt(columns[0]) : -1;
                    }
                }
            } catch (IOException | RuntimeException unreadable) {
                // The process may have ended mid-read.
            }
            return -1;
        }

        /** The first NUL-terminated part of a process's command line, read from at most 256 bytes. */
        private static String commandName(String process) {
            try (InputStream command = new FileInputStream("/proc/" + process + "/cmdline")) {
                byte[] bytes = new byte[256];
                int length = 0;
                // Reads until 256 bytes are in or the stream ends, since one read may return fewer
                // bytes.
                while (length < bytes.length) {
                    int read = command.read(bytes, length, bytes.length - length);
                    if (read <= 0) {
                        break;
                    }
                    length += read;
                }

                int end = 0;
                // Arguments in cmdline are NUL-separated, so the name ends at the first 0 byte, or
                // at the bytes read when none appears.
                while (end < length && bytes[end] != 0) {
                    end++;
                }

                return new String(bytes, 0, end, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException unreadable) {
                // A process that ended before its read has no name.
                return null;
            }
        }
    }
}
