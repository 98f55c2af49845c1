/*
 * The login that the game saved for a server, which the bug report uses to log the player in on
 * the bug panel. The game keeps it in that server's data directory (ServerProfile) as login.saved:
 * the account on the first line and its password on the second, as the game's bytes, neither
 * encrypted nor encoded.
 */
package com.elritix.ragnarok;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class SavedPassword {

    static final String FILE = "login.saved";
    /** A saved login is a few dozen bytes; anything larger is not one. */
    private static final int MAX_BYTES = 4096;

    private SavedPassword() {}

    /**
     * A fresh copy of the password saved for this account on this server, for the caller to wipe;
     * null when there is none. Never throws.
     */
    static byte[] load(Context context, String server, byte[] user) {
        byte[] body = null;
        try {
            for (ServerProfile profile : ServerProfile.all(context)) {
                if (!profile.id.equals(server)) continue;
                File file = new File(profile.directory(context), FILE);
                if (!file.isFile() || file.length() > MAX_BYTES) return null;
                body = new byte[(int) file.length()];
                try (InputStream in = new FileInputStream(file)) {
                    int read = 0;
                    while (read < body.length) {
                        int n = in.read(body, read, body.length - read);
                        if (n < 0) return null;
                        read += n;
                    }
                }
                int accountEnd = lineEnd(body, 0);
                int passwordStart = Math.min(body.length, accountEnd + 1);
                int passwordEnd = lineEnd(body, passwordStart);
                if (!Arrays.equals(Arrays.copyOfRange(body, 0, trimmed(body, 0, accountEnd)), user)) return null;
                passwordEnd = trimmed(body, passwordStart, passwordEnd);
                return passwordEnd > passwordStart ? Arrays.copyOfRange(body, passwordStart, passwordEnd) : null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (body != null) Arrays.fill(body, (byte) 0);
        }
        return null;
    }

    private static int lineEnd(byte[] body, int from) {
        int end = from;
        while (end < body.length && body[end] != '\n') end++;
        return end;
    }

    /** The end of a line without its CR. */
    private static int trimmed(byte[] body, int start, int end) {
        return end > start && body[end - 1] == '\r' ? end - 1 : end;
    }
}
