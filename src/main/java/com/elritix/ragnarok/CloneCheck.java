/*
 * Decides whether the app seems to run inside another app's sandbox, a virtual-device app, or a
 * second user or profile. check reads every answer from a Source through wrappers that turn
 * exceptions and nulls into empty or negative values, then runs eight independent tests over uids,
 * paths, mapped files, processes, environment and stack frames. Each clue is appended once to an
 * ordered list. Recognised packages are matched against HOSTS to fill one virtual-phone slot and
 * one clone-app slot, and the first match in each slot wins. The Result joins at most ten clues
 * and takes its display name from those slots or from the profile line.
 */
package com.elritix.ragnarok;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Looks for signs that this app runs inside a cloning app, a virtual phone,
 * or a second user or profile.
 *
 * <p>Everything here is about <em>where our code is, whose code it is, and who
 * runs it</em> - paths, package names, uids and environment strings.
 */
final class CloneCheck {

    /** The package that ships this file, which is allowed to run. */
    static final String PACKAGE = "com.elritix.ragnarok";
    /** File name of our native library. */
    static final String LIBRARY = "libRagnarokClient.so";

    /** Uids per user under the kernel's default scheme. */
    static final int PER_USER_RANGE = 100_000;

    /**
     * Kinds returned by Source.userKind; intAnswer falls back to USER_UNKNOWN when that call
     * throws, and kindName and profileName turn each kind into text.
     */
    static final int USER_UNKNOWN = 0;
    static final int USER_FULL = 1;
    static final int USER_WORK_PROFILE = 2;
    static final int USER_PROFILE = 3;

    /**
     * User numbers, as derived from uid / PER_USER_RANGE, that profileName names directly and that
     * isOemCloneUser counts even on headless devices, ahead of whatever kind userKind reports.
     */
    static final int USER_SECURE_FOLDER = 150;
    static final int USER_DUAL_MESSENGER = 95;
    static final int USER_DUAL_APPS = 999;

    /** Sentence shown when we know only that a clone is present. */
    static final String UNKNOWN_CLONE = "Clone: unknown app";
    /** Detail and product when nothing was found. */
    static final String NONE = "none";

    /**
     * Cap on the clues spelled out by join; any beyond it are reduced to a count.
     */
    private static final int MAX_LISTED = 10;

    // -----------------------------------------------------------------------------------------
    //  The hosts we recognise, by package prefix.
    // -----------------------------------------------------------------------------------------

    /** `{package, display name, "phone" for the virtual-device apps}`. */
    private static final String[][] HOSTS = {
            {"com.lbe.parallel", "Clone: Parallel Space", ""},
            {"com.lbe.doubleagent", "Clone: Parallel Space", ""},
            {"com.ludashi.dualspace", "Clone: Dual Space", ""},
            {"com.excelliance", "Clone: Excelliance Dual Aid", ""},
            {"com.bly.dkplat", "Clone: Duokai Fenshen", ""},
            {"com.by.chaos", "Clone: Chaos", ""},
            {"com.qihoo.magic", "Clone: 360 Magic", ""},
            {"com.morgoo.droidplugin", "Clone: DroidPlugin", ""},
            {"com.lody.virtual", "Clone: VirtualApp", ""},
            {"io.virtualapp", "Clone: VirtualApp", ""},
            {"io.va.exposed", "Clone: VirtualXposed", ""},
            {"io.va.exposed64", "Clone: VirtualXposed", ""},
            {"top.niunaijun.blackbox", "Clone: BlackBox", ""},
            {"com.polestar.super.clone", "Clone: Super Clone", ""},
            {"com.trendmicro.tmas", "Clone: Dr.Clone (Trend Micro)", ""},
            {"com.vmos", "VMOS", "phone"},
            {"io.twoyi", "Twoyi", "phone"},
            {"com.vphonegaga", "VPhoneGaGa", "phone"},
            {"com.x8zs.sandbox", "X8 Sandbox", "phone"},
    };

