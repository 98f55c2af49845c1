/*
 * Decides whether the app is running on an emulated or virtual Android device by probing ABIs,
 * system properties, system features and file paths through a Source. Each hit is collected as a
 * text entry, and repeated entries are dropped. check runs the probes in a fixed order and builds
 * a Result. Its detail is a capped "; "-joined list of the entries, and its product comes from
 * mapping each entry back to a name and picking the highest-ranked one in PRODUCT_ORDER. A Source
 * call that returns null or throws a RuntimeException counts as no signal. Separate helpers parse
 * and strip an emulator-check command-line token, read a hardened key from config text, and turn
 * the emulator, clone and exemption flags into a login code.
 */
package com.elritix.ragnarok;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class EmulatorCheck {
    /**
     * Matched case-insensitively as the token prefix "emulator-check=" by argument and
     * withoutArgument.
     */
    static final String ARGUMENT = "emulator-check";

    static final String PLAY_GAMES = "Google Play Games for PC";
    static final String CUTTLEFISH = "Cuttlefish";
    static final String ANDROID_EMULATOR = "Android Emulator";
    static final String VIRTUALBOX = "VirtualBox";
    static final String UNKNOWN = "unknown";

    /**
     * Codes returned by login; when both apply, the emulator refusal takes precedence over the
     * clone refusal.
     */
    static final int LOGIN_GOES_ON = 0;
    static final int LOGIN_REFUSED_EMULATOR = 1;
    static final int LOGIN_REFUSED_CLONE = 2;

    /**
     * Board values starting with this prefix map to CUTTLEFISH. Device values map to PLAY_GAMES
     * when they also start with PLAY_GAMES_DEVICE_PREFIX, and to CUTTLEFISH otherwise.
     */
    static final String VSOC_PREFIX = "vsoc_";
    static final String PLAY_GAMES_DEVICE_PREFIX = "vsoc_kiwi";
    static final String VMOS_HARDWARE_PREFIX = "vphw";
    static final String NATIVE_BRIDGE_PROPERTY = "ro.dalvik.vm.native.bridge";

    static final String[] X86_ABIS = {"x86", "x86_64"};
    /**
     * Checked in this order, and only the first property listing an x86 ABI is recorded, for
     * example "ro.product.cpu.abilist has x86_64".
     */
    static final String[] ABI_PROPERTIES = {
            "ro.product.cpu.abilist",
            "ro.product.cpu.abi",
            "ro.system.product.cpu.abilist",
            "ro.vendor.product.cpu.abilist",
            "ro.odm.product.cpu.abilist",
    };
    static final String[] BIONIC_PROPERTIES = {"ro.bionic.arch", "ro.bionic.2nd_arch"};
    static final String[] ISA_MAP_PROPERTIES = {
            "ro.dalvik.vm.isa.arm64",
            "ro.dalvik.vm.isa.arm",
    };
    /**
     * Compared with the lowercased file-name part of the native bridge property, so a value ending
     * in "/LIBHOUDINI.SO" still matches.
     */
    static final String[] X86_TRANSLATORS = {"libhoudini.so", "libndk_translation.so"};
    static final String[] X86_TRANSLATOR_FILES = {
            "/system/lib64/libhoudini.so",
            "/system/lib/libhoudini.so",
            "/vendor/lib64/libhoudini.so",
            "/vendor/lib/libhoudini.so",
            "/system/lib64/libndk_translation.so",
            "/system/lib/libndk_translation.so",
            "/vendor/lib64/libndk_translation.so",
            "/vendor/lib/libndk_translation.so",
    };
    static final String[] QEMU_PROPERTIES = {"ro.kernel.qemu", "ro.boot.qemu"};
    static final String[] HARDWARE_PROPERTIES = {"ro.hardware", "ro.boot.hardware"};
    /**
     * Compared for exact equality after lowercasing; the same strings are the keys productOf looks
     * up in BOARD_PRODUCTS.
     */
    static final String[] VIRTUAL_HARDWARE = {
            "goldfish",
            "ranchu",
            "vbox86",
            "nox",
            "ttvm_x86",
            "android_x86",
            "android_x86_64",
            "redroid",
            "cutf_cvm",
    };
    static final String[] BOARD_PROPERTIES = {"ro.board.platform", "ro.product.board"};
    static final String[] VIRTUAL_BOARDS = {"cutf", "waydroid"};
    static final String[] DEVICE_PROPERTIES = {"ro.product.device", "ro.product.vendor.device"};
    static final String[] MANUFACTURER_PROPERTIES = {
            "ro.product.manufacturer",
            "ro.product.vendor.manufacturer",
    };
    static final String[] VIRTUAL_MANUFACTURERS = {"corellium"};
    static final String[] EMULATOR_FEATURES = {
            "com.google.android.play.feature.HPE_EXPERIENCE",
    };
    /**
     * Any non-blank value counts. The entry is the bare property name, which productOf matches
     * whole against SIGNAL_PRODUCTS.
     */
    static final String[] EMULATOR_PROPERTIES = {
            "bst.instance",
            "bst.installed_images",
            "ro.nemu",
            "nemud.player_engine",
            "nemud.player_product",
            "waydroid.tools_version",
    };
    /**
     * A hit is recorded as the bare path, the same text SIGNAL_PRODUCTS uses as its key.
     */
    static final String[] EMULATOR_FILES = {
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/dev/vboxguest",
            "/dev/vboxuser",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/system/bin/bstime",
            "/system/bin/bstsvcmgrtest",
            "/system/bin/bstshutdown_core",
            "/data/.bluestacks.prop",
            "/system/bin/ldinit",
            "/system/bin/ldmountsf",
            "/system/bin/nemuVM-prop",
            "/system/etc/mumu-configs",
            "/system/bin/nox-prop",
            "/system/bin/nox-vbox-sf",
            "/system/bin/microvirt-prop",
            "/system/bin/microvirtd",
            "/system/bin/ttVM-prop",
            "/system/bin/droid4x-prop",
            "/system/bin/androVM-prop",
            "/vendor/etc/init/init.waydroid.vendor.rc",
            "/system/bin/anboxd",
    };

    // Found properties, files and features, each naming the product it points at.
    private static final String[][] SIGNAL_PRODUCTS = {
            {"bst.instance", "BlueStacks"},
            {"bst.installed_images", "BlueStacks"},
            {"/system/bin/bstime", "BlueStacks"},
            {"/system/bin/bstsvcmgrtest", "BlueStacks"},
            {"/system/bin/bstshutdown_core", "BlueStacks"},
            {"/data/.bluestacks.prop", "BlueStacks"},
            {"ro.nemu", "MuMu"},
            {"nemud.player_engine", "MuMu"},
            {"nemud.player_product", "MuMu"},
            {"/system/bin/nemuVM-prop", "MuMu"},
            {"/system/etc/mumu-configs", "MuMu"},
            {"/system/bin/ldinit", "LDPlayer"},
            {"/system/bin/ldmountsf", "LDPlayer"},
            {"/system/bin/nox-prop", "Nox"},
            {"/system/bin/nox-vbox-sf", "Nox"},
            {"/system/bin/microvirt-prop", "MEmu"},
            {"/system/bin/microvirtd", "MEmu"},
            {"/dev/socket/genyd", "Genymotion"},
            {"/dev/socket/baseband_genyd", "Genymotion"},
            {"/system/bin/ttVM-prop", "TianTian"},
            {"/system/bin/droid4x-prop", "Droid4X"},
            {"/system/bin/androVM-prop", "AndroVM"},
            {"/dev/qemu_pipe", "Android Emulator"},
            {"/dev/goldfish_pipe", "Android Emulator"},
            {"/dev/vboxguest", "VirtualBox"},
            {"/dev/vboxuser", "VirtualBox"},
            {"waydroid.tools_version", "Waydroid"},
            {"/vendor/etc/init/init.waydroid.vendor.rc", "Waydroid"},
            {"/system/bin/anboxd", "Anbox"},
            {"feature com.google.android.play.feature.HPE_EXPERIENCE", PLAY_GAMES},
    };

    // Hardware and board values, each naming the product that uses it.
    private static final String[][] BOARD_PRODUCTS = {
            {"goldfish", ANDROID_EMULATOR},
            {"ranchu", ANDROID_EMULATOR},
            {"vbox86", "Genymotion"},
            {"nox", "Nox"},
            {"ttvm_x86", "TianTian"},
            {"android_x86", "Android-x86"},
            {"android_x86_64", "Android-x86"},
            {"redroid", "redroid"},
            {"cutf_cvm", CUTTLEFISH},
            {"cutf", CUTTLEFISH},
            {"waydroid", "Waydroid"},
    };

    // Product priority when the signals point at more than one product.
    private static final String[] PRODUCT_ORDER = {
            "BlueStacks", "MuMu", "LDPlayer", "Nox", "MEmu", "Genymotion",
            "TianTian", "Droid4X", "AndroVM", "VMOS", PLAY_GAMES, "Waydroid",
            "Anbox", "Corellium", "redroid", CUTTLEFISH, "Android-x86",
            ANDROID_EMULATOR, VIRTUALBOX,
    };

    /**
     * Number of entries spelled out in Result.detail; any remaining entries are summarized as a
     * count.
     */
    private static final int MAX_LISTED = 10;

    private EmulatorCheck() {
    }

    /**
     * Entries take the shapes "abi x", "property has x", "property=value", "feature name" or a
     * bare name or path. productOf depends on these shapes, so a new probe must use one of them to
     * map to a product. When nothing is found, the result is emulator false with detail "none".
     */
    static Result check(Source s) {
        List<String> found = new ArrayList<>();

        // This "abi ..." entry has no '=' and no SIGNAL_PRODUCTS key, so on its own it yields
        // UNKNOWN as the product.
        String abi = firstX86(abis(s));
        if (abi != null) add(found, "abi " + abi);

        for (String property : ABI_PROPERTIES) {
            // Splits a value such as "arm64-v8a, x86_64" on commas; isX86 trims each part, so "
            // x86_64" still counts.
            String abis = firstX86(property(s, property).split(","));
            if (abis != null) {
                add(found, property + " has " + abis);
                break;
            }
        }
        firstX86Property(s, BIONIC_PROPERTIES, found);
        firstX86Property(s, ISA_MAP_PROPERTIES, found);

        String bridge = property(s, NATIVE_BRIDGE_PROPERTY);
        // An empty property gives an empty file name, which is not in the list, so nothing is
        // added.
        if (contains(X86_TRANSLATORS, fileName(bridge))) {
            add(found, NATIVE_BRIDGE_PROPERTY + "=" + bridge);
        }

        for (String property : QEMU_PROPERTIES) {
            // Only the exact text "1" counts, after the trim done in property.
            if (property(s, property).equals("1")) {
                add(found, property + "=1");
                break;
            }
        }
        for (String property : HARDWARE_PROPERTIES) {
            // The value is stored lowercased, so productOf can compare it with the lowercase keys
            // of BOARD_PRODUCTS.
            String hardware = property(s, property).toLowerCase(Locale.ROOT);
            if (contains(VIRTUAL_HARDWARE, hardware) || hardware.startsWith(VMOS_HARDWARE_PREFIX)) {
                add(found, property + "=" + hardware);
                break;
            }
        }
        // Unlike the neighboring loops there is no break, so both board properties can add an
        // entry.
        for (String property : BOARD_PROPERTIES) {
            String board = property(s, property).toLowerCase(Locale.ROOT);
            if (contains(VIRTUAL_BOARDS, board) || board.startsWith(VSOC_PREFIX)) {
                add(found, property + "=" + board);
            }
        }
        for (String property : DEVICE_PROPERTIES) {
            String device = property(s, property).toLowerCase(Locale.ROOT);
            if (device.startsWith(VSOC_PREFIX)) {
                add(found, property + "=" + device);
                break;
            }
        }
        for (String property : MANUFACTURER_PROPERTIES) {
            String maker = property(s, property).toLowerCase(Locale.ROOT);
            if (contains(VIRTUAL_MANUFACTURERS, maker)) {
                add(found, property + "=" + maker);
                break;
            }
        }
        for (String property : EMULATOR_PROPERTIES) {
            if (!property(s, property).isEmpty()) add(found, property);
        }
        for (String feature : EMULATOR_FEATURES) {
            if (feature(s, feature)) add(found, "feature " + feature);
        }
        for (String file : X86_TRANSLATOR_FILES) whenExists(s, file, found);
        for (String file : EMULATOR_FILES) whenExists(s, file, found);

        if (found.isEmpty()) {
            return new Result(false, "none");
        }
        return new Result(true, join(found), product(found));
    }

    // The product the found signals point at; when several match, the first
    // in PRODUCT_ORDER wins.
    static String product(List<String> found) {
        // Duplicates in products are harmless because only membership is tested below. For
        // example, a BlueStacks file entry together with "ro.kernel.qemu=1" gives "BlueStacks",
        // since it comes before ANDROID_EMULATOR in PRODUCT_ORDER.
        List<String> products = new ArrayList<>();
        for (String entry : found) {
            String product = productOf(entry);
            if (product != null) products.add(product);
        }
        for (String priority : PRODUCT_ORDER) {
            if (products.contains(priority)) return priority;
        }
        // Reached when no entry maps to a product, for example when only x86 ABI or native bridge
        // entries were found.
        return UNKNOWN;
    }

    private static String productOf(String entry) {
        int equals = entry.indexOf('=');
        // Requiring the index to be above zero sends entries with no '=' (paths, bare property
        // names, "abi" and "has" entries) to the whole-text match below.
        if (equals > 0) {
            String property = entry.substring(0, equals);
            String value = entry.substring(equals + 1);
            if (contains(QEMU_PROPERTIES, property)) return ANDROID_EMULATOR;
            if (contains(HARDWARE_PROPERTIES, property) || contains(BOARD_PROPERTIES, property)) {
                // The prefix tests run before the table lookup. A value such as "vphw1" gets its
                // own label, and "vsoc_x86" gives CUTTLEFISH.
                if (value.startsWith(VMOS_HARDWARE_PREFIX)) return "VMOS";
                if (value.startsWith(VSOC_PREFIX)) return CUTTLEFISH;
                for (String[] board : BOARD_PRODUCTS) {
                    if (board[0].equals(value)) return board[1];
                }
            }
            if (contains(DEVICE_PROPERTIES, property)) {
                // Device entries are only recorded when they start with VSOC_PREFIX, so the sole
                // choice here is made by PLAY_GAMES_DEVICE_PREFIX.
                return value.startsWith(PLAY_GAMES_DEVICE_PREFIX) ? PLAY_GAMES : CUTTLEFISH;
            }
            // Manufacturer entries are only recorded for values in VIRTUAL_MANUFACTURERS, which
            // has a single element.
            if (contains(MANUFACTURER_PROPERTIES, property)) return "Corellium";
            // Reached for bionic, ISA-map and native bridge entries, which carry a value but map
            // to no product.
            return null;
        }
        // Entries without a value are matched by their whole text.
        for (String[] signal : SIGNAL_PRODUCTS) {
            if (signal[0].equals(entry)) return signal[1];
        }
        return null;
    }

    // Recognizes an "emulator-check=<configuration>" entry anywhere in a
    // command line. Returns null when absent; later occurrences win.
    static String argument(String commandLine) {
        // The returned value is lowercased, so "Emulator-Check=Off" yields "off". A bare
        // "emulator-check=" yields an empty string, not null.
        String configuration = null;
        for (String token : tokens(commandLine)) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith(ARGUMENT + "=")) {
                configuration = lower.substring(ARGUMENT.length() + 1);
            }
        }
        return configuration;
    }

    // Removes every "emulator-check=" entry, leaving the rest of the line intact.
    static String withoutArgument(String commandLine) {
        // With no matching token the line is returned untouched. Otherwise runs of whitespace
        // collapse to single spaces, so "a  emulator-check=x  b" becomes "a b".
        if (commandLine == null || argument(commandLine) == null) return commandLine;
        StringBuilder out = new StringBuilder();
        for (String token : tokens(commandLine)) {
            if (token.toLowerCase(Locale.ROOT).startsWith(ARGUMENT + "=")) continue;
            if (out.length() > 0) out.append(' ');
            out.append(token);
        }
        return out.toString();
    }

    // True when the first "hardened" key is set to 0.
    // An absent or commented-out key is not a test build.
    static boolean isTestBuild(String config) {
        if (config == null) return false;
        // Lines are split on "\n" only; trim drops the '\r' left by CRLF line endings. A
        // byte-order mark is removed wherever it appears.
        for (String raw : config.split("\n")) {
            String line = raw.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int equals = line.indexOf('=');
            // Skips lines with no '=' and lines whose key would be empty.
            if (equals <= 0) continue;
            if (line.substring(0, equals).trim().equals("hardened")) {
                // Only the first uncommented hardened line decides the result: "hardened = 0"
                // gives true, and "hardened=00" gives false.
                return line.substring(equals + 1).trim().equals("0");
            }
        }
        return false;
    }

    private static List<String> tokens(String commandLine) {
        List<String> result = new ArrayList<>();
        if (commandLine == null) return result;
        // Trimming before the split avoids a leading empty token. The empty check covers blank
        // input, where split returns a single empty string.
        for (String token : commandLine.trim().split("\\s+")) {
            if (!token.isEmpty()) result.add(token);
        }
        return result;
    }

    private static String[] abis(Source s) {
        try {
            String[] abis = s.abis();
            // A null or throwing source becomes an empty array, so firstX86 loops zero times.
            return abis != null ? abis : new String[0];
        } catch (RuntimeException ignored) {
            return new String[0];
        }
    }

    private static String property(Source s, String property) {
        try {
            String value = s.property(property);
            // Trimming makes "1 " equal "1" and lets a whitespace-only value count as absent.
            return value != null ? value.trim() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static boolean feature(Source s, String feature) {
        try {
            return s.feature(feature);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Stops at the first x86 value, so each property group adds at most one entry.
     */
    private static void firstX86Property(Source s, String[] properties, List<String> found) {
        for (String property : properties) {
            String value = property(s, property);
            if (isX86(value)) {
                add(found, property + "=" + value);
                return;
            }
        }
    }

    /**
     * A failing exists call counts as the path being absent.
     */
    private static void whenExists(Source s, String path, List<String> found) {
        boolean exists = false;
        try {
            exists = s.exists(path);
        } catch (RuntimeException ignored) {
        }
        if (exists) add(found, path);
    }

    private static boolean isX86(String abi) {
        return abi != null && contains(X86_ABIS, abi.trim().toLowerCase(Locale.ROOT));
    }

    private static String firstX86(String[] abis) {
        for (String abi : abis) {
            // Returns the trimmed value in its original case, for example " X86 " gives "X86".
            if (isX86(abi)) return abi.trim();
        }
        return null;
    }

    private static boolean contains(String[] values, String wanted) {
        for (String value : values) {
            if (value.equals(wanted)) return true;
        }
        return false;
    }

    private static String fileName(String path) {
        // When there is no '/', lastIndexOf returns -1 and the whole string is used.
        return path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
    }

    private static void add(List<String> found, String entry) {
        // Keeps entries in first-seen order and drops repeats, so detail and product see each
        // signal once.
        if (!found.contains(entry)) found.add(entry);
    }

    private static String join(List<String> found) {
        StringBuilder out = new StringBuilder();
        // For example, 13 entries give the first 10 followed by "; 3 more".
        for (int i = 0; i < found.size() && i < MAX_LISTED; i++) {
            if (i > 0) out.append("; ");
            out.append(found.get(i));
        }
        if (found.size() > MAX_LISTED) {
            out.append("; ").append(found.size() - MAX_LISTED).append(" more");
        }
        return out.toString();
    }

    // Login policy: emulators are refused unless exempt; otherwise cloned
    // installations are refused.
    static int login(boolean emulator, boolean cloned, boolean exempt) {
        // exempt lifts only the emulator refusal, so login(true, true, true) still returns
        // LOGIN_REFUSED_CLONE.
        if (emulator && !exempt) return LOGIN_REFUSED_EMULATOR;
        if (cloned) return LOGIN_REFUSED_CLONE;
        return LOGIN_GOES_ON;
    }

    // All device facts are read through this interface.
    interface Source {
        /**
         * May return null or throw; either is treated as an empty ABI list.
         */
        String[] abis();

        /**
         * A null result or an exception reads as an empty, absent property.
         */
        String property(String name);

        /**
         * An exception reads as the feature being absent.
         */
        boolean feature(String name);

        /**
         * An exception reads as the path being absent.
         */
        boolean exists(String path);
    }

    /**
     * When emulator is false, detail is "none" and product is UNKNOWN, set through the
     * two-argument constructor.
     */
    static final class Result {
        final boolean emulator;
        final String detail;
        final String product;

        Result(boolean emulator, String detail) {
            this(emulator, detail, UNKNOWN);
        }

        Result(boolean emulator, String detail, String product) {
            this.emulator = emulator;
            this.detail = detail;
            this.product = product;
        }
    }
}
