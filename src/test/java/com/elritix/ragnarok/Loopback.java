package com.elritix.ragnarok;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.robolectric.RuntimeEnvironment;

/** Test helper: an http server on 127.0.0.1 that answers set paths and keeps what it received. */
final class Loopback implements AutoCloseable {
    /** A request as received: method, path and body. */
    static final class Request {
        final String method;
        final String path;
        final byte[] body;
        final Map<String, java.util.List<String>> headers;

        Request(String method, String path, byte[] body, Map<String, java.util.List<String>> headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Request> received = new LinkedBlockingQueue<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** While set, a file stops after the first half of what it sends until the latch opens. */
    volatile CountDownLatch hold;

    Loopback() throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** The password of the loopback key store and its key. */
    static final char[] PASSWORD = "loopback".toCharArray();

    /** The loopback key and its certificate, which the test run trusts. */
    static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/loopback/loopback.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** An https server on 127.0.0.1:443, for a name that the hosts file of the test run points here. */
    static Loopback https() throws Exception {
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new Loopback(server);
    }

    private Loopback(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            received.add(new Request(exchange.getRequestMethod(), path, body, exchange.getRequestHeaders()));
            if (files.containsKey(path)) {
                serve(exchange, files.get(path));
                return;
            }
            Object[] answer = answers.getOrDefault(path, new Object[] {404, new byte[0], new String[0]});
            byte[] out = (byte[]) answer[1];
            String[] headers = (String[]) answer[2];
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            exchange.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers a path with a status, a body and header names and values in pairs. */
    Loopback answer(String path, int status, String body, String... headers) {
        answers.put(path, new Object[] {status, body.getBytes(StandardCharsets.ISO_8859_1), headers});
        return this;
    }

    /** Serves a download: a Range request gets the rest from its first byte, with 206. */
    Loopback file(String path, byte[] content) {
        files.put(path, content);
        return this;
    }

    private void serve(HttpExchange exchange, byte[] file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
        if (from > 0) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, file.length - from);
        int half = (file.length - from) / 2;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, from, half);
            out.flush();
            CountDownLatch gate = hold;
            if (gate != null) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(file, from + half, file.length - from - half);
        }
    }

    /** The next request, waiting up to ten seconds. */
    Request next() throws InterruptedException {
        Request request = received.poll(10, TimeUnit.SECONDS);
        if (request == null) throw new AssertionError("no request reached the loopback server");
        return request;
    }

    /** Whether no request has come. */
    boolean quiet() {
        return received.isEmpty();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The first answer of probe that is not null, running the main looper between tries, for up
     * to ten seconds; null when none came. Answers from background threads reach a test this way.
     */
    static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T answer = probe.get();
            if (answer != null) return answer;
            Thread.sleep(10);
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static int overlays;
    private static ApkAssets[] shipped;

    /**
     * Lays an asset over the shipped one, as a build with that setting would ship it: a small APK
     * that holds only the asset, added to the app's AssetManager, whose later paths win.
     */
    static void asset(String name, String text) throws Exception {
        File apk = new File("target/overlay-" + (++overlays) + ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        if (shipped == null) shipped = assets.getApkAssets();
        Method add = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        add.setAccessible(true);
        add.invoke(assets, apk.getAbsolutePath());
    }

    /** Takes every overlay away again. */
    static void restoreAssets() {
        if (shipped != null) RuntimeEnvironment.getApplication().getAssets().setApkAssets(shipped, true);
        shipped = null;
    }
}