    // -----------------------------------------------------------------------------------------
    //  Environment variables left by the VirtualApp family, matched by name.
    // -----------------------------------------------------------------------------------------

    static final String[] VIRTUALAPP_VARIABLES = {"V_SO_PATH", "V_API_LEVEL", "V_PREVIEW_API_LEVEL"};
    /**
     * Names starting with any of these count as VirtualApp variables, alongside the exact names
     * above; isVirtualAppVariable reads both lists.
     */
    static final String[] VIRTUALAPP_VARIABLE_PREFIXES = {
            "V_KEEP_ITEM_", "V_FORBID_ITEM_", "V_REPLACE_ITEM_SRC_", "V_REPLACE_ITEM_DST_"
    };
    /**
     * Compared with the file name only, and only for mapped files under /data/.
     */
    static final String VIRTUALAPP_LIBRARY = "libva++.so";

    private CloneCheck() {}

    // -----------------------------------------------------------------------------------------
    //  Answers gathered from the device.
    // -----------------------------------------------------------------------------------------

    interface Source {
        /**
         * These three uids are compared with each other; intAnswer turns a throw into -1, and a
         * negative value switches off every comparison that uses it.
         */
        int uid();
        int applicationUid();
        int kernelUid();
        /** One of the `USER_*` kinds. */
        int userKind();
        /**
         * When this list lacks PACKAGE, only its first entry is reported and named.
         */
        String[] packagesForUid();

        /**
         * Each path is parsed by dataOwner, and data paths also by dataUser; strings trims the
         * entries and drops blank ones.
         */
        String[] dataPaths();
        String[] codePaths();

        /**
         * Unlike the string arrays, list only drops null and empty entries, so these values are
         * used untrimmed.
         */
        List<String> mappedFiles();
        List<String> processNames();

        Map<String, String> environment();

        /**
         * Frames are expected to begin with a fully qualified class name, because step 8 compares
         * their start with package names.
         */
        String[] stack();

        /** Whether the device runs in headless system user mode. */
        boolean headlessSystemUser();
    }

    /**
     * Outcome of check; when nothing is found, both detail and product are NONE and both flags are
     * false.
     */
    static final class Result {
        /** True when any clue was found. */
        final boolean refused;
        /** True when a virtual-phone app was named. */
        final boolean virtualPhone;
        /** The clues found, joined. */
        final String detail;
        /** The name shown for what hosts the app. */
        final String product;

        Result(boolean refused, boolean virtualPhone, String detail, String product) {
            this.refused = refused;
            this.virtualPhone = virtualPhone;
            this.detail = detail;
            this.product = product;
        }
    }

