package com.elritix.ragnarok;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Reads {@code key=value} lines from {@code assets/update.ini}. */
final class UpdateConfig {

    static final String ASSET = "update.ini";

    private UpdateConfig() {}

    /**
     * The URL of the {@code update.json} behind {@code assets/update.ini}, or {@code null}
     * if the asset is absent or names no URL. A {@code null} here means: this build does
     * not check for updates.
     *
     * <p>The key is {@code manifest} (e.g.
     * {@code manifest=https://updates.example/myapp/update.json}).
     */
    static String manifestUrl(Context context) {
        String url = value(context, "manifest");
        // An empty value such as "manifest=" turns updates off just as a missing key does.
        return url == null || url.isEmpty() ? null : url;
    }

    /**
     * How the update document must be signed before it can be acted on – the {@code
     * signature} key of {@code assets/update.ini}. Absent means the default,
     * {@link UpdateSignature#DEFAULT_POLICY DEFAULT_POLICY}; a value that is not a
     * policy name falls back to that default as well, with a warning.
     */
    static UpdateSignature.Policy signaturePolicy(Context context) {
        String name = value(context, "signature");
        if (name == null || name.isEmpty()) {
            return UpdateSignature.DEFAULT_POLICY;
        }
        UpdateSignature.Policy policy = UpdateSignature.parsePolicy(name);
        // An unknown name falls back to the default rather than to OFF, so a typo never turns
        // verification off.
        if (policy == null) {
            Log.w(UpdateChecker.TAG, "assets/" + ASSET + " has signature=" + name
                    + ", which is not off, optional or required; checking as "
                    + UpdateSignature.DEFAULT_POLICY.name()
                            .toLowerCase(Locale.ROOT));
            return UpdateSignature.DEFAULT_POLICY;
        }
        return policy;
    }

    /** The value behind {@code key}, or {@code null} if the key or the asset is
     *  missing. */
    private static String value(Context context, String key) {
        // The asset is reopened on every lookup, so each key read parses the file again from the
        // top.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(ASSET),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // a BOM at file start would defeat the equals() below
                line = line.replace("\uFEFF", "").trim();
                int eq = line.indexOf('=');
                // eq > 0 skips lines starting with '=' and lines without one; the first matching
                // key wins, so later duplicates are ignored.
                if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                    return line.substring(eq + 1).trim();
                }
            }
        } catch (IOException ignored) {
            // no asset, no update source
        }
        return null;
    }
}
