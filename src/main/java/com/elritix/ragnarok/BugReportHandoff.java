/*
 * Turns session and device facts into a URL for the bug-report panel. run builds a url-encoded
 * form holding the account and password, posts it to the handoff path on a daemon thread, and
 * waits on a latch for at most TIMEOUT_MS. A 200 JSON answer whose url passes answerUrl's checks
 * gives a logged-in outcome. A missing password, a non-https panel, a timeout, a refusal or a bad
 * answer each return fallback instead: the report path with the non-secret facts in the query,
 * plus a reason. Bytes collects the encoded fields and zeroes the arrays it drops, and JsonObject
 * reads the answer into a flat map.
 */
package com.elritix.ragnarok;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Puts an open session's account into the bug-report form through the
 * panel's app-handoff endpoint, falling back to the plain report form.
 */
final class BugReportHandoff {

    /**
     * The base URL that BugReport passes to run. answerUrl requires returned links to share its
     * host and port.
     */
    static final String PANEL = "https://bugs.panel.example";

    static final String HANDOFF_PATH = "/app/handoff";
    static final String REPORT_PATH = "/report";

    /* Largest handoff answer accepted, in bytes. */
    private static final int MAX_ANSWER = 16_384;

    /**
     * Upper-case hex digits for percent-encoding, indexed by each half-byte of a byte.
     */
    private static final char HEX[] = "0123456789ABCDEF".toCharArray();

    /* Bound on connecting, reading and the whole handoff wait. */
    static final int TIMEOUT_MS = 6_000;

    private BugReportHandoff() {}