    /** Gathers every clue from `src`. */
    static Result check(Source src) {
        // Clues in the order found, with repeats removed by add, so the detail string follows
        // check's step order.
        List<String> found = new ArrayList<String>();
        // slot 0: a virtual phone's name, slot 1: a clone app's name
        String[] product = new String[]{null, null};

        // A uid of 1010123 gives user 10 and 10123 gives user 0; a failed uid (-1) is treated as
        // user 0, so no profile clue is raised.
        int uid = intAnswer(src, 0);
        int user = uid >= 0 ? uid / PER_USER_RANGE : 0;

        // A uid outside user 0 means a second user or profile.
        String secondProfile = null;
        if (user != 0) {
            int kind = intAnswer(src, 1);
            // Only work and other profiles count as profiles here; on a headless device a full or
            // unknown kind is ignored unless the user number is an OEM clone user.
            boolean profile = kind == USER_WORK_PROFILE || kind == USER_PROFILE;

            // On a headless-system-user device a plain secondary user is normal;
            // only profiles and OEM clone users count there.
            if (!headless(src) || profile || isOemCloneUser(user)) {
                // found is still empty, so a plain add is enough; for user 10 as a work profile
                // the clue reads "user 10 (work profile)" and secondProfile becomes "Profile: work
                // profile".
                found.add("user " + user + kindName(kind));
                secondProfile = profileName(user, kind);
            }
        }

        // 1. Data directories owned by another package, or by us under another user.
        boolean seen = false;
        // Any recognised owner other than PACKAGE is a clue even when it is absent from HOSTS;
        // name only fills a slot when the owner is in the table.
        for (String path : strings(src, 0)) {
            String owner = dataOwner(path);
            if (owner == null) {
                continue;
            }
            if (!owner.equals(PACKAGE)) {
                add(found, "data in " + owner);
                name(product, owner);
                seen = true;
            } else if (uid >= 0 && dataUser(path) >= 0 && dataUser(path) != user) {
                // Our own data under a different user, e.g. /data/user/10/<PACKAGE> while the uid
                // says user 0; /data/data paths give dataUser -1 and never reach this branch.
                add(found, "data of user " + dataUser(path));
                seen = true;
            }
        }

        // 2. Code paths owned by another package.
        for (String path : strings(src, 1)) {
            String owner = dataOwner(path);
            if (owner != null && !owner.equals(PACKAGE)) {
                add(found, "code in " + owner);
                name(product, owner);
                seen = true;
            }
        }

        // 3. An application uid that differs from the process uid, or a uid
        //    whose packages do not include us.
        int applicationUid = intAnswer(src, 2);
        // Both uids must be known; a -1 from a failed call skips the test.
        if (uid >= 0 && applicationUid >= 0 && applicationUid != uid) {
            add(found, "app uid " + applicationUid + " in process uid " + uid);
            seen = true;
        }
        String[] packages = strings(src, 2);
        // An empty answer is not a clue.
        if (packages.length > 0 && !contains(packages, PACKAGE)) {
            add(found, "uid of " + packages[0]);
            name(product, packages[0]);
            seen = true;
        }

        // 4. The kernel's uid differs from the process uid.
        int kernelUid = intAnswer(src, 3);
        if (uid >= 0 && kernelUid >= 0 && kernelUid != uid) {
            add(found, "kernel uid " + kernelUid + ", not " + uid);
            seen = true;
        }

        // 5. Files mapped from app storage: a known host, our code in another
        //    package's storage, or VirtualApp's library.
        boolean foreignMapping = false;
        boolean ownMapping = false;
        // Only paths under /data/ or /mnt/expand/ are examined. Each is tested for a HOSTS
        // package, then for our code in another package's data, then for the VirtualApp library,
        // and the first test that hits ends that path's handling.
        List<String> mapped = list(src, 0);
        List<String> lines = new ArrayList<String>();
        for (String path : mapped) {
            if (!isAppStorage(path)) {
                continue;
            }
            String host = hostIn(path);
            if (host != null) {
                // lines remembers hosts already reported, so each host is added and named once
                // however many of its files are mapped.
                if (lines.contains(host)) {
                    continue;
                }
                lines.add(host);
                add(found, "maps " + host);
                name(product, host);
                seen = true;
                continue;
            }
            String owner = dataOwner(path);
            // ownMapping limits this clue to the first foreign owner; later owners holding our
            // code are not listed.
            if (!ownMapping && owner != null && !owner.equals(PACKAGE) && isOurs(path)) {
                add(found, "maps our code in " + owner);
                ownMapping = true;
                seen = true;
                continue;
            }
            // foreignMapping likewise limits the VirtualApp library clue to one entry.
            if (!foreignMapping && path.startsWith("/data/") && fileName(path).equals(VIRTUALAPP_LIBRARY)) {
                add(found, "maps " + VIRTUALAPP_LIBRARY);
                name(product, "io.virtualapp");
                foreignMapping = true;
                seen = true;
            }
        }

        // 6. Processes of other packages.
        for (String process : list(src, 1)) {
            // A name such as <PACKAGE>:remote is cut at the colon, so our own sub-processes are
            // skipped, as are packages starting with PACKAGE followed by a dot or an underscore.
            String proc = process.trim();
            int colon = proc.indexOf(':');
            if (colon >= 0) {
                proc = proc.substring(0, colon);
            }
            if (proc.equals(PACKAGE) || proc.startsWith(PACKAGE + '.') || proc.startsWith(PACKAGE + '_')) {
                continue;
            }
            // Names without a dot, or with a segment not starting with a letter, such as zygote or
            // a binary path, are not treated as packages.
            if (!isPackageName(proc)) {
                continue;
            }
            // Any other package-like process is a clue, even one absent from HOSTS.
            add(found, "process " + proc);
            name(product, proc);
            seen = true;
        }

        // 7. VirtualApp environment variables, and LD_PRELOAD entries from
        //    another package's storage or from a foreign apk.
        for (Map.Entry<String, String> entry : environment(src).entrySet()) {
            String variable = entry.getKey();
            // Some Map implementations allow a null key; it is skipped rather than dereferenced.
            if (variable == null) {
                continue;
            }
            if (isVirtualAppVariable(variable)) {
                add(found, "environment " + variable);
                name(product, "io.virtualapp");
                seen = true;
            } else if (variable.equals("LD_PRELOAD") && entry.getValue() != null) {
                // Pieces are split at colons or spaces. Empty pieces left by repeated separators
                // have no owner and are not under /data/app/, so they are skipped.
                for (String item : entry.getValue().split("[: ]")) {
                    item = item.trim();
                    String owner = dataOwner(item);
                    boolean theirs = owner != null && !owner.equals(PACKAGE);
                    // A piece counts when it lies in another package's data, or when it is under
                    // /data/app/ and has no component naming our package.
                    if (!theirs && (!item.startsWith("/data/app/") || isOurs(item))) {
                        continue;
                    }
                    add(found, "LD_PRELOAD from " + (theirs ? owner : "/data/app"));
                    // A /data/app/ piece has no data owner, so the product name comes from any
                    // HOSTS package among its path components.
                    if (!theirs) {
                        owner = hostIn(item);
                    }
                    if (owner != null) {
                        name(product, owner);
                    }
                    seen = true;
                    // Only the first offending piece of an LD_PRELOAD value is reported.
                    break;
                }
            }
        }

        // 8. Stack frames in a known host's classes.
        for (String frame : strings(src, 3)) {
            // hostOf accepts a host followed by . - _ or :, but only frames that continue with a
            // dot, meaning classes inside that package, are counted.
            String[] row = hostOf(frame);
            if (row == null) {
                continue;
            }
            if (frame.startsWith(row[0] + '.')) {
                add(found, "stack " + row[0]);
                name(product, row[0]);
                seen = true;
            }
        }

        // No clue at all, not even a profile clue, gives the negative result.
        if (found.isEmpty()) {
            return new Result(false, false, NONE, NONE);
        }

        // A virtual phone's name comes first, then a clone app's; an unnamed
        // clue reads as an unknown clone, otherwise the profile line stays.
        String name = product[0];
        // virtualPhone is true only when a virtual-phone name was found, whether or not a clone
        // name was also found.
        boolean virtualPhone = name != null;
        if (name == null) {
            name = product[1];
        }
        // A named host comes first, then UNKNOWN_CLONE when some non-profile clue was found, then
        // the profile line; a work profile alone yields "Profile: work profile", while the same
        // profile plus an unnamed foreign process yields UNKNOWN_CLONE.
        String app = secondProfile;
        if (name != null) {
            app = name;
        } else if (seen) {
            app = UNKNOWN_CLONE;
        }
        return new Result(true, virtualPhone, join(found), app != null ? app : UNKNOWN_CLONE);
    }

