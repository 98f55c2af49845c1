package com.elritix.ragnarok;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on its own thread until limitMs passes with no mark, beating the main thread and noting
 * when it stays held.
 */
final class StartWatch implements Runnable {

    // what the watch needs from the phone
    interface Host {
        // milliseconds since the process started
        long now();

        // runs the beat on the main thread
        void postBeat(Runnable beat);

        // asked only while main is held
        StackTraceElement[] mainStack();

        String mainState();
        String gameState();

        // records one line of the trace
        void keep(String line);

        // the watch is over
        void finished();
    }

    private static final int MAX_FRAMES = 6;

    // the frames text is cut to this length
    private static final int MAX_FRAMES_TEXT = 400;

    /**
     * A watch ends after 30 seconds without a new mark.
     */
    static final long LIMIT_MS = 30_000L;

    // the wait between two looks at main
    static final long BEAT_MS = 250L;

    // main counts as held once a beat has gone unanswered this long
    static final long HELD_MS = 1_000L;

    // the same frames are written again only after this long
    static final long SAME_FRAMES_MS = 2_000L;

    // at most this many held lines per watch
    static final int MAX_HELD_LINES = 40;

    private final Host host;

    // how long the watch runs after the last mark
    private final long limitMs;
    private long deadline;

    // beats posted and beats run: equal once main has answered the last beat
    private int asked;
    /**
     * Volatile because the main thread increments it and the watch thread reads it without a lock.
     */
    private volatile int answered;

    // marked lines not yet kept: keep is called only from the watch thread
    private final List<String> waiting = new ArrayList<>();

    private long askedAt;
    private long lastHeldLine;
    private boolean heldSaid;
    private String lastFrames;
    private int heldLines;

    StartWatch(Host host, long limitMs) {
        this.host = host;
        this.limitMs = limitMs;
        // The first deadline counts from creation, so a watch with no marks ends after limitMs.
        this.deadline = host.now() + limitMs;
    }

    // notes a breadcrumb and moves the deadline on; false once the watch is
    // over
    synchronized boolean mark(String name) {
        if (over) {
            return false;
        }
        long now = host.now();
        waiting.add(line(now, name));
        // Each mark pushes the end out to limitMs from now, so a steady stream of marks keeps the
        // watch running.
        deadline = now + limitMs;
        // Wakes the watch from its beat wait, so the line is kept promptly.
        notifyAll();
        return true;
    }

    synchronized boolean isOver() {
        return over;
    }

    private boolean over;

    @Override
    public void run() {
        var due = new ArrayList<String>();
        while (true) {
            boolean end;
            synchronized (this) {
                // take what was marked since the last turn
                due.addAll(waiting);
                waiting.clear();

                // over once the deadline has passed with no newer mark
                end = host.now() >= deadline;
                // Set under the same lock as mark, so a mark either lands before the end and is
                // kept, or is refused.
                over = end;
            }
            for (String line : due) {
                // Lines are kept outside the lock, so slow file writes never block a marking
                // thread.
                host.keep(line);
            }
            due.clear();
            if (end) {
                // The file is closed only after the last lines are kept.
                host.finished();
                return;
            }

            long now = host.now();
            lookAtMain(now);

            synchronized (this) {
                // never while something is already waiting: a mark wakes this
                if (waiting.isEmpty()) {
                    try {
                        wait(BEAT_MS);
                    } catch (InterruptedException woken) {
                        // looks again
                    }
                }
            }
        }
    }

    private void lookAtMain(long now) {
        // A new beat is posted only once the last one ran, so at most one beat waits on main.
        if (answered == asked) {
            // main answered: say once that it is free again
            if (heldSaid) {
                host.keep(line(now, "main free again after " + (now - askedAt)
                        + " ms"));
            }
            heldSaid = false;
            lastFrames = null;

            asked++;
            askedAt = now;
            host.postBeat(beat);
            return;
        }

        // Held lines start after a second without an answer and stop at the cap; the cap is never
        // reset within a watch.
        if (now - askedAt < HELD_MS || heldLines >= MAX_HELD_LINES) {
            return;
        }
        String frames = framesText(host.mainStack());
        if (frames == null) {
            // No frames or an idle looper: the beat is still queued, but main is not counted as
            // held.
            return;
        }
        // the same frames are written again only after a while
        if (frames.equals(lastFrames) && now - lastHeldLine < SAME_FRAMES_MS) {
            return;
        }
        lastFrames = frames;
        lastHeldLine = now;
        heldSaid = true;
        heldLines++;

        String main = host.mainState();
        String game = host.gameState();
        host.keep(line(now, "main held " + (now - askedAt) + " ms"
                + (main.isEmpty() ? "" : ", " + main)
                + (game.isEmpty() ? "" : "; game " + game) + ": " + frames));
    }

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            // runs on the main thread once it is free
            answered++;
        }
    };

    static String line(long ms, String name) {
        return ms + " start " + CrashReport.oneLine(name);
    }

    // the top frames, and the first of our own frames below them if none was
    // among them
    static String framesText(StackTraceElement[] frames) {
        // Returns null for no frames or an idle looper, otherwise at most 400 characters.
        if (frames == null || frames.length == 0) {
            return null;
        }
        // a looper waiting for messages is idle, not held
        if ("nativePollOnce".equals(frames[0].getMethodName())
                && frames[0].getClassName().endsWith(".MessageQueue")) {
            return null;
        }
        var text = new StringBuilder();
        int shown;
        boolean foundOurs = false;
        for (shown = 0; shown < frames.length && shown < MAX_FRAMES; shown++) {
            if (shown > 0) {
                text.append(" < ");
            }
            text.append(frameName(frames[shown]));
            if (isOurs(frames[shown])) {
                foundOurs = true;
            }
        }
        // Goes on past the first six frames only when none of them was ours, and appends just the
        // first own frame found.
        for (; !foundOurs && shown < frames.length; shown++) {
            if (isOurs(frames[shown])) {
                text.append(" .. ").append(frameName(frames[shown]));
                foundOurs = true;
            }
        }
        if (text.length() > MAX_FRAMES_TEXT) {
            // The cut may fall inside a frame name.
            text.setLength(MAX_FRAMES_TEXT);
        }
        return text.toString();
    }

    private static boolean isOurs(StackTraceElement frame) {
        return frame.getClassName().startsWith("com.elritix.");
    }

    private static String frameName(StackTraceElement frame) {
        String cls = frame.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1)
                + "." + frame.getMethodName();
    }
}
