/*
 * Holds the I/O-free rules for refused-start reports. url derives the endpoint from a crash
 * endpoint; refused counts a pending attempt on a mutable State and grants a post only outside the
 * spacing window and any 429 hold; answered then settles the attempts or sets a hold from
 * retryAfterMs. attempts and body turn the pending count and device fields into a bounded schema-1
 * JSON body, with clean and isUuid keeping each field within its limits.
 */
package com.elritix.ragnarok;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pure part of the refused report (schema 1): URL, throttle, backoff and
 * the JSON body. Posting it is {@link RefusedReporter}'s job.
 */
final class RefusedReport {

    /** Least time between two posts. */
    static final long SPACING_MS = 10 * 60 * 1000;
    /** Upper bound of the pending attempt count. */
    static final int MOST_ATTEMPTS = 1000;
    /** Upper bound of a report body in bytes. */
    static final int MOST_BODY_BYTES = 4 * 1024;
    /** Per-field length bounds. */
    static final int KIND_CHARS = 16;
    static final int VERSION_CHARS = 32;
    static final int PRODUCT_CHARS = 48;
    /** Product value sent when none is known. */
    static final String UNKNOWN = "unknown";
    /** Retry-After values are capped to one day. */
    static final long MOST_RETRY_AFTER_MS = 24 * 60 * 60 * 1000;

    private RefusedReport() {
    }

    /**
     * The refused endpoint beside a crash endpoint: its last path segment
     * "crash" replaced by "refused". Null for anything else.
     */
    static String url(final String crashEndpoint) {
        if (crashEndpoint == null) return null;
        int last = crashEndpoint.lastIndexOf('/');
        if (last < 0 || !crashEndpoint.substring(last + 1).equals("crash")) {
            return null;
        }
        return crashEndpoint.substring(0, last + 1) + "refused";
    }

    /** Throttle memory. */
    static final class State {
        /**
         * Zero means no post has been recorded yet.
         */
        long lastPostMs;
        /**
         * Zero means no 429 hold is in force.
         */
        long notBeforeMs;
        /**
         * Attempts counted since the server last settled them.
         */
        int pending;
    }

    /**
     * Counts one more pending attempt and tells whether a post may go out
     * now: not within SPACING_MS of the last post and not during a hold set
     * by a 429 answer.
     */
    static boolean refused(final State state, final long nowMs) {
        // A negative count in a restored state is treated as zero.
        if (state.pending < 0) state.pending = 0;
        // Capped at MOST_ATTEMPTS; further calls still reach the timing checks.
        if (state.pending < MOST_ATTEMPTS) ++state.pending;
        // A last post lying more than SPACING_MS in the future (a clock set
        // back) no longer blocks.
        boolean gap = state.lastPostMs > 0
                && (nowMs - state.lastPostMs) < SPACING_MS
                && (state.lastPostMs - nowMs) <= SPACING_MS;
        // A hold more than a day away, beyond any capped Retry-After, is ignored.
        boolean held = state.notBeforeMs > 0
                && nowMs < state.notBeforeMs
                && (state.notBeforeMs - nowMs) <= MOST_RETRY_AFTER_MS;
        if (gap || held) return false;
        // A granted post stamps the time and clears any hold; pending stays as it is until
        // answered subtracts the attempts that were sent.
        state.lastPostMs = nowMs;
        state.notBeforeMs = 0;
        return true;
    }

    /**
     * Records a server answer. 200, 201, 400 and 413 settle the posted
     * attempts, since resending the same body would not change them; a 429
     * with Retry-After holds the next post. Other codes leave the attempts
     * pending.
     */
    static boolean answered(final State state, final int answeredAttempts,
                            final int code, final long retryAfterMs,
                            final long nowMs) {
        if (code == 200 || code == 201 || code == 400 || code == 413) {
            // Example: 5 pending with 3 answered leaves 2; the count never drops below zero.
            state.pending = Math.max(0, state.pending - answeredAttempts);
            return true;
        }
        // A 429 without a usable Retry-After sets no hold, so only the spacing applies.
        if (code == 429 && retryAfterMs > 0) {
            state.notBeforeMs = nowMs + Math.min(retryAfterMs,
                    MOST_RETRY_AFTER_MS);
        }
        return false;
    }

    /**
     * A Retry-After header in delta seconds, as milliseconds. Anything
     * non-numeric, such as an HTTP date, gives 0.
     */
    static long retryAfterMs(final String header) {
        if (header == null) return 0;
        String value = header.trim();
        if (value.isEmpty()) return 0;
        long seconds = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return 0;
            // Accumulation stops at 86400 seconds, so a long digit string cannot overflow; the
            // remaining characters are still checked for digits. "120" gives 120000 ms, and a
            // twenty-digit value gives one day.
            if (seconds < MOST_RETRY_AFTER_MS / 1000) {
                seconds = seconds * 10 + (c - '0');
            }
        }
        return Math.min(seconds * 1000, MOST_RETRY_AFTER_MS);
    }

    /** Trims spaces and tabs, cuts to max characters and replaces control
     *  and non-ASCII characters with '?'. */
    static String clean(final String value, final int max) {
        if (value == null) return "";
        int begin = 0;
        int end = value.length();
        while (begin < end && (value.charAt(begin) == ' '
                || value.charAt(begin) == '\t')) begin++;
        while (end > begin && (value.charAt(end - 1) == ' '
                || value.charAt(end - 1) == '\t')) end--;
        // Capacity is the smaller of the trimmed length and the limit.
        StringBuilder out = new StringBuilder(Math.min(end - begin, max));
        for (int i = begin; i < end && out.length() < max; i++) {
            char c = value.charAt(i);
            // Example: "  Pixel\t" becomes "Pixel", and each character such as 'é' becomes one
            // '?'.
            out.append(c < 0x20 || c >= 0x7f ? '?' : c);
        }
        return out.toString();
    }

    /** The cleaned product name; blank values become UNKNOWN. */
    static String product(final String value) {
        String clean = clean(value, PRODUCT_CHARS);
        // A null or all-space value becomes UNKNOWN rather than an empty field.
        return clean.isEmpty() ? UNKNOWN : clean;
    }

    /** Whether the value has the 8-4-4-4-12 hex form of a UUID. */
    static boolean isUuid(final String value) {
        if (value == null || value.length() != 36) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Dashes are required at positions 8, 13, 18 and 23; every other position must be a
            // hex digit of either case.
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') return false;
            } else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                    || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /** The attempt count clamped to 1..MOST_ATTEMPTS. */
    static int attempts(final int pending) {
        // Zero or negative pending still reports 1, since a report is itself one attempt.
        return Math.max(1, Math.min(MOST_ATTEMPTS, pending));
    }

    /** The schema-1 JSON body. */
    static String body(final String reportId, final String installId,
                       final String version, final String kind,
                       final String product, final int attempts,
                       final long clientTimeMs) {
        // LinkedHashMap keeps the keys in insertion order, so the body's field order is fixed.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("schema", 1L);
        out.put("reportId", clean(reportId, 36));
        // An install id that is not UUID-shaped is sent as an empty string instead of its raw
        // value.
        out.put("installId", !isUuid(installId) ? "" : installId);
        out.put("app", "ElriTix");
        out.put("platform", "android");
        out.put("version", clean(version, VERSION_CHARS));
        out.put("kind", clean(kind, KIND_CHARS));
        out.put("product", product(product));
        out.put("attempts", (long) attempts(attempts));
        out.put("clientTime", CrashReport.isoTime(clientTimeMs));
        return CrashReport.toJson(out);
    }
}
