/*
 * Stand-in, not the product: the native game library (libRagnarokClient.so) is not in this
 * repository. This Robolectric shadow takes the place of RagnarokActivity's native methods: it
 * records what the Java side sends, in the order sent, and answers as the game would. It also
 * plays the game's side of JNI: call() runs one of the activity's Java methods by name on a
 * game thread, as the library does, or a static method of another class of the app, named
 * "Class.method".
 */
package com.elritix.standin;

import android.app.NativeActivity;
import android.os.Handler;
import android.os.Looper;
import com.elritix.ragnarok.RagnarokActivity;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RagnarokActivity.class)
public class NativeGame extends NativeActivityStandIn {
    /** What the Java side sent, one line per call: the call's name and its values. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();
    /** The game's own state, which the Java side asks for. */
    public static volatile boolean sessionLive;
    public static volatile int streamFetches;
    public static volatile long streamedBytes;

    private static final ExecutorService gameThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "game thread");
        thread.setDaemon(true);
        return thread;
    });
    /** The game's text fields by id: the mode and the revision that the game last gave. */
    private static final Map<Integer, int[]> fields = new ConcurrentHashMap<>();
    private static volatile RagnarokActivity game;

    @Override
    protected void loaded(NativeActivity activity) {
        game = (RagnarokActivity) activity;
    }

    /**
     * The game calls the activity's Java method of that name, or the static "Class.method" of the
     * app's package, from its own thread, and waits.
     */
    public static Object call(String name, Object... args) {
        RagnarokActivity activity = game;
        try {
            return gameThread.submit(() -> invoke(activity, name, args)).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(name + " did not return", e);
        }
    }

    private static Object invoke(RagnarokActivity activity, String name, Object[] args) throws Exception {
        int dot = name.lastIndexOf('.');
        Class<?> type = dot < 0 ? RagnarokActivity.class : Class.forName(RagnarokActivity.class.getPackage().getName()
                + "." + name.substring(0, dot), true, RagnarokActivity.class.getClassLoader());
        name = name.substring(dot + 1);
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            if (name.equals("showTextInput") || name.equals("syncTextInput")) {
                fields.put((Integer) args[0], new int[] {(Integer) args[1], (Integer) args[2]});
            }
            method.setAccessible(true);
            try {
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Implementation
    protected static boolean nativeGameSessionLive() {
        return sessionLive;
    }

    @Implementation
    protected static void nativeStayNote(String line) {
        sent.add("stayNote " + line);
    }

    @Implementation
    protected static void nativeSetDisplayShape(int[] shape) {
        sent.add("displayShape " + Arrays.toString(shape));
    }

    @Implementation
    protected static void nativeVoiceRouteState(int request, int input, int output, boolean applied,
            boolean exclusive, int generation) {
        sent.add("voiceRouteState " + request + " " + input + " " + output + " " + applied + " " + exclusive
                + " " + generation);
    }

    @Implementation
    protected static void nativeSetSystemBarEdges(int width, int height, int left, int top, int right,
            int bottom, int swipePx) {
        sent.add("barEdges " + width + " " + height + " " + left + " " + top + " " + right + " " + bottom
                + " " + swipePx);
    }

    @Implementation
    protected static int nativeStreamFetches() {
        return streamFetches;
    }

    @Implementation
    protected static long nativeStreamedBytes() {
        return streamedBytes;
    }

    @Implementation
    protected static void nativeSetImeInsets(int imeBottom, int viewHeight, boolean imeVisible) {
        sent.add("imeInsets " + imeBottom + " " + viewHeight + " " + imeVisible);
    }

    @Implementation
    protected static void nativeBackPressed() {
        sent.add("back");
    }

    @Implementation
    protected static void nativeTrimMemory(int level) {
        sent.add("trimMemory " + level);
    }

    /**
     * The game takes the field's new text as its own, raises the field's revision and, on its next
     * frame, acknowledges the sequence number with the field's state.
     */
    @Implementation
    protected static void nativeImeState(int fieldId, int revision, int seq, String text,
            int selStart, int selEnd, int composeStart, int composeEnd, String edits) {
        sent.add("imeState " + fieldId + " " + revision + " " + seq + " " + text + " " + selStart + " " + selEnd
                + " " + composeStart + " " + composeEnd + " " + edits);
        int[] field = fields.get(fieldId);
        RagnarokActivity activity = game;
        if (field == null || activity == null) return;
        field[1] = revision + 1;
        int mode = field[0];
        int newRevision = field[1];
        new Handler(Looper.getMainLooper()).post(() -> activity.syncTextInput(fieldId, mode, newRevision, seq,
                text, selStart, selEnd, composeStart, composeEnd));
    }

    @Implementation
    protected static void nativeInputDump() {
        sent.add("inputDump");
    }

    @Implementation
    protected static void nativeSendAction() {
        sent.add("sendAction");
    }

    @Implementation
    protected static void nativeTextActionsClosed() {
        sent.add("textActionsClosed");
    }

    @Implementation
    protected static void nativeVoiceMicrophonePermission(boolean granted) {
        sent.add("microphone " + granted);
    }

    /** Forgets what an earlier game was sent and did; a test calls it before it starts the game. */
    public static void reset() {
        sent.clear();
        fields.clear();
        sessionLive = false;
        streamFetches = 0;
        streamedBytes = 0;
        game = null;
    }
}
