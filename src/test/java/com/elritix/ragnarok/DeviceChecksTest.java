/*
 * Feeds EmulatorCheck and CloneCheck hand-built Source objects and checks what each one judges.
 * For EmulatorCheck, a plain phone is set against a device whose property and ABI list show
 * emulator signs. For CloneCheck, the app's own data path is set against one under another package
 * or another user. The test also pins which outcome EmulatorCheck.login picks for three flag
 * combinations.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** EmulatorCheck and CloneCheck judge the device from what their Source reports. */
public class DeviceChecksTest {
    /**
     * Properties missing from the map come back null and no path exists. feature throws, so the
     * test fails if check ever asks for a feature.
     */
    static EmulatorCheck.Source device(Map<String, String> properties, String... abis) {
        return new EmulatorCheck.Source() {
            public String[] abis() { return abis; }
            public String property(String name) { return properties.get(name); }
            public boolean feature(String name) { throw new IllegalStateException(); }
            public boolean exists(String path) { return false; }
        };
    }

    @Test
    public void emulatorCheckTellsAPhoneFromAnEmulator() {
        // An empty property map and one ARM ABI give no sign, so detail is exactly "none".
        EmulatorCheck.Result phone = EmulatorCheck.check(device(new HashMap<>(), "arm64-v8a"));
        assertFalse(phone.emulator);
        assertEquals("none", phone.detail);

        Map<String, String> qemu = new HashMap<>();
        // The value has spaces on both sides, yet the detail must read "ro.kernel.qemu=1", so the
        // check reports the property trimmed.
        qemu.put("ro.kernel.qemu", " 1 ");
        EmulatorCheck.Result emulator = EmulatorCheck.check(device(qemu, "x86_64", "arm64-v8a"));
        assertTrue(emulator.emulator);
        assertTrue(emulator.detail, emulator.detail.contains("abi x86_64"));
        assertTrue(emulator.detail, emulator.detail.contains("ro.kernel.qemu=1"));

        // With only the first flag set, the emulator refusal is chosen. With all three set, the
        // clone refusal is chosen. With none set, login goes on.
        assertEquals(EmulatorCheck.LOGIN_REFUSED_EMULATOR, EmulatorCheck.login(true, false, false));
        assertEquals(EmulatorCheck.LOGIN_REFUSED_CLONE, EmulatorCheck.login(true, true, true));
        assertEquals(EmulatorCheck.LOGIN_GOES_ON, EmulatorCheck.login(false, false, false));
    }

    /**
     * All three uids are the given one, the user kind is a work profile and the uid owns only the
     * app's package. There is a single data path, no code paths, no mapped files and no
     * environment, and the process names are the ones passed in.
     */
    static CloneCheck.Source app(int uid, String dataPath, String... processes) {
        return new CloneCheck.Source() {
            public int uid() { return uid; }
            public int applicationUid() { return uid; }
            public int kernelUid() { return uid; }
            public int userKind() { return CloneCheck.USER_WORK_PROFILE; }
            public String[] packagesForUid() { return new String[] {CloneCheck.PACKAGE}; }
            public String[] dataPaths() { return new String[] {dataPath}; }
            public String[] codePaths() { return new String[0]; }
            public List<String> mappedFiles() { return Collections.emptyList(); }
            public List<String> processNames() { return List.of(processes); }
            public Map<String, String> environment() { return Collections.emptyMap(); }
            public String[] stack() { return new String[0]; }
            public boolean headlessSystemUser() { return false; }
        };
    }

    @Test
    public void cloneCheckFindsAnotherHostOrProfile() {
        // A process named after the app's package with a ":remote" suffix, and data under user 0
        // in that package, are not refused.
        CloneCheck.Result own = CloneCheck.check(
                app(10123, "/data/user/0/com.elritix.ragnarok", "com.elritix.ragnarok:remote"));
        assertFalse(own.refused);
        assertEquals(CloneCheck.NONE, own.detail);

        // The same uid with data under another package's directory is refused, and the detail
        // names that package.
        CloneCheck.Result hosted = CloneCheck.check(app(10123, "/data/user/0/com.example.cloner/virtual"));
        assertTrue(hosted.refused);
        assertTrue(hosted.detail, hosted.detail.contains("data in com.example.cloner"));

        // Android uids are user id × 100000 + app id, so 1010123 is user 10 with app id 10123,
        // matching the data path under /data/user/10.
        CloneCheck.Result profile = CloneCheck.check(app(1010123, "/data/user/10/com.elritix.ragnarok"));
        assertTrue(profile.refused);
        assertTrue(profile.detail, profile.detail.startsWith("user 10"));
    }
}
