/*
 * Sends a bodyless HTTPS POST carrying a bearer token to one of two fixed session paths and copies
 * a bounded reply into the caller's buffer. redeem checks its arguments, hands post to a single
 * daemon worker and waits at most six seconds for it. post checks the URL and performs the
 * request, and readReply accepts a body only if the stream ends within 8192 bytes. Every failure
 * is reported as status zero, and a body that is incomplete or has already been copied to the
 * caller is zeroed.
 */
package com.elritix.ragnarok;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

/** Owns every platform socket used by native game-voice token redemption. */
final class GameVoiceConnection {
    /**
     * Upper bound on the reply; the caller's buffer must be exactly this long, and a larger
     * declared or actual body is refused.
     */
    private static final int MAX_REPLY_BYTES = 8192;
    /**
     * Applied separately to connecting and to each read, so two slow phases together still fit
     * inside DEADLINE_MS.
     */
    private static final int IO_TIMEOUT_MS = 3_000;
    private static final int DEADLINE_MS = 6_000;
    private static final String PATH = "/chat/v3/game-voice/session";
    private static final String LEGACY_PATH = "/chat/v2/game-voice/session";

    /**
     * With zero core threads, one maximum thread and a SynchronousQueue nothing can wait in a
     * queue, so execute throws RejectedExecutionException while the worker is busy; an idle worker
     * ends after 30 seconds.
     */
    private static final ThreadPoolExecutor NETWORK = new ThreadPoolExecutor(
            0, 1, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "SyphonGameVoice");
                    // A daemon worker blocked on a socket does not keep the JVM from exiting.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private GameVoiceConnection() {
    }

    /**
     * Executes one redeem attempt and returns the HTTP status, or zero for
     * invalid arguments or a platform transport failure. A call that finds the
     * single network worker busy fails instead of opening a parallel socket.
     */
    static int redeem(String endpoint, String sessionBearer, byte[] reply, int[] replyLength) {
        // Reject arguments that do not match the expected token and buffer sizes.
        if (endpoint == null || sessionBearer == null || sessionBearer.length() != 43
                || reply == null || reply.length != MAX_REPLY_BYTES
                || replyLength == null || replyLength.length != 1) {
            return 0;
        }
        // Cleared before the token check, so a rejected token leaves a length of zero; the null
        // and size checks above return without touching it.
        replyLength[0] = 0;
        // Each character must come from the base64url alphabet, with no padding.
        for (int i = 0; i < sessionBearer.length(); i++) {
            char character = sessionBearer.charAt(i);
            boolean base64Url = character >= 'A' && character <= 'Z'
                    || character >= 'a' && character <= 'z'
                    || character >= '0' && character <= '9'
                    || character == '-' || character == '_';
            if (!base64Url) return 0;
        }

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws IOException {
                return post(endpoint, sessionBearer);
            }
        });
        try {
            NETWORK.execute(task);
            Response response = task.get(DEADLINE_MS, TimeUnit.MILLISECONDS);
            // A null response means post refused the URL or the declared length, or readReply
            // found the body incomplete.
            if (response == null) return 0;
            if (response.body != null) {
                // response.length is at most 8192, the length of reply, so the copy fits; the
                // worker's array is then zeroed so only the caller's buffer keeps the bytes.
                System.arraycopy(response.body, 0, reply, 0, response.length);
                java.util.Arrays.fill(response.body, (byte) 0);
                replyLength[0] = response.length;
            }
            return response.status;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // cancel(true) interrupts the worker, which readReply checks between reads.
            task.cancel(true);
            return 0;
        } catch (TimeoutException exception) {
            task.cancel(true);
            return 0;
        } catch (ExecutionException | RejectedExecutionException exception) {
            // ExecutionException wraps whatever post threw, such as an IOException; rejection
            // means the single worker was busy.
            return 0;
        }
    }

    private static Response post(String endpoint, String sessionBearer) throws IOException {
        URL url = new URL(endpoint);
        // Only https with a non-empty host, the exact v3 or v2 path and no user info, query or
        // fragment is accepted; anything else returns null without opening a connection.
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()
                || !PATH.equals(url.getPath()) && !LEGACY_PATH.equals(url.getPath())
                || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) {
            return null;
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // A 3xx reply is returned to the caller as its status rather than followed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(IO_TIMEOUT_MS);
            connection.setReadTimeout(IO_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + sessionBearer);
            // Asking for an uncompressed body keeps Content-Length and the read limit counting the
            // same bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setDoOutput(true);
            // A zero-length fixed body; closing the output stream completes the request.
            connection.setFixedLengthStreamingMode(0);
            OutputStream output = connection.getOutputStream();
            if (output != null) output.close();

            int status = connection.getResponseCode();
            // Non-200 statuses carry no body, so the caller sees a length of zero.
            if (status != 200) return new Response(status, null, 0);
            // An unknown length reads as -1 and passes here, leaving the read limit in readReply
            // to bound it.
            if (connection.getContentLengthLong() > MAX_REPLY_BYTES) return null;
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static Response readReply(HttpsURLConnection connection) throws IOException {
        byte[] body = new byte[MAX_REPLY_BYTES];
        boolean whole = false;
        try (InputStream input = connection.getInputStream()) {
            int total = 0;
            // Stops at end of stream, at a full buffer, or once cancellation has interrupted the
            // thread.
            while (total < MAX_REPLY_BYTES && !Thread.currentThread().isInterrupted()) {
                int read = input.read(body, total, MAX_REPLY_BYTES - total);
                if (read < 0) {
                    whole = true;
                    break;
                }
                total += read;
            }
            // A buffer filled exactly is complete only if one more read reports end of stream: an
            // 8192-byte body is accepted, an 8193-byte one is not.
            whole = whole || total == MAX_REPLY_BYTES
                    && !Thread.currentThread().isInterrupted()
                    && input.read() == -1;
            return whole ? new Response(200, body, total) : null;
        } finally {
            // Runs when null is returned or a read throws, so rejected bytes do not stay in
            // memory.
            if (!whole) java.util.Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * status is the HTTP code, body is null except for a complete 200 reply, and length counts the
     * valid bytes in body.
     */
    private static final class Response {
        final int status;
        final byte[] body;
        final int length;
        Response(int status, byte[] body, int length) {
            this.status = status;
            this.body = body;
            this.length = length;
        }
    }
}