    // -----------------------------------------------------------------------------------------
    //  The user ladder.
    // -----------------------------------------------------------------------------------------

    /** The line the message shows for a second user or profile. */
    static String profileName(int user, int kind) {
        // The specific user numbers win over the kind, so user 150 reported as a profile still
        // reads "Profile: Secure Folder (150)"; other users get text chosen by kind.
        switch (user) {
            case USER_SECURE_FOLDER:
                return "Profile: Secure Folder (" + user + ")";
            case USER_DUAL_MESSENGER:
                return "Profile: Dual Messenger (" + user + ")";
            case USER_DUAL_APPS:
                return "Profile: Dual Apps (" + user + ")";
            default:
                switch (kind) {
                    case USER_WORK_PROFILE:
                        return "Profile: work profile";
                    case USER_PROFILE:
                        return "Profile: other profile";
                    case USER_FULL:
                        return "Profile: second user";
                    default:
                        return "Profile: second profile";
                }
        }
    }

    /**
     * Suffix for the clue in the found list; an unknown kind adds nothing, so user 12 of kind 0
     * reads just "user 12".
     */
    private static String kindName(int kind) {
        switch (kind) {
            case USER_FULL:
                return " (full user)";
            case USER_WORK_PROFILE:
                return " (work profile)";
            case USER_PROFILE:
                return " (profile)";
            default:
                return "";
        }
    }

