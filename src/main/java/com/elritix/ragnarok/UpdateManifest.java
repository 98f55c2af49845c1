package com.elritix.ragnarok;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of an {@code update.json} file: the one file that announces that a
 * new release exists.
 * <p>
 * This class only parses and validates, and does so without touching the
 * network: it takes the text it is given.
 */
final class UpdateManifest {

    /** The only schema this application knows how to read. */
    static final int SCHEMA = 1;

    /** Upper bound of an announced APK, in bytes. */
    static final long MAX_APK_SIZE = 512L * 1024 * 1024;

    /** Package the application must have for its update to be accepted. */
    @NonNull final String packageName;

    /** Version code of the announced release. */
    final long versionCode;

    /** Version name of the announced release: displayed, never compared. */
    @NonNull final String versionName;

    /**
     * Installed versions below this one must update. {@code 0} when the
     * manifest announces none.
     */
    final long minimumVersionCode;

    /** Whether the announced release must be installed. */
    final boolean mandatory;

    /** Absolute URL of the {@code .apk} asset. */
    @NonNull final String apkUrl;

    /** Size of the {@code .apk} asset, in bytes. */
    final long apkSize;

    /** Lowercase hexadecimal SHA-256 of the {@code .apk} asset. */
    @NonNull final String apkSha256;

    /** User-facing release notes. Possibly empty. */
    @NonNull final String releaseNotes;

    /** The text of update.json as it was given. */
    @NonNull final String json;

    /** URL update.json was fetched from, if known. */
    @Nullable final String manifestUrl;