    /**
     * @param password the saved secret, or null when there is none; wiped before returning
     */
    static Outcome run(String panel, Facts facts, byte[] password) {
        // The outer finally zeroes the caller's password on every return, including the early
        // fallbacks that never read it.
        try {
            if (password == null || password.length == 0) {
                return fallback(panel, facts, "no saved password");
            }
            // The password is posted only to an https panel; anything else falls back without any
            // request.
            if (!panel.startsWith("https://")) return fallback(panel, facts, "not https");
            final byte[] body = formBody(facts, password);
            // The password now lives only inside the encoded body, so the caller's array is zeroed
            // at once and the worker zeroes body when it finishes.
            Arrays.fill(password, (byte) 0);
            // The worker reports back through these references. answer holds a 200 body, failure
            // holds a reason and starts as timed out, and open holds the live connection so the
            // waiter can disconnect it.
            AtomicReference<String> answer = new AtomicReference<>();
            AtomicReference<String> failure = new AtomicReference<>("timed out");
            AtomicReference<HttpURLConnection> open = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);
            Thread worker = new Thread(new Runnable() { public void run() {
                try {
                    String result = post(panel + HANDOFF_PATH, facts, body, open);
                    if (result != null) answer.set(result);
                    else failure.set("refused");
                } catch (Exception ex) {
                    // A socket timeout is reported as timed out. Any other exception, such as an
                    // I/O error, is reported as no connection.
                    failure.set(ex instanceof SocketTimeoutException
                            ? "timed out" : "no connection");
                } finally {
                    /* However the post ends, the body is wiped and the waiter released. */
                    Arrays.fill(body, (byte) 0);
                    done.countDown();
                }
            }}, "SyphonBugHandoff");
            // A daemon thread does not hold up JVM exit if it outlives the wait.
            worker.setDaemon(true);
            worker.start();
            boolean answered;
            // await returns false when TIMEOUT_MS passes without a countDown. An interrupt is
            // restored on the thread and treated the same as a timeout.
            try { answered = done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS); }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                answered = false;
            }
            if (!answered) {
                /* Drop the connection the worker still holds. */
                HttpURLConnection hung = open.get();
                // open is still null if the worker has not yet opened its connection. In that case
                // the worker is left to its own connect and read timeouts.
                if (hung != null) hung.disconnect();
                return fallback(panel, facts, "timed out");
            }
            String json = answer.get();
            // A null answer after release means post returned null or threw, and failure carries
            // the reason.
            if (json == null) return fallback(panel, facts, failure.get());
            String link = answerUrl(json, panel);
            if (link == null) return fallback(panel, facts, "refused");
            // This is the only path where loggedIn is true, and it carries an empty reason.
            return new Outcome(link, true, "");
        } finally {
            if (password != null) Arrays.fill(password, (byte) 0);
        }
    }

    static Outcome fallback(String panel, Facts facts, String why) {
        return new Outcome(fallbackUrl(panel, facts), false, why);
    }

    /** The report form without a login; the password never goes into this URL. */
    static String fallbackUrl(String panel, Facts facts) {
        // Empty fields are left out, and the username is the account decoded by Facts.username.
        // For example, server s1 and username bob with every other field empty give the panel plus
        // /report?server=s1&username=bob.
        Bytes query = new Bytes();
        String[][] fields = commonFields(facts);
        field(query, "server", facts.server);
        field(query, "username", facts.username());
        for (String[] pair : fields) field(query, pair[0], pair[1]);
        String queryText = new String(query.data, 0, query.size, StandardCharsets.US_ASCII);
        // When every field is empty, the URL has no question mark.
        return panel + REPORT_PATH + (queryText.isEmpty() ? "" : "?" + queryText);
    }

    /** The url-encoded handoff form, with the account and the password. */
    static byte[] formBody(Facts facts, byte[] password) {
        // Fields go in the order server, username, password, then the common fields. The account
        // is added as raw bytes, so its encoding passes through unchanged.
        Bytes body = new Bytes();
        field(body, "server", facts.server);
        fieldBytes(body, "username", facts.account);
        fieldBytes(body, "password", password);
        for (String[] pair : commonFields(facts)) field(body, pair[0], pair[1]);
        // The result is an exact-length copy, and the growable buffer is zeroed right after.
        byte[] result = Arrays.copyOf(body.data, body.size);
        body.wipe();
        return result;
    }

    private static String[][] commonFields(Facts facts) {
        // A zero app code or SDK becomes an empty string, so that field is dropped rather than
        // sent as 0.
        return new String[][] {
                {"app_version", facts.appVersion},
                {"app_code", facts.appCode > 0L ? Long.toString(facts.appCode) : ""},
                {"android", facts.android},
                {"sdk", facts.sdk > 0 ? Integer.toString(facts.sdk) : ""},
                {"device", facts.device()},
                {"brand", facts.brand},
                {"model", facts.model},
                {"ram_gb", facts.ramGb},
                {"abi", facts.abi},
                {"connection", facts.connection},
        };
    }

    /** Posts the body; the answer text, or null unless it is a 200 of at most MAX_ANSWER bytes. */
    private static String post(String url, Facts facts, byte[] body, AtomicReference<HttpURLConnection> open)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The connection is published before any network work so that a timed-out run can
        // disconnect it.
        open.set(c);
        try {
            // Redirects are not followed, so a 3xx answer fails the 200 check below and post
            // returns null.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-ElriTix-App", Long.toString(facts.appCode));
            c.setRequestProperty("User-Agent", "ElriTix/" + facts.appVersion + " (Android " + facts.android + ")");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream()) {
                // One byte past the limit is read so that an over-long answer can be told apart.
                // Reading 16,385 bytes means too long, and post returns null.
                byte[] buf = new byte[MAX_ANSWER + 1];
                int n = 0;
                while (n < buf.length) {
                    int k = in.read(buf, n, buf.length - n);
                    // read returns -1 at end of stream; a zero count also ends the loop.
                    if (k <= 0) break;
                    n += k;
                }
                if (n > MAX_ANSWER) return null;
                return new String(buf, 0, n, StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnect runs on every exit, including the early return for a non-200 status.
            c.disconnect();
        }
    }

    /** The answer's URL only when it is the panel's own https report page. */
    static String answerUrl(String json, String panel) {
        Map<String, Object> object = JsonObject.parse(json);
        // Returns null unless ok is exactly true and url is a string.
        if (object == null || !Boolean.TRUE.equals(object.get("ok")) || !(object.get("url") instanceof String)) {
            return null;
        }
        String link = (String) object.get("url");
        try {
            URI actual = new URI(link);
            URI base = new URI(panel);
            // The expected path is the panel's own path plus REPORT_PATH, which is /report for a
            // panel with no path.
            String path = (base.getRawPath() == null ? "" : base.getRawPath()) + REPORT_PATH;
            // The scheme must be https with no user info or fragment. The host must match ignoring
            // case, and the port must equal the panel's; both ports are -1 when absent, so an
            // explicit :443 on only one side fails. The query is not checked.
            if (!"https".equals(actual.getScheme())
                    || actual.getRawUserInfo() != null
                    || actual.getHost() == null
                    || !actual.getHost().equalsIgnoreCase(base.getHost())
                    || actual.getPort() != base.getPort()
                    || !path.equals(actual.getRawPath())
                    || actual.getRawFragment() != null) return null;
            return link;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static void field(Bytes query, String key, String value) {
        // Null or empty values are skipped, so their key does not appear at all.
        if (value == null || value.isEmpty()) return;
        fieldBytes(query, key, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Appends key=value, percent-encoding every byte but the unreserved ones. */
    private static void fieldBytes(Bytes query, String key, byte[] value) {
        if (value == null || value.length == 0) return;
        // The ampersand is added only after an earlier field, so the first field has no leading
        // separator.
        if (query.size > 0) query.add((byte) '&');
        for (int i = 0; i < key.length(); i++) query.add((byte) key.charAt(i));
        query.add((byte) '=');
        for (byte b : value) {
            // Masking gives the unsigned byte value, so UTF-8 bytes above 127 become percent
            // pairs. For example, é is C3 A9 and becomes %C3%A9, and a space becomes %20 rather
            // than a plus.
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                query.add((byte) c);
            } else {
                query.add((byte) '%');
                query.add((byte) HEX[c >> 4]);
                query.add((byte) HEX[c & 0xf]);
            }
        }
    }

    static final class Facts {
        String server = "";
        /**
         * Raw account bytes: sent unchanged in the handoff form and decoded only for the fallback
         * URL.
         */
        byte[] account = new byte[0];
        String connection = "";
        String appVersion = "";
        long appCode;
        String android = "";
        int sdk;
        String brand = "";
        String model = "";
        String ramGb = "";
        String abi = "";

        /**
         * Avoids repeating the brand when the model already starts with it, ignoring case. Brand
         * Abc with model abc 5 gives abc 5, while model Z9 gives Abc Z9. An empty brand gives the
         * model, and an empty model gives the brand.
         */
        String device() {
            if (brand.isEmpty()) return model;
            if (model.isEmpty() || model.toLowerCase(Locale.ROOT).startsWith(brand.toLowerCase(Locale.ROOT))) {
                return model.isEmpty() ? brand : model;
            }
            return brand + " " + model;
        }

        String username() {
            Charset cp1252;
            // Decodes the account as windows-1252, falling back to ISO-8859-1 when that charset
            // cannot be loaded; either way each byte yields one character.
            try { cp1252 = Charset.forName("windows-1252"); }
            catch (Exception ignored) { cp1252 = StandardCharsets.ISO_8859_1; }
            return account != null ? new String(account, cp1252) : "";
        }
    }

    static final class Outcome {
        /**
         * Result of run: the URL to open, whether it is the handoff link, and the fallback reason,
         * which is empty when logged in.
         */
        final String url;
        final boolean loggedIn;
        final String why;

        Outcome(String url, boolean loggedIn, String why) {
            this.url = url;
            this.loggedIn = loggedIn;
            this.why = why;
        }
    }

    private static final class Bytes {
        /**
         * Starts at 256 bytes; size counts the used prefix.
         */
        byte[] data = new byte[256];
        int size;

        /** Grows by doubling and wipes the array it leaves behind. */
        void add(byte value) {
            // When the 257th byte arrives, the 256 bytes are copied into a 512-byte array and the
            // old array is zeroed, so no earlier copy of the form is left filled.
            if (size == data.length) {
                byte[] grown = Arrays.copyOf(data, data.length * 2);
                Arrays.fill(data, (byte) 0);
                data = grown;
            }
            data[size++] = value;
        }

        void wipe() {
            // Zeroes the whole array, not just the used prefix, then resets size.
            Arrays.fill(data, (byte) 0);
            size = 0;
        }
    }

    /**
     * A minimal JSON reader for the handoff answer: a malformed answer or one
     * with trailing text parses to null, and nested objects and arrays are
     * read past as null.
     */
    static final class JsonObject {
        private final String text;
        private int at;

        private JsonObject(String text) {
            this.text = text;
        }

        static Map<String, Object> parse(String text) {
            // Any RuntimeException from the reader, such as bad syntax or a bad number or escape,
            // becomes null.
            if (text == null) return null;
            try {
                JsonObject reader = new JsonObject(text);
                Map<String, Object> object = reader.object();
                reader.space();
                // Only whitespace may follow the object; anything else makes the whole answer
                // null.
                return reader.at == text.length() ? object : null;
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        private Map<String, Object> object() {
            space();
            expect('{');
            Map<String, Object> result = new HashMap<>();
            space();
            if (peek() == '}') {
                ++at;
                return result;
            }
            for (;;) {
                space();
                String key = string();
                space();
                expect(':');
                Object value = value();
                // A repeated key keeps its last value.
                result.put(key, value);
                space();
                char next = next();
                if (next == '}') return result;
                if (next != ',') throw new IllegalArgumentException();
            }
        }

        private Object value() {
            space();
            char c = peek();
            if (c == '"') return string();
            if (c == '{') {
                // A nested object is parsed for syntax but yields null, so a nested url fails the
                // String check in answerUrl.
                object();
                return null;
            }
            if (c == '[') {
                ++at;
                space();
                if (peek() == ']') { ++at; return null; }
                for (;;) {
                    value();
                    space();
                    char next = next();
                    if (next == ']') return null;
                    if (next != ',') throw new IllegalArgumentException();
                }
            }
            // Literals are matched by prefix, so truex advances past true and then fails at the
            // following separator check.
            if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
            if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) ++at;
            if (at == start) throw new IllegalArgumentException();
            return Double.valueOf(this.text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (;;) {
                char c = next();
                if (c == '"') return out.toString();
                // Raw control characters below space are rejected inside strings.
                if (c < ' ') throw new IllegalArgumentException();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                c = next();
                switch (c) {
                    case '"': case '\\': case '/': out.append(c); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (at + 4 > text.length()) throw new IllegalArgumentException();
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: throw new IllegalArgumentException();
                }
            }
        }

        private void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) ++at;
        }

        private char peek() {
            // Running off the end throws, which parse turns into null; this is how a truncated
            // answer fails.
            if (at >= text.length()) throw new IllegalArgumentException();
            return text.charAt(at);
        }

        private char next() {
            char c = peek();
            ++at;
            return c;
        }

        private void expect(char value) {
            if (next() != value) throw new IllegalArgumentException();
        }
    }
}
