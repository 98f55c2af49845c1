/*
 * Keeps the app running as a foreground service, with a partial wake lock, while the player is
 * away from the game activity. playerLeaves asks StayConnectedRule whether to begin, and start
 * sends a numbered start intent and registers a lifecycle watcher that calls stop when the game
 * activity resumes. onStartCommand goes foreground, takes the wake lock, and schedules two checks
 * on the main looper: a fixed time limit and a repeating check that the session is still live. A
 * stay ends through the limit, a session that has ended, stop, or the system destroying the
 * service. The static counters stays and endNoted make sure each stay's end is noted at most once.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public final class StayConnectedService extends Service {

    private static final String EXTRA_WHY = "why";
    private static final String EXTRA_STAY = "stay";
    private static final String TAG = "RagnarokClient";
    private static final String channel = "stay_connected";
    /**
     * The notification id passed to startForeground, so the stay's notification is shown under
     * this id.
     */
    private static final int id = 21337;

    /**
     * Both scheduled checks run on the main looper, and onDestroy removes them both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock cpu;

    // the game whose connection is kept while the player is away
    interface Game {
        void note(String line);
        boolean sessionLive();
    }

    /**
     * Replaced by each playerLeaves call with non-null arguments; note and sessionCheck read this
     * value.
     */
    private static Game game;
    /**
     * The elapsedRealtime of the last start request that was accepted; ranSeconds measures from
     * it.
     */
    private static long startedMs;

    // stays are numbered; each end is noted once, and only for a stay later
    // than the last one noted
    private static int stays;
    /**
     * Example: if stay 3 has been noted, noteEnded(3, ...) or noteEnded(2, ...) does nothing, and
     * only stay 4 or a later one is noted.
     */
    private static int endNoted;

    // the stay this service was started for
    private int serving;

    /**
     * The game is recorded even when no stay begins. A non-null watcher counts as a stay already
     * running, so a second leave while one runs does nothing.
     */
    static void playerLeaves(Activity game, Game whatItServes) {
        if (game != null && whatItServes != null) {
            StayConnectedService.game = whatItServes;

            boolean playing = whatItServes.sessionLive();
            if (!StayConnectedRule.startsWhenLeaving(
                    playing, game.isFinishing(), watcher != null)) {
                // A finishing activity or a running stay returns without a log; only a missing
                // session is logged.
                if (!playing) {
                    Log.i(TAG, "stay connected: no game session to keep");
                }
                return;
            }
            start(game, "left the game");
        }
    }

    private static void note(String line) {
        Game noting = game;
        if (noting != null) {
            noting.note(line);
        }
    }

    /**
     * Integer division truncates: with startedMs 1000 and now 126999, this gives 125 seconds.
     */
    private static long ranSeconds() {
        return (SystemClock.elapsedRealtime() - startedMs) / 1000;
    }

    /**
     * A stay number of 0 means the start intent carried none, so nothing is noted. After the limit
     * notes stay 3, the onDestroy that follows stopSelf also calls this with 3 and is skipped.
     */
    private static void noteEnded(int ended, String why) {
        if (ended != 0 && ended > endNoted) {
            endNoted = ended;
            note("stay connected: ended (" + why + ") after "
                    + ranSeconds() + " s");
        }
    }

    /**
     * Runs once, LIMIT_MS after the latest onStartCommand, which gives 10 in the minute count.
     */
    private final Runnable limit = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "stay connected: ended after "
                    + (StayConnectedRule.LIMIT_MS / 60_000)
                    + " minutes away (the game no longer serves its connection by then)");
            noteEnded(serving, (StayConnectedRule.LIMIT_MS / 60_000) + " min away");
            stopSelf();
        }
    };

    /**
     * Reschedules itself every SESSION_CHECK_MS while the session is live. With no game recorded,
     * it keeps polling.
     */
    private final Runnable sessionCheck = new Runnable() {
        @Override
        public void run() {
            // This local variable hides the field, so the field is reached as
            // StayConnectedService.this.serving below.
            Game serving = game;
            if (serving != null && !serving.sessionLive()) {
                Log.i(TAG, "stay connected: ended (the game's session is over)");
                noteEnded(
                        StayConnectedService.this.serving,
                        "the session is over");
                stopSelf();
                return;
            }
            handler.postDelayed(this, StayConnectedRule.SESSION_CHECK_MS);
        }
    };

    /**
     * The watcher is registered before the intent is sent, so a resume of the game activity can
     * end the stay. The new stay number is committed to stays only after startService returns, so
     * a refused start does not use up a number.
     */
    static void start(Activity activity, String why) {
        if (activity == null) {
            return;
        }
        watchForGame(activity.getApplication());
        int whichStay = stays + 1;
        try {
            Intent keeping = new Intent(activity, StayConnectedService.class);
            keeping.putExtra(EXTRA_WHY, why);
            keeping.putExtra(EXTRA_STAY, whichStay);
            activity.startService(keeping);
            startedMs = SystemClock.elapsedRealtime();
            stays = whichStay;
        } catch (RuntimeException refused) {
            Log.w(TAG, "stay connected: not started ("
                    + refused.getClass().getSimpleName() + ")");
            note("stay connected: not started (" + refused.getClass().getSimpleName() + ")");
            // nothing was started, so nothing is watched for either
            unwatch();
        }
    }

    /**
     * unwatch runs even with a null context, so the watcher is always dropped.
     */
    static void stop(Context from, String why) {
        unwatch();
        if (from == null) {
            return;
        }
        stopping = true;
        try {
            // true only if the service was running
            if (from.stopService(new Intent(from, StayConnectedService.class))) {
                Log.i(TAG, "stay connected: ended (" + why + ") after "
                        + ranSeconds() + " s");
                // Uses stays, the newest number, because this static method cannot see the
                // instance's serving field. The stay is noted as ended only if the stopService
                // call reported a running service.
                noteEnded(stays, why);
            }
        } catch (RuntimeException ignored) {
            Log.w(TAG, "stay connected: not stopped ("
                    + ignored.getClass().getSimpleName() + ")");
        } finally {
            stopping = false;
        }
    }

    private static Application watched;
    /**
     * Non-null from start until a stop, a failed start or onDestroy; playerLeaves reads it as "a
     * stay is running".
     */
    private static Application.ActivityLifecycleCallbacks watcher;

    // the game coming back ends the stay
    private static void watchForGame(Application app) {
        // At most one watcher is registered at a time.
        if (app == null || watcher != null) {
            return;
        }
        watcher = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only the activity whose class name equals GAME_ACTIVITY ends the stay; other
                // activities resuming leave it running.
                if (StayConnectedRule.endsStay(activity.getClass().getName())) {
                    stop(activity, "the game is back");
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        };
        watched = app;
        app.registerActivityLifecycleCallbacks(watcher);
    }

    /**
     * Can be called when nothing is registered; afterwards both fields are null either way.
     */
    private static void unwatch() {
        if (watched != null && watcher != null) {
            watched.unregisterActivityLifecycleCallbacks(watcher);
        }
        watched = null;
        watcher = null;
    }

    // set while stop() stops the service, so onDestroy does not take it for
    // a stop by the system
    private static boolean stopping;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Falls back to "?" when there is no intent or it has no reason extra.
        String why = intent != null && intent.getStringExtra(EXTRA_WHY) != null
                ? intent.getStringExtra(EXTRA_WHY)
                : "?";
        // 0 when the intent is missing, and noteEnded ignores 0.
        serving = intent != null ? intent.getIntExtra(EXTRA_STAY, 0) : 0;
        try {
            // The type is 0 below API level 34.
            startForeground(id, notification(), StayConnectedRule.foregroundType(Build.VERSION.SDK_INT));
        } catch (RuntimeException refused) {
            Log.w(TAG, "stay connected: no foreground ("
                    + refused.getClass().getSimpleName() + ")");
            // Raising endNoted below stops the onDestroy that follows stopSelf from noting a
            // second end for this stay.
            note("stay connected: no foreground (" + refused.getClass().getSimpleName() + ")");
            // the refusal is noted already: no end is noted for this stay
            if (serving > endNoted) {
                endNoted = serving;
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        holdCpu();
        // Removing before posting makes a repeated start command restart the clock instead of
        // adding a second timer.
        handler.removeCallbacks(limit);
        handler.postDelayed(limit, StayConnectedRule.LIMIT_MS);
        handler.removeCallbacks(sessionCheck);
        handler.postDelayed(
                sessionCheck, StayConnectedRule.SESSION_CHECK_MS);
        Log.i(TAG, "stay connected: the game keeps its connection while away (" + why
                + "), up to " + (StayConnectedRule.LIMIT_MS / 60_000) + " minutes");
        note("stay connected: on (" + why + ")");
        // START_NOT_STICKY: the system does not recreate the service on its own after killing the
        // process.
        return START_NOT_STICKY;
    }

    // keeps the CPU awake for the length of the stay
    private void holdCpu() {
        // The lock is created once per service instance and then reused.
        try {
            if (cpu == null) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power == null) {
                    return;
                }
                cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "elritix:stayconnected");
                // acquiring again renews the same lock
                cpu.setReferenceCounted(false);
            }
            // With a timeout of WAKE_LOCK_MS, which is 605000 ms, the lock lapses on its own even
            // if it is never released. Because it is not reference counted, one release frees it
            // however often it was acquired.
            cpu.acquire(StayConnectedRule.WAKE_LOCK_MS);
        } catch (RuntimeException refused) {
            Log.w(TAG, "stay connected: no wake lock ("
                    + refused.getClass().getSimpleName() + ")");
        }
    }

    private void releaseCpu() {
        try {
            // The isHeld check covers a lock whose timeout has already released it.
            if (cpu != null && cpu.isHeld()) {
                cpu.release();
            }
        } catch (RuntimeException ignored) {
            Log.w(TAG, "stay connected: wake lock not released ("
                    + ignored.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Builds the ongoing, low-importance notification that startForeground needs.
     */
    private Notification notification() {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // the channel is created when it is missing
        if (manager != null && manager.getNotificationChannel(channel) == null) {
            NotificationChannel made = new NotificationChannel(
                    channel,
                    "Game connection",
                    NotificationManager.IMPORTANCE_LOW);
            made.setDescription(
                    "Shown while ElriTix keeps your game connected and you are away from it.");
            made.setShowBadge(false);
            manager.createNotificationChannel(made);
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getIdentifier returns 0 when no such resource exists, which triggers the fallback below.
        int icon = getResources().getIdentifier(
                "ic_launcher_monochrome", "mipmap", getPackageName());
        if (icon == 0) {
            // no monochrome launcher icon: a system one instead
            icon = android.R.drawable.stat_notify_sync;
        }

        Notification.Builder note =
                new Notification.Builder(this, channel)
                        .setSmallIcon(icon)
                        .setContentTitle("ElriTix keeps your game connected")
                        .setContentText("Come back to the game to play on.")
                        // shown for as long as the stay runs
                        .setOngoing(true)
                        .setShowWhen(false);
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across stays
            // and updates it to the current launch intent.
            note.setContentIntent(PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return note.build();
    }

    @Override
    public void onDestroy() {
        // Removes the scheduled checks and the wake lock before the end is noted, so nothing runs
        // for a destroyed service.
        handler.removeCallbacks(limit);
        handler.removeCallbacks(sessionCheck);
        releaseCpu();
        unwatch();
        // not stopped through stop(): the system ended it
        if (!stopping) {
            noteEnded(serving, "stopped by the system");
        }
        super.onDestroy();
    }
}
