/*
 * Checks UpdateManifest.parse against update JSON built by json(). The first test reads a valid
 * manifest and checks the package, version, resolved APK url, lowercased hash, notes chosen by
 * locale and the mandatory threshold. The second expects UpdateException for each bad field or
 * url.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import org.junit.Test;

public class UpdateManifestTest {
    /**
     * Sixty-four hex characters, the length of a SHA-256 digest in hex, in lowercase, so the
     * uppercased copy in the first test shows that parse lowercases the hash.
     */
    static final String SHA = "ab".repeat(32);

    /**
     * Builds a schema 1 manifest for versionCode 7. extra is spliced in raw before the apk object,
     * so it must be empty or end with a comma.
     */
    static String json(String extra, String apkUrl, String sha) {
        return "{\"schema\":1,\"packageName\":\"com.elritix.ragnarok\",\"versionCode\":7,"
                + "\"versionName\":\"1.7\"," + extra + "\"apk\":{\"url\":\"" + apkUrl
                + "\",\"size\":100,\"sha256\":\"" + sha + "\"}}";
    }

    @Test
    public void readsUpdateJsonWithRelativeApkAndNotesInTheReadersLanguage() throws Exception {
        // The relative app.apk resolves against the manifest url's directory, giving /dl/app.apk,
        // and with a pt_BR locale the pt_BR note wins over en.
        UpdateManifest manifest = UpdateManifest.parse(
                json("\"minimumVersionCode\":5,\"releaseNotes\":{\"en\":\"fixes\",\"pt_BR\":\"correções\"},",
                        "app.apk", SHA.toUpperCase(Locale.ROOT)),
                "http://127.0.0.1:8080/dl/update.json", new Locale("pt", "BR"));
        assertEquals("com.elritix.ragnarok", manifest.packageName);
        assertEquals(7, manifest.versionCode);
        assertEquals("http://127.0.0.1:8080/dl/app.apk", manifest.apkUrl);
        assertEquals(SHA, manifest.apkSha256);
        assertEquals("correções", manifest.releaseNotes);
        // Below the minimum the update is mandatory; at it, optional; at the release, none.
        assertTrue(manifest.isMandatoryFor(4));
        assertFalse(manifest.isMandatoryFor(5));
        assertFalse(manifest.isMandatoryFor(7));
    }

    @Test
    public void refusesBadFields() {
        String base = "https://example.org/update.json";
        // A four-character hash is refused.
        assertThrows(UpdateException.class, () -> UpdateManifest.parse(json("", "a.apk", "12ab"), base, Locale.ENGLISH));
        assertThrows(UpdateException.class,
                () -> UpdateManifest.parse(json("\"mandatory\":\"yes\",", "a.apk", SHA), base, Locale.ENGLISH));
        assertThrows(UpdateException.class,
                () -> UpdateManifest.parse(json("", "a.apk", SHA).replace("\"schema\":1", "\"schema\":2"), base, null));
        // An https manifest may not send its APK over http, and a relative url needs a base.
        assertThrows(UpdateException.class,
                () -> UpdateManifest.parse(json("", "http://example.org/a.apk", SHA), base, null));
        assertThrows(UpdateException.class, () -> UpdateManifest.parse(json("", "a.apk", SHA), null, null));
    }
}
