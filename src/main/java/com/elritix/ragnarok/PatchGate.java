package com.elritix.ragnarok;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Decides once whether the client starts with the data phase or goes straight to the game.
 *
 * <p>It runs the patch check, keeps the answer, and asks for the next screen once the answer is
 * there, the caller has proceeded and the activity is started.
 */
final class PatchGate {

    /** How long the patch check may take. */
    static final long TIMEOUT_MS = 4000;

    /** Extra time the watchdog waits beyond the check's own deadline. */
    static final long WATCHDOG_MARGIN_MS = 1500;

    private static final String TAG = "RagnarokLauncher";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The margin lets PatchCheck's own watchdog answer first. This one covers the case where that
     * answer never arrives. A null decision starts the game.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "patch check gave no answer within " + (TIMEOUT_MS + WATCHDOG_MARGIN_MS) + " ms");
            decide(null);
        }
    };

    private final Activity activity;
    private final Bundle gameExtras;
    private boolean started;

    /** The next screen has been asked for. */
    private boolean done;
    /** {@link #proceed} has been called. */
    private boolean proceeding;

    private boolean running;
    private boolean decided;
    private boolean cancelled;
    private PatchCheck.Result decision;
    private long since;

    /**
     * started should reflect whether the activity is already started when the gate is built.
     * onStart and onStop keep it current afterwards.
     */
    PatchGate(Activity activity, Bundle gameExtras, boolean started) {
        this.activity = activity;
        this.gameExtras = gameExtras;
        this.started = started;
    }

    /** Starts the check; does nothing if it is already running or the gate was cancelled. */
    void start() {
        if (running || cancelled) return;
        running = true;
        since = SystemClock.uptimeMillis();
        handler.postDelayed(watchdog, TIMEOUT_MS + WATCHDOG_MARGIN_MS);
        try {
            PatchCheck.check(activity.getApplicationContext(), TIMEOUT_MS, new PatchCheck.Callback() {
                @Override
                public void onResult(final PatchCheck.Result result) {
                    // Posting defers decide to a later main-thread message, so it runs after
                    // check() has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            decide(result);
                        }
                    });
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "patch check did not start", e);
            // A check that failed to start is decided at once as no result, which leads to the
            // game.
            decide(null);
        }
    }

    /** Moves on to the next screen as soon as the answer is there and the activity is started. */
    void proceed() {
        // This is set before start(), so a decision reached synchronously inside start() can
        // already move on.
        proceeding = true;
        // Starts the check if it has not started yet.
        start();
        // When the answer is not there yet, or the activity is stopped, decide() or onStart()
        // moves on later.
        if (decided && started) moveOn();
    }

    /** Whether the check has answered or timed out. */
    boolean isDecided() {
        return decided;
    }

    void onStart() {
        started = true;
        if (decided && proceeding) moveOn();
    }

    void onStop() {
        started = false;
    }

    /** The check's result no longer counts anywhere. */
    void cancel() {
        cancelled = true;
        handler.removeCallbacks(watchdog);
    }

    private void decide(PatchCheck.Result result) {
        long waited = SystemClock.uptimeMillis() - since;
        // Only the first answer counts. The watchdog and a late check result may both arrive.
        if (decided || cancelled) {
            Log.i(TAG, "ignoring a late " + describe(result) + " after " + waited + " ms");
            return;
        }
        decided = true;
        decision = result;
        handler.removeCallbacks(watchdog);
        Log.i(TAG, describe(result) + " after " + waited + " ms");
        StartTrace.mark("patch check answered after " + waited + " ms"
                + (result == null ? ": no answer" : ""));
        if (started && proceeding) moveOn();
        // Otherwise proceed() or onStart() moves on later.
    }

    private void moveOn() {
        // done makes moveOn run at most once, even though proceed, onStart and decide can each
        // call it. A finishing or destroyed activity starts nothing.
        if (done || cancelled || activity.isFinishing() || activity.isDestroyed()) return;
        done = true;
        // Only a result that says the phase is due starts it. No answer, or a timeout, starts the
        // game.
        if (decision != null && decision.dataPhaseDue) {
            Log.i(TAG, "starting the data phase");
            StartTrace.mark("next screen: the data phase");
            GameLauncher.startDataPhase(activity, gameExtras);
        } else {
            Log.i(TAG, "starting the game");
            StartTrace.mark("next screen: the game");
            GameLauncher.startGame(activity, gameExtras);
        }
        StartTrace.mark("next screen asked for");
    }

    private static String describe(PatchCheck.Result result) {
        if (result == null) return "no patch check result";
        return "patch check: " + (result.dataPhaseDue ? "data phase due" : "no data phase")
                + (result.pendingPatches > 0 ? ", " + result.pendingPatches + " patches" : "")
                + (result.reason != null ? " (" + result.reason + ")" : "");
    }
}