    // -----------------------------------------------------------------------------------------
    //  Paths.
    // -----------------------------------------------------------------------------------------

    /** `/data/data/<pkg>/...` or `/data/user/<n>/<pkg>/...` -> `<pkg>`. */
    static String dataOwner(String path) {
        // split with limit -1 keeps the leading empty part, so p[1] is the first real folder;
        // /data/user/10/com.foo/files gives ["", data, user, 10, com.foo, files] and owner
        // com.foo.
        String[] p = parts(path);
        if (p.length >= 4 && p[1].equals("data") && p[2].equals("data")) {
            return nonEmpty(p[3]);
        }
        if (p.length >= 5 && p[1].equals("data") && isUserFolder(p[2]) && isNumber(p[3])) {
            return nonEmpty(p[4]);
        }
        // Adopted storage adds a volume folder, as in /mnt/expand/<volume>/user/0/<pkg>, so the
        // owner sits at index 6; the volume folder itself is not checked.
        if (p.length >= 7 && p[1].equals("mnt")
                && p[2].equals("expand") && isUserFolder(p[4]) && isNumber(p[5])) {
            return nonEmpty(p[6]);
        }
        return null;
    }

    /** The user number in a per-user data path, or `-1`. */
    static int dataUser(String path) {
        // Uses the same layouts as dataOwner but returns the number folder; /data/data paths and
        // non-numeric folders give -1.
        String[] p = parts(path);
        String folder;
        if (p.length >= 5 && p[1].equals("data") && isUserFolder(p[2])) {
            folder = p[3];
        } else if (p.length >= 7 && p[1].equals("mnt") && p[2].equals("expand") && isUserFolder(p[4])) {
            folder = p[5];
        } else {
            folder = null;
        }
        if (folder == null || !isNumber(folder)) {
            return -1;
        }
        try {
            return Integer.parseInt(folder);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isUserFolder(String s) {
        return s.equals("user") || s.equals("user_de");
    }

    private static boolean isNumber(String s) {
        // At most nine digits, so any accepted value fits in an int.
        if (s.isEmpty() || s.length() > 9) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static String fileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Whether a path component names our package, as an apk folder or an oat file does. */
    private static boolean isOurs(String s) {
        // Matches <PACKAGE> itself, an apk folder such as <PACKAGE>-<hash>, and cache names where
        // @ stands for path separators, such as ...@<PACKAGE>-<hash>@base.apk.
        for (String word : parts(s)) {
            if (word.equals(PACKAGE)
                    || word.startsWith(PACKAGE + '-')
                    || word.contains('@' + PACKAGE + '-')
                    || word.contains('@' + PACKAGE + '@')) {
                return true;
            }
        }
        return false;
    }

    /** The first path component, split at `/` and `@`, that names a known host. */
    static String hostIn(String s) {
        if (s == null) {
            return null;
        }
        int start = 0;
        // The loop runs one past the end and treats that position as a slash, so the last
        // component is checked too.
        for (int i = 0; i <= s.length(); i++) {
            char at = i < s.length() ? s.charAt(i) : '/';
            if (at != '/' && at != '@') {
                continue;
            }
            if (i > start) {
                String host = hostAt(s, start, i);
                if (host != null) {
                    // a path component may name the package and add a hash.
                    int end = start;
                    // The returned name stops at the first hyphen, dropping an apk folder's hash;
                    // a component such as <host>.sub is returned whole, and name still resolves it
                    // through hostOf.
                    while (end < i && s.charAt(end) != '-') {
                        end++;
                    }
                    return s.substring(start, end);
                }
            }
            // start moves past each separator, so the i > start test skips the empty components
            // between // or @@.
            start = i + 1;
        }
        return null;
    }

    private static String hostAt(String path, int start, int end) {
        for (String[] row : HOSTS) {
            // ep is where the package would end inside the component; a package longer than the
            // component cannot match.
            int ep = start + row[0].length();
            if (ep > end || !path.startsWith(row[0], start)) {
                continue;
            }
            // The delimiter check stops a package from claiming a longer name that merely shares
            // its prefix, so a row whose package is a prefix of a later row's package leaves that
            // name to the later row.
            if (ep == end || ".-_:".indexOf(path.charAt(ep)) >= 0) {
                return row[0];
            }
        }
        return null;
    }

    private static boolean isAppStorage(String path) {
        // /data/ covers installed apks and app data, and /mnt/expand/ covers adopted storage.
        return path.startsWith("/data/") || path.startsWith("/mnt/expand/");
    }

    private static String[] hostOf(String s) {
        for (String[] row : HOSTS) {
            // Rows are tried in table order, and the first prefix match wins.
            if (startsWithPackage(s, row[0])) {
                return row;
            }
        }
        return null;
    }

    private static boolean isVirtualAppVariable(String variable) {
        for (String exact : VIRTUALAPP_VARIABLES) {
            if (variable.equals(exact)) {
                return true;
            }
        }
        for (String prefix : VIRTUALAPP_VARIABLE_PREFIXES) {
            if (variable.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** A package name as packages are named: a dot, and every segment starting with a letter. */
    static boolean isPackageName(String s) {
        // Rejects names without a dot and names with empty segments, such as .com, com. and
        // com..foo.
        if (s.isEmpty() || s.indexOf('.') < 0 || s.startsWith(".") || s.endsWith(".")
                || s.contains("..")) {
            return false;
        }
        boolean start = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') {
                start = true;
                continue;
            }
            // Segments start with an ASCII letter and continue with letters, digits or
            // underscores: com.foo_2 passes, while com.2foo and com.foo-bar fail.
            boolean letter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
            if (start && !letter) {
                return false;
            }
            if (!letter && (c < '0' || c > '9') && c != '_') {
                return false;
            }
            start = false;
        }
        return true;
    }

    // -----------------------------------------------------------------------------------------
    //  Small
    // -----------------------------------------------------------------------------------------

    private static boolean contains(String[] values, String value) {
        for (String each : values) {
            // Assumes non-null entries, which strings guarantees for the arrays it returns.
            if (each.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithPackage(String s, String pkg) {
        if (!s.startsWith(pkg)) {
            return false;
        }
        // Same delimiter rule as hostAt, applied at the start of s.
        return s.length() == pkg.length() || ".-_:".indexOf(s.charAt(pkg.length())) >= 0;
    }

    private static void name(String[] product, String pkg) {
        String[] row = hostOf(pkg);
        if (row != null) {
            // The third HOSTS column picks the slot. Only the first name in each slot is kept, so
            // the earliest clue in check's order decides the product.
            int slot = row[2].equals("phone") ? 0 : 1;
            if (product[slot] == null) {
                product[slot] = row[1];
            }
        }
    }

    private static void add(List<String> found, String detail) {
        // The linear lookup keeps first-seen order and drops repeats, such as the same owner found
        // in two data paths.
        if (!found.contains(detail)) {
            found.add(detail);
        }
    }

    private static String join(List<String> found) {
        StringBuilder out = new StringBuilder();
        // With 13 clues, the first 10 are joined with "; " and "; 3 more" is appended.
        for (int i = 0; i < found.size() && i < MAX_LISTED; i++) {
            if (i > 0) {
                out.append("; ");
            }
            out.append(found.get(i));
        }
        if (found.size() > MAX_LISTED) {
            out.append("; ").append(found.size() - MAX_LISTED).append(" more");
        }
        return out.toString();
    }

    private static String[] parts(String path) {
        // A null path yields no parts, so every length test in dataOwner and dataUser fails and
        // isOurs finds no component.
        return path == null ? new String[0] : path.split("/", -1);
    }

    private static String nonEmpty(String s) {
        // An empty package folder, as in /data/data//x, is not an owner.
        return s.isEmpty() ? null : s;
    }

    private static int intAnswer(Source src, int which) {
        try {
            switch (which) {
                case 0:
                    return src.uid();
                case 1:
                    return src.userKind();
                case 2:
                    return src.applicationUid();
                default:
                    return src.kernelUid();
            }
        } catch (RuntimeException e) {
            // A failed kind reads as USER_UNKNOWN and a failed uid as -1, which check treats as
            // unknown.
            return which == 1 ? USER_UNKNOWN : -1;
        }
    }

    private static boolean headless(Source src) {
        try {
            // A failure counts as not headless, so plain secondary users are then reported.
            return src.headlessSystemUser();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String[] strings(Source src, int which) {
        String[] got = null;
        try {
            switch (which) {
                case 0:
                    got = src.dataPaths();
                    break;
                case 1:
                    got = src.codePaths();
                    break;
                case 2:
                    got = src.packagesForUid();
                    break;
                default:
                    got = src.stack();
                    break;
            }
        } catch (RuntimeException e) {
            // an answer that throws counts as no answer.
        }
        // A null or throwing answer becomes an empty array; kept values are trimmed, so later
        // startsWith tests never see leading spaces.
        if (got == null) {
            return new String[0];
        }
        List<String> kept = new ArrayList<String>();
        for (String value : got) {
            if (value != null && !value.trim().isEmpty()) {
                kept.add(value.trim());
            }
        }
        return kept.toArray(new String[0]);
    }

    private static List<String> list(Source src, int which) {
        List<String> got = null;
        try {
            // An exception leaves got null, which gives an empty list.
            got = which == 0 ? src.mappedFiles() : src.processNames();
        } catch (RuntimeException e) {
        }
        List<String> kept = new ArrayList<String>();
        if (got != null) {
            for (String value : got) {
                if (value != null && !value.isEmpty()) {
                    kept.add(value);
                }
            }
        }
        return kept;
    }

    private static Map<String, String> environment(Source src) {
        try {
            Map<String, String> got = src.environment();
            // A null map is replaced by an empty one, so check can iterate without a null test.
            return got != null ? got : Collections.<String, String>emptyMap();
        } catch (RuntimeException e) {
            return Collections.<String, String>emptyMap();
        }
    }

    // OEM dual-app, dual-messenger and secure-folder users.
    private static boolean isOemCloneUser(int user) {
        // These users count on any device, even a headless one where plain secondary users are
        // ignored.
        return user == USER_DUAL_APPS || user == USER_DUAL_MESSENGER || user == USER_SECURE_FOLDER;
    }
}