    UpdateManifest(
            @NonNull final String packageName,
            final long versionCode,
            @NonNull final String versionName,
            final long minimumVersionCode,
            final boolean mandatory,
            @NonNull final String apkUrl,
            final long apkSize,
            @NonNull final String apkSha256,
            @NonNull final String releaseNotes,
            @NonNull final String json,
            @Nullable final String manifestUrl) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minimumVersionCode = minimumVersionCode;
        this.mandatory = mandatory;
        this.apkUrl = apkUrl;
        this.apkSize = apkSize;
        this.apkSha256 = apkSha256;
        this.releaseNotes = releaseNotes;
        this.json = json;
        this.manifestUrl = manifestUrl;
    }

    /**
     * Parses an {@code update.json} manifest.
     * <p>
     * Parsing fails as soon as a field is malformed.
     *
     * @param json      text read from update.json.
     * @param sourceUrl URL update.json was fetched from; a relative apk.url is
     *                  resolved against it. May be null.
     * @param locale    language of the person reading the notes: it picks which
     *                  translation of the text is shown. The default locale when null.
     * @throws UpdateException if the manifest is not an update.json this
     *                         application can act on.
     */
    @NonNull
    static UpdateManifest parse(
            @NonNull final String json,
            @Nullable final String sourceUrl,
            @Nullable final Locale locale) throws UpdateException {

        // Whitespace-only text is refused with a clearer message than the JSON parser would give.
        if (json == null || json.trim().isEmpty()) {
            throw new UpdateException("update.json is empty");
        }
        // A leading byte order mark is skipped.
        final String text = json.startsWith("\uFEFF") ? json.substring(1) : json;

        final JSONObject root;
        try {
            root = new JSONObject(text);
        } catch (final JSONException e) {
            throw new UpdateException("update.json is not a JSON object: " + e.getMessage(), e);
        }

        final long schema = requireLong(root, "schema", "schema");
        if (schema != SCHEMA) {
            throw new UpdateException("update.json has schema "
                    + schema + ", this app reads schema " + SCHEMA);
        }

        final String packageName = requireString(root, "packageName", "packageName");
        final long versionCode = requireLong(root, "versionCode", "versionCode");
        if (versionCode <= 0) {
            throw new UpdateException("versionCode must be above 0, not " + versionCode);
        }
        final String versionName = requireString(root, "versionName", "versionName");

        // isNull is true for a missing key and for an explicit JSON null, so both mean "not
        // announced".
        final long minimumVersionCode = isAbsent(root, "minimumVersionCode")
                ? 0L
                : requireLong(root, "minimumVersionCode", "minimumVersionCode");
        if (minimumVersionCode < 0) {
            throw new UpdateException("minimumVersionCode must be 0 or more, not " + minimumVersionCode);
        }

        // Absent or null reads as false; a present non-boolean value is an error, not false.
        final boolean mandatory = !isAbsent(root, "mandatory")
                && requireBoolean(root, "mandatory", "mandatory");

        final JSONObject apk = requireObject(root, "apk", "apk");
        final String apkUrl = resolveApkUrl(requireString(apk, "url", "apk.url"), sourceUrl);
        final long apkSize = requireLong(apk, "size", "apk.size");
        // Example: 536870912 bytes (512 MB) is the largest accepted size; 0 and negatives are
        // refused.
        if (apkSize < 1 || apkSize > MAX_APK_SIZE) {
            throw new UpdateException("apk.size must be between 1 byte and "
                    + (MAX_APK_SIZE / (1024 * 1024)) + " MB, not " + apkSize);
        }
        // Lowercased before validation, so uppercase hex in the manifest is accepted and stored
        // lowercase.
        final String apkSha256 = requireString(apk, "sha256", "apk.sha256").toLowerCase(Locale.ROOT);
        if (!isSha256(apkSha256)) {
            throw new UpdateException("apk.sha256 must be 64 hex characters, not " + describe(apkSha256));
        }

        return new UpdateManifest(
                packageName,
                versionCode,
                versionName,
                minimumVersionCode,
                mandatory,
                apkUrl,
                apkSize,
                apkSha256,
                releaseNotes(root,
                        locale != null ? locale : Locale.getDefault()),
                json,
                sourceUrl);
    }

    /**
     * Whether this update must be installed by a client at the given version.
     *
     * @param installedVersionCode version code of the application as installed.
     */
    boolean isMandatoryFor(final long installedVersionCode) {
        // Never mandatory when the installed version is already at or above the announced one,
        // whatever the flags say.
        return installedVersionCode < versionCode
                && (mandatory || installedVersionCode < minimumVersionCode);
    }

    @Override
    public String toString() {
        return versionName + " (" + versionCode + ")";
    }

    /**
     * Makes apk.url absolute against the manifest URL. Only https is accepted,
     * or http when update.json itself was fetched over http.
     */
    @NonNull
    private static String resolveApkUrl(
            @NonNull final String url,
            @Nullable final String manifestUrl) throws UpdateException {
        URI base;
        if (manifestUrl != null) {
            try {
                // A malformed manifest URL is treated as unknown; it only matters if apk.url is
                // relative.
                base = new URI(manifestUrl);
            } catch (final URISyntaxException e) {
                base = null;
            }
        } else {
            base = null;
        }

        URI resolved;
        try {
            resolved = new URI(url);
            if (!resolved.isAbsolute()) {
                if (base == null || !base.isAbsolute()) {
                    throw new UpdateException("apk.url " + describe(url)
                            + " is relative, and the update.json URL "
                            + (manifestUrl == null ? "is unknown" : describe(manifestUrl) + " is not absolute"));
                }
                resolved = base.resolve(resolved);
            }
        } catch (final URISyntaxException e) {
            throw new UpdateException("apk.url " + describe(url) + " is not a valid URL: " + e.getReason(), e);
        }

        final String scheme = resolved.getScheme() == null
                ? ""
                : resolved.getScheme().toLowerCase(Locale.ROOT);
        // http is allowed only when the base itself was http, so a TLS-fetched manifest cannot
        // downgrade its APK to plain http.
        final boolean manifestOverHttp = base != null && "http".equalsIgnoreCase(base.getScheme());
        if (!scheme.equals("https") && !(scheme.equals("http") && manifestOverHttp)) {
            throw new UpdateException("apk.url must be an https URL, not " + describe(resolved.toString()));
        }
        if (resolved.getHost() == null || resolved.getHost().isEmpty()) {
            throw new UpdateException("apk.url " + describe(resolved.toString()) + " has no host");
        }
        return resolved.toString();
    }

    /**
     * Reads the release notes: either a plain string, or an object mapping
     * language tags to text, from which the reader's language is picked.
     */
    @NonNull
    private static String releaseNotes(
            @NonNull final JSONObject root,
            @NonNull final Locale locale) throws UpdateException {

        if (isAbsent(root, "releaseNotes")) {
            return "";
        }
        final Object raw = root.opt("releaseNotes");
        if (raw instanceof String) {
            return ((String) raw).trim();
        }
        if (!(raw instanceof JSONObject)) {
            throw new UpdateException("releaseNotes must be a string or a {\"language\": \"text\"} object, not "
                    + describe(raw));
        }
        final JSONObject byLanguage = (JSONObject) raw;
        final Iterator<String> tags = byLanguage.keys();
        // Every translation is type-checked up front, so a bad entry fails the parse even when
        // another language would be picked.
        while (tags.hasNext()) {
            final String tag = tags.next();
            if (!(byLanguage.opt(tag) instanceof String)) {
                throw new UpdateException("releaseNotes." + tag + " must be a string, not "
                        + describe(byLanguage.opt(tag)));
            }
        }

        // Full tag first, then language, then English, then any non-empty entry.
        final String[] preferred = { locale.toLanguageTag(), locale.getLanguage(), "en" };
        for (final String tag : preferred) {
            final String found = notesFor(byLanguage, tag);
            if (found != null) {
                return found;
            }
        }
        // Fallback takes the first non-empty entry in the object's key order.
        final Iterator<String> remaining = byLanguage.keys();
        while (remaining.hasNext()) {
            final String notes = byLanguage.optString(remaining.next()).trim();
            if (!notes.isEmpty()) {
                return notes;
            }
        }
        return "";
    }

    /**
     * The notes written for a {@link Locale} tag, matched case-insensitively,
     * with '_' and '-' treated alike.
     */
    @Nullable
    private static String notesFor(@NonNull final JSONObject byLanguage, @Nullable final String tag) {
        // A locale with no language gives an empty tag, which must not match anything.
        if (tag == null || tag.isEmpty()) {
            return null;
        }
        final String wanted = tag.replace('_', '-');
        for (final Iterator<String> keys = byLanguage.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            // Lets keys such as "pt_BR" match the locale tag "pt-BR".
            if (key.replace('_', '-').equalsIgnoreCase(wanted)) {
                final String notes = byLanguage.optString(key).trim();
                if (!notes.isEmpty()) {
                    return notes;
                }
            }
        }
        return null;
    }

    // ---- typed accessors: absent, of the wrong type, or helpful error message -

    private static boolean isAbsent(@NonNull final JSONObject object, @NonNull final String key) {
        return object.isNull(key);
    }

    @NonNull
    private static Object require(
            @NonNull final JSONObject object,
            @NonNull final String key,
            @NonNull final String label) throws UpdateException {
        if (isAbsent(object, key)) {
            throw new UpdateException("update.json has no " + label);
        }
        // Never null here, since isAbsent already ruled out a missing key and JSON null.
        return object.opt(key);
    }

    @NonNull
    private static String requireString(
            @NonNull final JSONObject object,
            @NonNull final String key,
            @NonNull final String label) throws UpdateException {
        final Object value = require(object, key, label);
        if (!(value instanceof String)) {
            throw new UpdateException(label + " must be a string, not " + describe(value));
        }
        // Values are trimmed, so whitespace-only strings count as empty.
        final String text = ((String) value).trim();
        if (text.isEmpty()) {
            throw new UpdateException(label + " is empty");
        }
        return text;
    }

    private static long requireLong(
            @NonNull final JSONObject object,
            @NonNull final String key,
            @NonNull final String label) throws UpdateException {
        final Object value = require(object, key, label);
        // The JSON parser yields Integer or Long for integral literals and Double for literals
        // such as 3.0 or 1e3.
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double) {
            final double number = (Double) value;
            // Accepts 3.0 or 1e3 as whole numbers; 2.5, NaN, infinities and magnitudes above 2^53
            // are refused because they are not exact integers.
            if (number == Math.rint(number)
                    && Math.abs(number) <= 9_007_199_254_740_992.0 /* 2^53: integral in a double */) {
                return (long) number;
            }
        }
        throw new UpdateException(label + " must be a whole number, not " + describe(value));
    }

    private static boolean requireBoolean(
            @NonNull final JSONObject object,
            @NonNull final String key,
            @NonNull final String label) throws UpdateException {
        final Object value = require(object, key, label);
        if (!(value instanceof Boolean)) {
            throw new UpdateException(label + " must be true or false, not " + describe(value));
        }
        return (Boolean) value;
    }

    @NonNull
    private static JSONObject requireObject(
            @NonNull final JSONObject object,
            @NonNull final String key,
            @NonNull final String label) throws UpdateException {
        final Object value = require(object, key, label);
        if (!(value instanceof JSONObject)) {
            throw new UpdateException(label + " must be a JSON object, not " + describe(value));
        }
        return (JSONObject) value;
    }

    private static boolean isSha256(@NonNull final String value) {
        if (value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Only lowercase digits pass, which is why the caller lowercases first.
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /** A value making its way into an error message, safe and short. */
    @NonNull
    private static String describe(@Nullable final Object value) {
        // Line breaks are escaped so an error message stays on one line.
        final String text = value instanceof String
                ? "\"" + ((String) value).replace("\r", "\\r").replace("\n", "\\n") + "\""
                : String.valueOf(value);
        // Example: a 100-character text becomes its first 77 characters plus "...", 80 in all.
        return text.length() > 80 ? text.substring(0, 77) + "..." : text;
    }
}
