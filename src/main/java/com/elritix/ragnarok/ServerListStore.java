package com.elritix.ragnarok;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

/**
 * Where the server list comes from: the built-in copy in the assets, the kept copy of
 * the last verified fetch, and the fetch itself.
 * <p>
 * The fetch runs on a daemon thread and keeps what it fetched for a later read. A
 * fetched file is kept only when it verifies and its serial is not below the kept one.
 */
final class ServerListStore {

    private static final String TAG = "RagnarokLauncher";
    static final String CACHE = "serverlist.bin";
    static final String URL_TEXT = "https://lists.example/v1/serverlist.txt";
    static final String ASSET = "serverlist.txt";
    private static final int TIMEOUT_MS = 8000;
    // guards the kept file between the background fetch and the readers
    private static final Object LOCK = new Object();

    private ServerListStore() {}

    /**
     * Fetches in the background; returns at once.
     */
    static void refreshInBackground(Context context) {
        final Context app = context.getApplicationContext();
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    refresh(app);
                } catch (RuntimeException unexpected) {
                    Log.w(TAG, "server list: the fetch failed: " + unexpected.getClass().getSimpleName());
                }
            }
        }, "SyphonServerList");
        fetch.setDaemon(true);
        fetch.start();
    }

    /**
     * Fetches, verifies, and keeps the newer verified copy. Any failure leaves the kept
     * file as it was.
     */
    private static void refresh(Context context) {
        byte[] fetched;
        try {
            fetched = fetch();
        } catch (IOException network) {
            Log.i(TAG, "server list: not fetched (" + network.getClass().getSimpleName()
                    + "); the kept or built-in list serves");
            return;
        }

        List<PublicKey> keys = ServerListRule.keys(ServerListRule.PRODUCTION_KEYS);
        StringBuilder invalid = new StringBuilder();
        ServerListRule.Parsed parsed = ServerListRule.check(fetched, keys, invalid);
        if (parsed == null) {
            Log.w(TAG, "server list: the fetched list is not used: " + invalid);
            return;
        }

        // the kept copy's serial is compared inside the lock: a second fetch must not read
        // the copy the first one is about to replace
        synchronized (LOCK) {
            File file = new File(context.getFilesDir(), CACHE);
            // The kept copy is checked again here and not trusted as it lies; a kept file that no
            // longer verifies counts as absent and is overwritten.
            byte[] keptBytes = read(file);
            ServerListRule.Parsed kept = keptBytes != null
                    ? ServerListRule.check(keptBytes, keys, null) : null;
            // An equal serial with different bytes still gets written, so a re-signed list of the
            // same serial replaces the kept one.
            if (kept != null && kept.serial > parsed.serial) {
                // a signed but older list does not replace a newer kept one
                Log.w(TAG, "server list: the fetched serial " + parsed.serial + " is below the kept "
                        + kept.serial + "; kept");
                return;
            }
            // A byte-for-byte equal copy is not rewritten, which saves a write and an fsync.
            if (kept != null && kept.serial == parsed.serial && Arrays.equals(keptBytes, fetched)) {
                return;
            }
            if (write(file, fetched)) {
                Log.i(TAG, "server list: serial " + parsed.serial + " kept (" + fetched.length + " bytes)");
            }
        }
    }

    private static byte[] fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL_TEXT).openConnection();
        try {
            // Redirects are not followed, so only the fixed URL is fetched; a redirect status is
            // not 200 and the fetch fails.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // bounded: one byte past the file cap tells too large from exactly enough
            try (InputStream in = connection.getInputStream()) {
                // Reading stops just past MAX_FILE, so an oversized response is cut off and parse
                // then refuses it as "too-large" without buffering the whole thing.
                return readAtMost(in, ServerListRule.MAX_FILE + 1);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** reads to the end, or stops once more than {@code max} bytes are in */
    private static byte[] readAtMost(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // read returns -1 at end of stream; a 0 from a non-blocking stream would also stop the
        // loop.
        while ((read = in.read(chunk)) > 0) {
            out.write(chunk, 0, read);
            // The check runs after each chunk, so up to 8191 bytes past max may already be in the
            // buffer; this only bounds memory.
            if (out.size() > max) {
                break;
            }
        }
        return out.toByteArray();
    }

    private static byte[] read(File file) {
        // a file over the cap is not loaded whole to be refused late
        if (!file.isFile() || file.length() > ServerListRule.MAX_FILE + 1L) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAtMost(in, ServerListRule.MAX_FILE + 1);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAsset(Context context) {
        try (InputStream in = context.getAssets().open(ASSET)) {
            return readAtMost(in, ServerListRule.MAX_FILE + 1);
        } catch (IOException e) {
            return null;
        }
    }

    /** tmp beside it and a rename over it: a reader never sees a partial file */
    private static boolean write(File file, byte[] data) {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            // The sync makes the bytes durable before the rename, so a crash cannot leave the name
            // pointing at an empty file.
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        // If the rename fails, the old kept file stays as it was and the tmp file is removed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    /**
     * The {@code id} block of the newest verifying copy among the kept list and the
     * built-in one, null when no copy serves. The kept file is read under {@link #LOCK}
     * against the background fetch's rename.
     */
    static byte[] clientInfoFor(Context context, String id) {
        List<PublicKey> keys = ServerListRule.keys(ServerListRule.PRODUCTION_KEYS);
        byte[] kept;
        byte[] builtIn;
        // Reading both copies under the lock means the read cannot overlap the fetch's tmp write
        // and rename.
        synchronized (LOCK) {
            kept = read(new File(context.getFilesDir(), CACHE));
            builtIn = readAsset(context);
        }

        byte[] best = null;
        ServerListRule.Parsed bestParsed = null;
        String from = null;
        String[] names = {"kept", "built-in"};
        byte[][] copies = {kept, builtIn};
        for (int i = 0; i < 2; i++) {
            if (copies[i] == null) {
                continue;
            }
            StringBuilder invalid = new StringBuilder();
            ServerListRule.Parsed parsed = ServerListRule.check(copies[i], keys, invalid);
            if (parsed == null) {
                Log.w(TAG, "server list: the " + names[i] + " list is not used: " + invalid);
                continue;
            }
            // A copy that verifies but has no block for this id is passed over, even when its
            // serial is higher.
            if (parsed.block(id) == null) {
                Log.w(TAG, "server list: the " + names[i] + " list (serial " + parsed.serial
                        + ") holds no " + id);
                continue;
            }
            // The comparison is strict, so on equal serials the kept copy, checked first, wins
            // over the built-in one.
            if (bestParsed == null || parsed.serial > bestParsed.serial) {
                best = copies[i];
                bestParsed = parsed;
                from = names[i];
            }
        }

        if (bestParsed == null) {
            // the game falls back to the archive's own clientinfo.xml
            Log.w(TAG, "server list: no list for " + id + "; the game reads its archives' clientinfo.xml");
            return null;
        }
        Log.i(TAG, "server list: " + id + " from the " + from + " list, serial " + bestParsed.serial);
        return ServerListRule.blockBytes(best, bestParsed, id);
    }
}
