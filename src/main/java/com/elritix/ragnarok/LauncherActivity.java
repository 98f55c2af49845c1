/*
 * Decides what the app's entry screen shows and starts the update check. onCreate runs its gates
 * in a fixed order: the signature, the emulator or clone check, Android 10's API, and the Vulkan,
 * GPU and failed-start reasons carried in the EXTRA_BLOCKED extra. Any gate that trips shows a
 * blocked screen and returns before the splash is built. Otherwise it builds a hidden splash,
 * holds back the first frame, starts a patch gate and fires the update check with a watchdog
 * behind it. The check's callback, a failed check start and the watchdog all end in decide, which
 * keeps the first answer and either opens the update screen or lets the patch gate proceed.
 * Opening the update screen waits for onStart while stopped, and for the language picker to close
 * while it is open.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** The LAUNCHER activity: check for an update, maybe open the update screen, else patch. */
public class LauncherActivity extends Activity {
    private static final String TAG = "RagnarokLauncher";

    /** The splash fades in after 300 ms, over a 200 ms fade. */
    static final long SPLASH_DELAY_MS = 300;
    private static final long SPLASH_FADE_MS = 200;
    /** The update check's deadline. */
    static final long CHECK_TIMEOUT_MS = 4000;
    /** Past the deadline plus this margin the screen moves on even if no answer came. */
    static final long WATCHDOG_MARGIN_MS = 1500;
    /** How long a blocked screen holds its first frame for the art. */
    private static final long ART_WAIT_MS = 500;
    /** Names why the start is blocked. */
    static final String EXTRA_BLOCKED = "com.elritix.ragnarok.BLOCKED";
    /**
     * Values of the EXTRA_BLOCKED extra that onCreate compares against; any other value, or none,
     * lets the start go on.
     */
    static final String BLOCKED_VIRTUAL = "virtual";
    static final String BLOCKED_VULKAN = "vulkan";
    static final String BLOCKED_GPU = "gpu";
    static final String BLOCKED_START = "start";
    /** The step a failed start stopped at. */
    static final String EXTRA_BLOCKED_STEP = "com.elritix.ragnarok.BLOCKED_STEP";

    /**
     * Main-looper handler: the splash fade and the watchdog run on the UI thread, as does decide
     * after runOnUiThread, so decided and started are only touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UpdateStrings strings;
    private View splash;
    private GemText headline;
    private PatchGate patchGate;
    /** The update check's answer, kept once it lands. */
    private UpdateCheckResult decision;
    /** The update check has been answered (or given up on). */
    private boolean decided;
    /**
     * True between onStart and onStop; decide opens the update screen only while this holds, and
     * otherwise onStart does it.
     */
    private boolean started;
    /** The game's intent extras, kept once. */
    private Bundle gameExtras;
    /**
     * Uptime at onCreate, the base for decide's logged times and the first-frame limits; the
     * blocked paths return before setting it.
     */
    private long createdAt;
    /**
     * Set by showSplash, so holdFirstFrame can let the first frame through once the fade has
     * begun.
     */
    private boolean splashDue;
    /** The language picker is open and has paused the patch gate. */
    private boolean choosingLanguage;
    /**
     * Fires only if nothing has called decide first, because decide removes it; the launcher then
     * goes on as if there were no answer.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            Log.w(TAG, "update check gave no answer within "
                    + (CHECK_TIMEOUT_MS + WATCHDOG_MARGIN_MS) + " ms");
            decide(null);
        }
    };
    /**
     * Set by openUpdateScreen so that a second onStart or the picker closing again never starts
     * UpdateActivity twice.
     */
    private boolean updateScreenOpened;

