/*
 * Derives a 33-byte seed for a given juncture string from a cached device secret. The secret is a
 * SHA-256 digest of the Android ID when that ID passes usable(). Otherwise it is a digest of 32
 * random bytes, either read from a file in the no-backup directory or newly generated and, if
 * writing succeeds, stored there. seed() builds the secret once into static fields, and answer()
 * hashes it again under a server tag with the juncture, so each juncture yields a different value.
 * The methods that touch the cached state are synchronized on the class.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.provider.Settings;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

final class GepardDeviceId {
    /**
     * One kind byte plus a 32-byte SHA-256 digest.
     */
    static final int SEED_SIZE = 33;

    /**
     * Source codes written to seed[0]. KEPT means random bytes read from, or stored in, the file.
     * RUN means random bytes that could not be stored, so a new value appears on each process
     * start.
     */
    static final int KIND_ANDROID_ID = 1;
    static final int KIND_KEPT = 2;
    static final int KIND_RUN = 3;

    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";
    static final String FILE_NAME = "gepard_device_id";
    private static final int RANDOM_SIZE = 32;
    private static final String DEVICE_TAG = "Brightmere Gepard device 1";
    private static final String SERVER_TAG = "Brightmere Gepard server 1";

    /**
     * Set together by pick and read by answer; a null device means no secret has been derived yet.
     */
    private static byte[] device;
    private static int kind;

    private GepardDeviceId() {
    }

    /**
     * Returns null if answer rejects the juncture or if any step throws. The no-backup directory
     * is passed only when the Android ID is unusable.
     */
    static synchronized byte[] seed(Context context, String juncture) {
        try {
            if (device == null) {
                String raw = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                pick(raw, usable(raw) ? null : context.getNoBackupFilesDir());
            }
            return answer(juncture);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The ID is trimmed before hashing. The "android-id" and "random" labels keep digests from the
     * two sources apart. The temporary raw byte copies are zeroed afterwards. Calling this again
     * replaces the cached secret.
     */
    static synchronized void pick(String rawAndroidId, File kept) throws Exception {
        if (usable(rawAndroidId)) {
            byte[] raw = rawAndroidId.trim().getBytes(StandardCharsets.UTF_8);
            try {
                device = digest(DEVICE_TAG, "android-id", raw);
                kind = KIND_ANDROID_ID;
            } finally {
                Arrays.fill(raw, (byte) 0);
            }
        } else {
            int[] choice = new int[1];
            byte[] random = kept(kept, choice);
            try {
                device = digest(DEVICE_TAG, "random", random);
                kind = choice[0];
            } finally {
                Arrays.fill(random, (byte) 0);
            }
        }
    }

    // First byte tells where the device secret came from, the rest is the server-bound digest.
    static synchronized byte[] answer(String juncture) throws Exception {
        if (device == null || juncture == null || juncture.isEmpty()) return null;
        byte[] proof = digest(SERVER_TAG, juncture, device);
        byte[] seed = new byte[SEED_SIZE];
        seed[0] = (byte) kind;
        // The digest fills bytes 1..32 after the kind byte.
        System.arraycopy(proof, 0, seed, 1, proof.length);
        return seed;
    }

    /**
     * Rejects null, blank, the SHARED_ANDROID_ID constant (ignoring case) and strings made only of
     * '0' characters, all after trimming.
     */
    static boolean usable(String value) {
        if (value == null) return false;
        value = value.trim();
        if (value.isEmpty() || value.equalsIgnoreCase(SHARED_ANDROID_ID)) return false;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) != '0') return true;
        return false;
    }

    /**
     * Reuses the file only if it holds exactly 32 bytes. Otherwise fresh random bytes replace it,
     * and the kind becomes KEPT only if the write succeeds. A null directory always yields RUN.
     */
    static byte[] kept(File directory, int[] kind) {
        int accepted = KIND_RUN;
        File file = directory == null ? null : new File(directory, FILE_NAME);
        byte[] value = file == null ? null : readExactly(file, RANDOM_SIZE);
        if (value != null) {
            kind[0] = KIND_KEPT;
            return value;
        }
        value = new byte[RANDOM_SIZE];
        new SecureRandom().nextBytes(value);
        if (file != null && write(file, value)) accepted = KIND_KEPT;
        kind[0] = accepted;
        return value;
    }

    /**
     * Zero-byte separators keep field boundaries apart, so namespace "ab" with juncture "c" hashes
     * differently from "a" with "bc".
     */
    static byte[] digest(String namespace, String juncture, byte[] device) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(namespace.getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) 0);
        digest.update(juncture.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        digest.update(device);
        return digest.digest();
    }

    private static byte[] readExactly(File file, int size) {
        // The length check rejects wrong-size files up front. The final read must hit end-of-file,
        // so a file that grew while being read is rejected too.
        if (!file.isFile() || file.length() != size) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] value = new byte[size];
            int at = 0;
            while (at < size) {
                int read = in.read(value, at, size - at);
                if (read < 0) return null;
                at += read;
            }
            return in.read() < 0 ? value : null;
        } catch (IOException ignored) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Writes to a ".new" sibling, syncs it to disk, closes it and only then renames it over the
     * target, so the target name never holds a partly written file. On any failure the pending
     * file is deleted and false is returned.
     */
    private static boolean write(File file, byte[] value) {
        File pending = new File(file.getPath() + ".new");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(pending);
            out.write(value);
            out.getFD().sync();
            out.close();
            // Clearing out keeps the finally block from closing the stream a second time.
            out = null;
            if (pending.renameTo(file)) return true;
        } catch (IOException ignored) {
        } finally {
            close(out);
        }
        pending.delete();
        return false;
    }

    private static void close(Closeable object) {
        if (object == null) return;
        try {
            object.close();
        } catch (IOException ignored) {
        }
    }

}