    /**
     * Posted at SPLASH_DELAY_MS. It makes the invisible splash visible at alpha 0 and fades it to
     * 1. An update answer that removes it before it runs means the splash never appears.
     */
    private final Runnable showSplash = new Runnable() {
        @Override public void run() {
            splashDue = true;
            splash.setAlpha(0f);
            splash.setVisibility(View.VISIBLE);
            splash.animate().alpha(1f).setDuration(SPLASH_FADE_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The signature gate comes first. When it refuses, the strings are loaded only for the
        // message and the method returns, so patchGate stays null and onStart, onStop and
        // onDestroy skip it.
        if (!SignatureGuard.allowsStart(this)) {
            strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));
            showBlocked(strings.notGenuine, strings.genuineSource, true);
            return;
        }
        // Read once, before the gates, so judge sees the raw args, including the emulator check's
        // argument that is stripped further down.
        String gameArgs = launchArgs(getIntent());
        EmulatorGuard.judge(this, gameArgs);
        // A refused login asks for this screen through EXTRA_BLOCKED. It is honoured only while
        // EmulatorGuard still calls the device virtual; otherwise the start carries on.
        if (BLOCKED_VIRTUAL.equals(getIntent().getStringExtra(EXTRA_BLOCKED))) {
            if (EmulatorGuard.isVirtual()) {
                // Reported once, on the first creation only.
                if (savedInstanceState == null && !EmulatorGuard.letsLoginThrough()) {
                    RefusedReporter.emulator(this);
                }
                strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));
                // A clone or profile install gets its own message, checked before the general
                // emulator text.
                if (EmulatorGuard.isCloneOrProfile()) {
                    showBlocked(strings.cloned, strings.clonedHint);
                } else {
                    showBlocked(strings.emulator, strings.emulatorHint);
                }
                return;
            }
            Log.w(TAG, "a refused login's screen asked for on a device the checks do not call "
                    + "virtual: the start goes on");
        }
        // Everything below can rely on Android 10's API. The signature and emulator screens above
        // can run without it, which is why showBlocked checks it again.
        if (!hasAndroid10()) {
            showNeedsAndroid10();
            return;
        }
        if (BLOCKED_VULKAN.equals(getIntent().getStringExtra(EXTRA_BLOCKED))) {
            Log.w(TAG, "the game cannot run here: no Vulkan driver or GPU");
            strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));
            showBlocked(strings.noVulkan, strings.noVulkanHint);
            return;
        }
        // Only this blocked reason installs the crash handler and starts the reporter.
        if (BLOCKED_GPU.equals(getIntent().getStringExtra(EXTRA_BLOCKED))) {
            Log.w(TAG, "the game cannot run here: this GPU driver's shader compiler crashed three "
                    + "starts in a row");
            CrashReporter.installHandler(this);
            CrashReporter.start(this);
            strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));
            showBlocked(strings.gpuDriver, strings.gpuDriverHint);
            return;
        }
        // The step the failed start stopped at comes from EXTRA_BLOCKED_STEP; when that extra is
        // absent, null is passed on as is.
        if (BLOCKED_START.equals(getIntent().getStringExtra(EXTRA_BLOCKED))) {
            showStartFailed(getIntent().getStringExtra(EXTRA_BLOCKED_STEP));
            return;
        }
        // The normal start runs from here. The handler is installed before the task-root check, so
        // it is in place on the bounce-back path too.
        CrashReporter.installHandler(this);
        if (!isTaskRoot() && isLauncherIntent(getIntent())) {
            // The icon was tapped while the launcher already runs: bounce back to that task.
            Log.i(TAG, "launcher icon tapped while running: back to the running task");
            finish();
            GameLauncher.skipTransition(this);
            return;
        }
        // The timeline for decide's logs and holdFirstFrame starts here, after all the early
        // returns.
        createdAt = SystemClock.uptimeMillis();
        StartTrace.begin(this);
        StartTrace.mark("launcher created");
        CrashReporter.start(this);
        gameExtras = getIntent().getExtras();
        // The emulator check's own argument is stripped from the args handed on to the game.
        String strippedArgs = EmulatorCheck.withoutArgument(gameArgs);
        // The extra is rewritten only when stripping changed something, and removed outright when
        // nothing is left rather than stored empty. gameExtras is the Bundle later given to
        // PatchGate and UpdateActivity.
        if (gameExtras != null && gameArgs != null && !gameArgs.equals(strippedArgs)) {
            if (strippedArgs.isEmpty()) gameExtras.remove("args");
            else gameExtras.putString("args", strippedArgs);
        }
        strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));
        // Built before the splash, so that the picker's runnables, the lifecycle methods and
        // checkPatches all find it in place.
        patchGate = new PatchGate(this, gameExtras, false);

        LauncherTheme.applyWindow(this);
        // Acquired here and released in onDestroy; holdsArt pairs the two so the release happens
        // once.
        GemstoneArt.acquire(this);
        holdsArt = true;
        setContentView(buildSplash());
        // Called after setContentView, because the pre-draw listener goes on the content view that
        // call fills.
        holdFirstFrame();

        // Both timers count from here: the splash at 300 ms and the watchdog at 4000 + 1500 = 5500
        // ms.
        handler.postDelayed(showSplash, SPLASH_DELAY_MS);
        handler.postDelayed(watchdog, CHECK_TIMEOUT_MS + WATCHDOG_MARGIN_MS);
        deleteStaleDownloads();
        try {
            // The callback may come off the main thread, so it moves to the UI thread before
            // decide touches any state.
            UpdateChecker.check(this, CHECK_TIMEOUT_MS, new UpdateChecker.Callback() {
                @Override
                public void onResult(final UpdateCheckResult result) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() { decide(result); }
                    });
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "update check did not start", e);
            decide(null);
        }
        // The patch gate starts whatever the check answers; checkPatches later lets it proceed
        // when no update is chosen.
        patchGate.start();
        ServerListStore.refreshInBackground(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Skipped on the blocked screens, where there is no patch gate, and while the picker holds
        // the gate paused; the picker's close runnable does this same work.
        if (patchGate == null || choosingLanguage) return;
        patchGate.onStart();
        // An answer that came while stopped opens the update screen now.
        if (decided && updateAvailable(decision)) openUpdateScreen();
    }

    @Override
    protected void onStop() {
        StartTrace.mark("launcher stopped");
        started = false;
        // Pauses the patch gate whenever the launcher is hidden; onStart or the picker's close
        // resumes it.
        if (patchGate != null) patchGate.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        StartTrace.mark("launcher paused");
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        StartTrace.mark(hasFocus ? "launcher got the focus" : "launcher lost the focus");
    }

    /**
     * An update counts only with both the status and a manifest. Anything else, including the
     * watchdog's null, leads to the patches.
     */
    private static boolean updateAvailable(UpdateCheckResult result) {
        return result != null && result.status == UpdateCheckResult.Status.UPDATE_AVAILABLE
                && result.manifest != null;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(showSplash);
        handler.removeCallbacks(watchdog);
        // Pending timers are removed, so the watchdog never calls decide on a destroyed activity.
        if (patchGate != null) patchGate.cancel();
        // The art is released only if this instance acquired it, and the flag is cleared first so
        // it is never released twice.
        if (holdsArt) { holdsArt = false; GemstoneArt.release(); }
        super.onDestroy();
    }

    /** The check's result arrives here (or the watchdog's null). Decides exactly once: a late
     *  answer is only logged. */
    private void decide(UpdateCheckResult result) {
        long elapsed = SystemClock.uptimeMillis() - createdAt;
        // The first of the callback, the failed start and the watchdog wins. For example, a
        // callback at 5800 ms, after the watchdog fired at 5500 ms, is only logged.
        if (decided) {
            Log.i(TAG, "ignoring a late " + describe(result) + " after " + elapsed + " ms");
            return;
        }
        decided = true;
        this.decision = result;
        handler.removeCallbacks(watchdog);
        Log.i(TAG, describe(result) + " after " + elapsed + " ms");
        StartTrace.mark("update check answered after " + elapsed + " ms"
                + (result == null ? ": no answer" : ""));
        if (updateAvailable(result)) {
            // The pending fade is cancelled when an update screen is coming; with an answer inside
            // 300 ms the splash never shows.
            handler.removeCallbacks(showSplash);
            // Deferred to onStart while stopped.
            if (started) openUpdateScreen();
        } else {
            // No update, an error or no answer at all: the launcher goes on to patching.
            checkPatches();
        }
    }

    private void openUpdateScreen() {
        // Opens at most once, and not while the language picker is open.
        if (choosingLanguage || updateScreenOpened || isFinishing() || isDestroyed()) return;
        // Set before the call, so a failed open is not retried; the catch falls back to patching
        // instead.
        updateScreenOpened = true;
        try {
            Log.i(TAG, "opening the update screen");
            UpdateActivity.start(this, decision, gameExtras);
        } catch (RuntimeException e) {
            Log.e(TAG, "the update screen did not open", e);
            // decide cancelled the fade for the update screen; the splash shows for the patches.
            if (!splashDue) showSplash.run();
            checkPatches();
        }
    }

    private void checkPatches() {
        // The headline changes only while the gate is still undecided, so a settled gate does not
        // flash the checking text.
        if (!patchGate.isDecided()) headline.setText(strings.checkingPatches);
        patchGate.proceed();
    }

    /** Whether Android 10's API is present, judged by a method it added rather than the SDK number. */
    private static boolean hasAndroid10() {
        try {
            // getSystemGestureInsets came with API 29. The log below covers a system whose
            // reported SDK is high enough but which lacks it.
            WindowInsets.class.getMethod("getSystemGestureInsets");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private void showNeedsAndroid10() {
        Log.w(TAG, "this system reports SDK " + Build.VERSION.SDK_INT
                + " but lacks Android 10's API: nothing starts");
        strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));
        showPlainMessage(strings.needsAndroid10);
    }

    /** A plain message with a Close button, built from plain views only. */
    private void showPlainMessage(String message) {
        // Sizes are in dp: 32 dp of padding and a 24 dp gap, for example 96 px and 72 px at
        // density 3.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF1B1410);
        int pad = Math.round(32 * density);
        layout.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        Button close = new Button(this);
        close.setText(strings.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishAndRemoveTask(); }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeParams.topMargin = Math.round(24 * density);
        layout.addView(close, closeParams);
        // Wrapped in StartLanguagePicker like the other screens, with null runnables because there
        // is no patch gate to pause.
        setContentView(new StartLanguagePicker(this, layout, strings, null, null));
    }

    /** The blocked start's screen: the status, a hint and a Close button; back closes the task too. */
    private void showBlocked(String status, String hint) {
        showBlocked(status, hint, false);
    }

    /** notGenuine shows NotGenuineScreen, which holds the same texts, in place of BlockedScreen. */
    private void showBlocked(String status, String hint, boolean notGenuine) {
        // Without Android 10's API the themed screen gives way to the plain one, with the status
        // and the hint joined by a blank line.
        if (!hasAndroid10()) {
            showPlainMessage(status + "\n\n" + hint);
            return;
        }
        LauncherTheme.applyWindow(this);
        GemstoneArt.acquire(this);
        // Set so that onDestroy releases the art acquired here.
        holdsArt = true;
        NotGenuineScreen genuineScreen = notGenuine ? new NotGenuineScreen(this, strings) : null;
        BlockedScreen screen = notGenuine ? null : new BlockedScreen(this, status, hint, strings.close);
        View root = notGenuine ? genuineScreen.root : screen.root;
        (notGenuine ? genuineScreen.close : screen.close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishAndRemoveTask(); }
        });
        View blockedRoot = new StartLanguagePicker(this, root, strings, null, null);
        setContentView(blockedRoot);
        GemstoneArt.holdFirstFrame(root, ART_WAIT_MS);
        // From API 33 the back gesture also ends the task, matching Close; below that, the
        // Activity's default back handling applies.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { finishAndRemoveTask(); }
            });
        }
    }

    /** A failed start: the blocked screen, with a Choose server button when another server can be
     *  offered. */
    private void showStartFailed(String ability) {
        strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));
        // These defaults stand if the server table cannot be read: no name and no server choice,
        // so the ordinary blocked screen shows.
        String serverName = null;
        boolean offersServerChoice = false;
        try {
            serverName = ServerProfile.current(this).name;
            offersServerChoice = StartFailure.offersServerChoice(ServerProfile.all(this));
        } catch (RuntimeException e) {
            Log.e(TAG, "the server table could not be read", e);
        }
        Log.w(TAG, "the game could not start (step " + ability + "): the reason on screen"
                + (offersServerChoice ? ", with the way to another server" : ""));
        String status = StartFailure.message(strings, serverName);
        String hint = StartFailure.hint(strings, ability, offersServerChoice);
        // The ordinary blocked screen shows when no other server can be offered or when Android
        // 10's API is missing.
        if (!hasAndroid10() || !offersServerChoice) {
            showBlocked(status, hint);
            return;
        }
        LauncherTheme.applyWindow(this);
        GemstoneArt.acquire(this);
        holdsArt = true;
        BlockedScreen screen = new BlockedScreen(this, status, hint, strings.close,
                strings.chooseServer);
        screen.close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishAndRemoveTask(); }
        });
        screen.action.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The ask file is written as a best effort; the data phase opens either way.
                if (!StartFailure.writeAsk(ServerProfile.root(LauncherActivity.this))) {
                    Log.w(TAG, "server.ask could not be written: the data phase opens as usual");
                }
                Log.i(TAG, "start failed: to the server choice (a data phase)");
                GameLauncher.startDataPhase(LauncherActivity.this, null);
            }
        });
        View failedRoot = new StartLanguagePicker(this, screen.root, strings, null, null);
        setContentView(failedRoot);
        GemstoneArt.holdFirstFrame(screen.root, ART_WAIT_MS);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { finishAndRemoveTask(); }
            });
        }
    }

    /** Whether this instance holds the art and must release it. */
    private boolean holdsArt;

    /** Holds back the first frame until the splash is due (at most 900 ms) and the art has loaded
     *  (at most 800 ms). */
    private void holdFirstFrame() {
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                long elapsed = SystemClock.uptimeMillis() - createdAt;
                // Returning false skips this draw. The first test waits for showSplash, up to 900
                // ms; the second waits for the art, up to 800 ms. For example, with the splash due
                // at 300 ms and art that never loads, the frame draws at 800 ms.
                if (!splashDue && elapsed < SPLASH_DELAY_MS + 600) return false;
                if (!GemstoneArt.isLoaded() && elapsed < 800) return false;
                // Removed once passed, so later frames draw normally.
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    private View buildSplash() {
        SplashLayout layout = new SplashLayout(this);
        headline = layout.headline;
        headline.setText(strings.checkingUpdates);

        // The installed version, shown only when there is a label for it.
        String version = strings.versionLabel(UpdateInstaller.installedVersionName(this));
        layout.subtitle.setText(version);
        layout.subtitle.setVisibility(version != null ? View.VISIBLE : View.GONE);

        GemstoneFrame frame = new GemstoneFrame(this, layout);
        frame.setCompactPortrait(true);
        // The picker wraps the whole frame and is the view that showSplash fades in. Its two
        // runnables pause and resume the patch gate while the picker is open.
        splash = new StartLanguagePicker(this, frame, strings, new Runnable() {
            @Override public void run() {
                // The language picker opened: pause the patch gate.
                choosingLanguage = true;
                patchGate.onStop();
            }
        }, new Runnable() {
            @Override public void run() {
                // The language picker closed: resume as onStart would.
                choosingLanguage = false;
                // Resumes only while the activity is visible; otherwise onStart does it on return.
                if (started) {
                    patchGate.onStart();
                    if (decided && updateAvailable(decision)) openUpdateScreen();
                }
            }
        });
        // Starts invisible, so nothing shows before showSplash runs at 300 ms.
        splash.setVisibility(View.INVISIBLE);
        return splash;
    }

    /**
     * Stacks the headline, the optional subtitle, the hero and the bar, all sized by the unit that
     * GemstoneFrame sets.
     */
    private static final class SplashLayout extends ViewGroup implements GemstoneFrame.Scalable {
        private final PoringBar.Hero hero;
        private final PoringBar bar;
        final GemText headline;
        final GemText subtitle;
        /**
         * Scale factor set through setUnit; it is 1 until then, and onMeasure reads it.
         */
        private float unit = 1f;

        SplashLayout(Context context) {
            super(context);
            headline = new GemText(context, GemText.HEADLINE, 56, GemstoneUi.INK, true);
            subtitle = new GemText(context, GemText.FLOURISHED, 29, GemstoneUi.SUBTITLE, false);
            hero = new PoringBar.Hero(context);
            bar = new PoringBar(context);
            bar.setRider(false);
            bar.showSliding();
            addView(headline);
            addView(subtitle);
            addView(hero);
            addView(bar);
        }

        @Override
        public void setUnit(float unit, boolean animate) {
            this.unit = unit;
            headline.setUnit(unit);
            subtitle.setUnit(unit);
            hero.setUnit(unit);
            bar.setUnit(unit);
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            int unspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Both texts span the full width. The hero is capped at 560 units and the bar at 880;
            // at unit 0.5 on a 400 px width, the hero is 280 px and the bar 400 px.
            headline.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), unspec);
            subtitle.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), unspec);
            hero.measure(MeasureSpec.makeMeasureSpec(
                    Math.min(w, Math.round(560 * unit)), MeasureSpec.EXACTLY), unspec);
            bar.measure(MeasureSpec.makeMeasureSpec(
                    Math.min(w, Math.round(880 * unit)), MeasureSpec.EXACTLY), unspec);
            // The wanted height is the children's heights plus a 36-unit gap; resolveSize then
            // fits it to the parent's spec.
            int height = headline.getMeasuredHeight() + subtitleHeight()
                    + Math.round(36 * unit) + hero.getMeasuredHeight() + bar.getMeasuredHeight();
            setMeasuredDimension(w, resolveSize(height, hSpec));
        }

        private int subtitleHeight() { return subtitle.getVisibility() != GONE ? subtitle.getMeasuredHeight() : 0; }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l, h = b - t;
            place(headline, 0, 0);
            int top = headline.getMeasuredHeight();
            if (subtitle.getVisibility() != GONE) {
                place(subtitle, 0, top);
                top += subtitle.getMeasuredHeight();
            }
            // The hero over the bar, centered in the space left below the text.
            int free = Math.max(0, h - top - hero.getMeasuredHeight() - bar.getMeasuredHeight());
            int heroTop = top + free / 2;
            place(hero, (w - hero.getMeasuredWidth()) / 2, heroTop);
            place(bar, (w - bar.getMeasuredWidth()) / 2, heroTop + hero.getMeasuredHeight());
        }

        private static void place(View child, int l, int t) {
            child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
        }
    }

    /** Deletes old update downloads on a background thread. */
    private void deleteStaleDownloads() {
        // The application context keeps the activity itself out of the thread.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                // The lowered priority keeps the cleanup from competing with the UI for the CPU.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    UpdateDownloader.deleteStaleDownloads(context, UpdateChecker.installedVersionCode(
                            context));
                } catch (RuntimeException e) {
                    Log.w(TAG, "could not delete old update downloads", e);
                }
            }
        }, "UpdateCleanup").start();
    }

    /** True only for a MAIN/LAUNCHER intent, the one the icon sends. */
    private static boolean isLauncherIntent(Intent intent) {
        return intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The intent's "args" extra, or null if it is missing or unreadable. */
    private static String launchArgs(Intent intent) {
        try {
            // getStringExtra unparcels the extras, which can throw; any RuntimeException counts as
            // no args.
            return intent == null ? null : intent.getStringExtra("args");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The check's outcome as a log line. */
    private static String describe(UpdateCheckResult result) {
        if (result == null) return "no update check result";
        // For example: "update check UPDATE_AVAILABLE versionCode 42 mandatory".
        StringBuilder s = new StringBuilder("update check ").append(result.status);
        if (result.manifest != null) s.append(" versionCode ").append(result.manifest.versionCode);
        if (result.mandatory) s.append(" mandatory");
        if (result.fromCache) s.append(" from cache");
        if (result.error != null) s.append(": ").append(result.error);
        return s.toString();
    }

}
