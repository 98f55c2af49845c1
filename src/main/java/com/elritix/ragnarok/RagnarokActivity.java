/*
 * Hosts the native game in a NativeActivity and bridges it to the Android window in both
 * directions. The game thread calls the public methods, and most of them post their work to the UI
 * thread through runOnUiThread; the activity calls into the library through static native methods,
 * several of them wrapped in a catch of UnsatisfiedLinkError for calls made before the library
 * loads. Window insets, layout changes and, before API 30, global layout passes feed reportShape
 * and watchSystemBars. These compute the swipe edges for the game and post Runnables on the decor
 * view that hide the system bars again. The UI-thread fields imeVisible, imeRequested,
 * showRequestedAt and the pending flags tie keyboard requests to bar hiding, while voice routes,
 * the microphone permission and display modes use the same two call paths.
 */
package com.elritix.ragnarok;

import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/**
 * The game's NativeActivity: system bars, keyboard, display modes and voice routes for the native client.
 */
public class RagnarokActivity extends NativeActivity
{
    /**
     * Log tag shared by every Log.i line in this activity.
     */
    private static final String TAG = "RagnarokClient";
    /** An argument that shows only the download screens. */
    private static final String PREVIEW_ARGUMENT = "downloadui-preview=";
    /** Set by the launcher for the data download phase. */
    static final String EXTRA_DATA_PHASE = "com.elritix.ragnarok.DATA_PHASE";

    /** Broadcast that sends test input to the text field. */
    static final String TEXT_INPUT_TEST_ACTION = "com.elritix.ragnarok.TEXT_INPUT_TEST";
    /**
     * Intent extra that holds the launch arguments string; isDownloadScreensOnly matches
     * PREVIEW_ARGUMENT anywhere inside it, so any value after the equals sign counts.
     */
    static final String EXTRA_ARGS = "args";

    /**
     * Together with BAR_EDGES_RETRY_MS, sendBarEdges makes at most 60 failed attempts per set of
     * edges: the first plus 59 retries half a second apart, which is about 29.5 seconds for the
     * library to load.
     */
    private static final int BAR_EDGES_MAX_TRIES = 60;
    private static final long BAR_EDGES_RETRY_MS = 500L;
    /**
     * watchSystemBars leaves out of the log any inset change that comes within this many ms of
     * ownShowAt.
     */
    private static final long OWN_SHOW_MS = 500L;
    /**
     * Delay between scheduleRehide posting rehideSystemBars and that Runnable running.
     */
    private static final long REHIDE_DELAY_MS = 350L;
    /**
     * showTextInput calls showSoftInput at most once within this window; calls inside the window
     * still apply the field state.
     */
    private static final long SHOW_REPEAT_MS = 250L;

    /**
     * Static bridge that onPause hands to StayConnectedService, so it is not tied to this activity
     * instance. Both methods tolerate a library that is not loaded: sessionLive then answers false
     * and note drops the line.
     */
    private static final StayConnectedService.Game STAY_GAME = new StayConnectedService.Game()
    {
        @Override
        public boolean sessionLive()
        {
            try
            {
                return nativeGameSessionLive();
            }
            catch (UnsatisfiedLinkError e)
            {
                return false;
            }
        }

        @Override
        public void note(String line)
        {
            try
            {
                nativeStayNote(line);
            }
            catch (UnsatisfiedLinkError e)
            {
                // The game is not loaded yet.
            }
        }
    };
    /** Request code of the microphone permission. */
    private static final int VOICE_MICROPHONE_REQUEST = 21334;

    /**
     * True while a download-screens-only launch allows any orientation; enterGameOrientation
     * clears it once, and after that it stays false for this instance.
     */
    private boolean anyOrientation;
    /**
     * Whether the current barEdges reached the game; updateBarEdges resets it when the edges
     * change, so sendBarEdges sends again.
     */
    private boolean barEdgesSent;
    /**
     * Failed sends of the current edges, reset with each change of the edges.
     */
    private int barEdgesTries;
    /**
     * Forced show-and-hide cycles run by restoreSystemBars in a row; passed to
     * SystemBarsRule.forcedRehideDelay, and reset on focus gain and on any change in keyboard
     * visibility.
     */
    private int forcedRehides;
    /**
     * Stops scheduleRehide from posting rehideSystemBars twice; the Runnable clears it when it
     * runs.
     */
    private boolean rehidePending;
    /**
     * Same guard for retryRehideSystemBars, set in restoreSystemBars.
     */
    private boolean retryRehidePending;
    /** Width, height, the four swipe edges and the swipe length last worked out for the game. */
    private final int[] barEdges = new int[7];

    /**
     * Entry points into the game library; a call made before the library loads throws
     * UnsatisfiedLinkError.
     */
    static native boolean nativeGameSessionLive();
    static native void nativeStayNote(String line);
    static native void nativeSetDisplayShape(int[] shape);
    private static native void nativeVoiceRouteState(int routeKind, int routeIndex, int routeCount,
                                                     boolean routeOn, boolean routeReady, int routeLevel);
    /**
     * Receives the seven barEdges values in order: window width and height, the left, top, right
     * and bottom swipe edges, then the swipe length.
     */
    static native void nativeSetSystemBarEdges(int width, int height,
                                               int left, int top, int right, int bottom, int swipePx);
    static native int nativeStreamFetches();

    static native long nativeStreamedBytes();
    /**
     * Called from onApplyWindowInsets on API 30 and later with the IME bottom inset, and from
     * legacyKeyboardChanged before that with the value LegacyWindow measured.
     */
    static native void nativeSetImeInsets(int imeBottom, int viewHeight, boolean imeVisible);
    static native void nativeBackPressed();
    static native void nativeTrimMemory(int level);
    static native void nativeImeState(int fieldId, int inputType, int imeOptions, String text,
                                      int selStart, int selEnd, int composeStart, int composeEnd,
                                      String draft);

    static native void nativeInputDump();
    static native void nativeSendAction();
    static native void nativeTextActionsClosed();

    private native static void nativeVoiceMicrophonePermission(boolean granted);

    /**
     * Passes its arguments to GameVoiceConnection.redeem and returns that int unchanged.
     */
    private static int redeemGameVoice(String host, String ticket, byte[] secret, int[] result)
    {
        return GameVoiceConnection.redeem(host, ticket, secret, result);
    }

    /** Whether the launch shows only the download screens. */
    static boolean isDownloadScreensOnly(Intent intent)
    {
        // A null intent counts as a normal game launch.
        if (intent == null)
        {
            return false;
        }
        // The data-phase flag is enough on its own; without it the args extra decides, e.g. args
        // containing "downloadui-preview=" followed by anything returns true.
        if (intent.getBooleanExtra(EXTRA_DATA_PHASE, false))
        {
            return true;
        }
        String args = intent.getStringExtra(EXTRA_ARGS);
        return args != null && args.contains(PREVIEW_ARGUMENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Checked before anything native runs.
        SignatureGuard.leaveUnlessAllowed(this);
        CrashReporter.installHandler(this);
        StartTrace.begin(this);
        StartTrace.mark("game activity created");
        // Decided before super.onCreate, so the orientation request and the choice to create
        // voiceRoutes are in place before the library starts. A download-screens-only launch never
        // gets voiceRoutes, so every use of voiceRoutes below checks for null.
        anyOrientation = isDownloadScreensOnly(getIntent());
        if (anyOrientation)
        {
            // Download screens only: any orientation until the game asks for landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
        else
        {
            voiceRoutes = new GameVoiceRoutes(this);
        }
        StartTrace.mark("game activity: the library loads");
        // NativeActivity.onCreate loads the native library and starts the game thread; native
        // calls made before this point cannot resolve.
        super.onCreate(savedInstanceState);
        StartTrace.mark("game activity: the library loaded, the game thread runs");
        // From API 30 the keyboard is tracked through WindowInsets, so the window neither resizes
        // nor pans for it and lays out edge to edge; older versions hand both jobs to
        // LegacyWindow.
        if (Build.VERSION.SDK_INT >= 30)
        {
            getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getWindow().setDecorFitsSystemWindows(false);
        }
        else
        {
            LegacyWindow.measureKeyboard(getWindow());
            LegacyWindow.fillWindow(getWindow());
        }
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draw into the display cutout on the short edges.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(wlp);
        // The first hide request; onResume and focus gain repeat it.
        hideSystemBars();

        // Text input: the software keyboard talks to this 1x1 view through its input connection.
        inputView = new TextInputView(this);
        // A 1x1 view keeps the input connection on a real view in the hierarchy without covering
        // the game's surface.
        addContentView(inputView, new ViewGroup.LayoutParams(1, 1));
        // TextActions and the view refer to each other, so the view's actions field is set only
        // after both exist.
        textActions = new TextActions(this, inputView);
        inputView.actions = textActions;

        // Each insets pass reports the window shape for the swipe edges and updates the keyboard
        // and bar tracking in watchSystemBars.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
            {
                if (Build.VERSION.SDK_INT < 30)
                {
                    // The keyboard is measured by the global layout listener here.
                    reportShape(insets, v.getWidth(), v.getHeight());
                    // The keyboard value here is the imeVisible field that legacyKeyboardChanged
                    // last set, because this branch reads no IME state from the insets.
                    watchSystemBars(imeVisible, LegacyWindow.systemBarsShown(insets));
                    return v.onApplyWindowInsets(insets);
                }
                // On API 30 and later the IME state comes straight from the insets: its bottom
                // inset in px, the decor height and its visibility go to the game on each pass.
                boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
                nativeSetImeInsets(insets.getInsets(WindowInsets.Type.ime()).bottom,
                                   v.getHeight(), imeVisible);
                reportShape(insets, v.getWidth(), v.getHeight());
                watchSystemBars(imeVisible, systemBarsShown(insets));
                // Returning the decor's own result keeps the default inset dispatch to child
                // views.
                return v.onApplyWindowInsets(insets);
            }
        });

        // Reports the shape again when the window's size changes.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Only a size change counts; a layout pass with the same width and height returns
                // before reading the insets.
                int width = right - left;
                int height = bottom - top;
                if (width == oldRight - oldLeft && height == oldBottom - oldTop)
                {
                    return;
                }
                // Root insets are null while the view is detached, and then nothing is reported.
                WindowInsets insets = v.getRootWindowInsets();
                if (insets != null)
                {
                    reportShape(insets, width, height);
                }
            }
        });

        if (Build.VERSION.SDK_INT < 30)
        {
            // Before Android 11 the keyboard is measured from the visible display frame.
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        legacyKeyboardChanged();
                    }
                });
        }

        // From API 33 back arrives through OnBackInvokedDispatcher, and the callback forwards each
        // back gesture to the game instead of the activity's default back handling.
        if (Build.VERSION.SDK_INT >= 33)
        {
            // Back goes to the game.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback()
                {
                    @Override
                    public void onBackInvoked()
                    {
                        nativeBackPressed();
                    }
                });
        }

        // The rotate hint shows here only for game launches; download-screens launches show it
        // later from enterGameOrientation.
        if (!anyOrientation)
        {
            RotateHint.show(this);
        }
        StreamIndicator.start(this);
        // The returned listener is kept so that onDestroy can unregister it from the
        // DisplayManager.
        displayWatch = DisplayShape.watch(this);
        PowerWatch.watch(this);
        // CrashReporter.start runs only for data-phase launches, while installHandler ran for
        // every launch at the top of onCreate.
        if (isDataPhaseLaunch())
        {
            CrashReporter.start(this);
        }
        StartTrace.mark("game activity: onCreate done");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        StartTrace.mark("game activity: started");
    }

    /**
     * Returns what CrashReporter.nativeSetup gives for this activity, unchanged.
     */
    public String crashSetup()
    {
        return CrashReporter.nativeSetup(this);
    }

    /** A crash on purpose: "java" throws on the main thread. */
    public void crashTest(final String mode)
    {
        // Any mode other than "java" does nothing; for "java" the exception is thrown inside the
        // posted Runnable, so it escapes on the main thread rather than on the caller's thread.
        if (!"java".equals(mode))
        {
            return;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                throw new IllegalStateException("crash-test=java: a test crash on the main thread");
            }
        });
    }

    /** Whether the launcher started this activity for the data download phase. */
    public boolean isDataPhaseLaunch()
    {
        // Unlike isDownloadScreensOnly, this ignores the preview argument in the args extra and
        // checks only the data-phase flag.
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_DATA_PHASE, false);
    }

    /** Where we run (EmulatorGuard): 1 on a device, 2 on an emulator. */
    public int autoHuntEnvironment()
    {
        // Maps EmulatorGuard.isEmulator to 2 for true and 1 for false.
        return EmulatorGuard.isEmulator() ? 2 : 1;
    }

    /** Turns to landscape after the download screens; the game calls this. */
    public void enterGameOrientation()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs at most once per instance: after the first call anyOrientation is false, so
                // later calls and calls on a finishing activity do nothing.
                if (!anyOrientation || isFinishing())
                {
                    return;
                }
                anyOrientation = false;
                // SENSOR_LANDSCAPE allows both landscape directions, following the sensor.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                RotateHint.show(RagnarokActivity.this);
            }
        });
    }

    /** The game asks for a frame rate: 0 leaves the display mode to the system. */
    public void setPreferredFrameRate(final int rate)
    {
        // The window attributes are changed on the UI thread, so the game thread's request is
        // posted and dropped if the activity is finishing by then.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    applyPreferredFrameRate(rate);
                }
            }
        });
    }

    /**
     * Picks the fastest mode of the current physical resolution that stays within the asked rate.
     */
    private void applyPreferredFrameRate(int rate)
    {
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Activity.getDisplay needs API 30; older versions get the display through LegacyWindow.
        Display display = Build.VERSION.SDK_INT >= 30 ? getDisplay() : LegacyWindow.display(this);
        // A modeId of 0 clears the window's preference; it stays 0 for rate 0, for a missing
        // display and when no mode qualifies.
        int modeId = 0;
        StringBuilder options = new StringBuilder();
        Display.Mode best = null;
        if (display != null)
        {
            Display.Mode current = display.getMode();
            for (Display.Mode mode : display.getSupportedModes())
            {
                options.append(' ').append(describeMode(mode));
                // Only modes with the current physical size are candidates, so a rate change never
                // changes the resolution.
                boolean sameSize = mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight();
                // A mode qualifies when its rate is at most rate + 0.5 Hz, and the highest
                // qualifying rate wins. Example: with modes at 60, 90 and 120 Hz, rate 90 and rate
                // 100 both pick 90, while rate 30 picks none and leaves modeId 0.
                if (rate > 0 && sameSize && !(mode.getRefreshRate() > rate + 0.5f)
                    && (best == null || mode.getRefreshRate() > best.getRefreshRate()))
                {
                    best = mode;
                }
            }
        }
        if (best != null)
        {
            modeId = best.getModeId();
        }
        wlp.preferredDisplayModeId = modeId;
        getWindow().setAttributes(wlp);
        // The log lists every supported mode, including other resolutions, after the chosen and
        // current ones.
        Log.i(TAG, "frame rate: window asks for " + rate + " Hz: preferred display mode "
            + (best != null ? describeMode(best) : "none")
            + "; current " + (display != null ? describeMode(display.getMode()) : "unknown")
            + "; supported" + options);
    }

    /** Refresh rates of the current physical resolution, ascending. */
    public int[] refreshRates()
    {
        Display display = Build.VERSION.SDK_INT >= 30 ? getDisplay() : LegacyWindow.display(this);
        if (display == null)
        {
            // Without a display the game gets an empty array.
            return new int[0];
        }
        Display.Mode current = display.getMode();
        // The TreeSet sorts the rounded rates and drops duplicates, e.g. modes at 59.94 and 60 Hz
        // both become a single 60.
        TreeSet<Integer> rates = new TreeSet<Integer>();
        for (Display.Mode mode : display.getSupportedModes())
        {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                && mode.getPhysicalHeight() == current.getPhysicalHeight())
            {
                rates.add(Math.round(mode.getRefreshRate()));
            }
        }
        int[] result = new int[rates.size()];
        int index = 0;
        for (int rate : rates)
        {
            result[index++] = rate;
        }
        return result;
    }

    /** The power state from PowerWatch. */
    public int powerState()
    {
        return PowerWatch.state();
    }

    /** The display's current refresh rate; 0 when unknown. */
    public int currentRefreshRate()
    {
        Display display = Build.VERSION.SDK_INT >= 30 ? getDisplay() : LegacyWindow.display(this);
        // Rounded to whole Hz, so 59.94 becomes 60.
        return display != null ? Math.round(display.getRefreshRate()) : 0;
    }

    /** The game asks for the current size of the window: {@code {width, height}}, or {@code {}} when unknown. */
    public int[] windowSize()
    {
        View view = getWindow().getDecorView();
        int width = view.getWidth();
        int height = view.getHeight();
        // Before the first layout the decor has zero size, and the game gets an empty array rather
        // than zeros.
        return width > 0 && height > 0 ? new int[] { width, height } : new int[0];
    }

    /**
     * The screen's density: {@code {densityDpi, xdpi * 1000, ydpi * 1000, DENSITY_DEVICE_STABLE}};
     * xdpi and ydpi in thousandths.
     */
    public int[] displayDensity()
    {
        // xdpi and ydpi are scaled by 1000 and rounded so that fractions survive as ints, e.g.
        // 403.411 dpi becomes 403411.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new int[] {
            metrics.densityDpi,
            Math.round(metrics.xdpi * 1000f), Math.round(metrics.ydpi * 1000f),
            DisplayMetrics.DENSITY_DEVICE_STABLE
        };
    }

    /**
     * Formats a mode as id:WxH@rate, e.g. 2:1080x2400@120; used in the frame-rate log lines.
     */
    private static String describeMode(Display.Mode mode)
    {
        return mode.getModeId() + ":" + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
            + "@" + Math.round(mode.getRefreshRate());
    }

    /** The game sets the gesture exclusion rectangle of the joystick; an empty rectangle clears it. */
    public void setJoystickGestureExclusion(final int left, final int top, final int right, final int bottom)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                // Rect.isEmpty is true when right <= left or bottom <= top, so passing four zeros
                // clears the exclusion.
                Rect rect = new Rect(left, top, right, bottom);
                View decor = getWindow().getDecorView();
                // Each call replaces the decor's whole exclusion list with at most this one
                // rectangle.
                decor.setSystemGestureExclusionRects(rect.isEmpty()
                    ? Collections.<Rect>emptyList()
                    : Collections.singletonList(rect));
            }
        });
    }

    /** Tells the stay-connected service that the player left the game. */
    @Override
    protected void onPause()
    {
        // STAY_GAME is passed here on every pause, before the voice routes pause and before
        // super.onPause.
        StayConnectedService.playerLeaves(this, STAY_GAME);
        if (voiceRoutes != null)
        {
            voiceRoutes.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        StartTrace.mark("game activity: resuming");
        super.onResume();
        if (voiceRoutes != null)
        {
            voiceRoutes.resume();
        }
        // Skipped while a request is pending, because onRequestPermissionsResult reports that
        // answer itself.
        if (voiceMicrophoneRequested && !voiceMicrophonePending)
        {
            // The permission may have changed in the settings meanwhile.
            reportVoiceMicrophonePermission(hasVoiceMicrophonePermission());
        }
        // Each resume asks for hidden bars again.
        hideSystemBars();
        StartTrace.mark("game activity: resumed");
    }

    /** The game asks for the microphone; the answer goes back through nativeVoiceMicrophonePermission. */
    boolean requestVoiceMicrophonePermission()
    {
        // Returns true at once; the actual answer reaches the game later through
        // reportVoiceMicrophonePermission, run on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // An existing grant is reported as true every time, whether or not the app asked
                // before.
                if (hasVoiceMicrophonePermission())
                {
                    reportVoiceMicrophonePermission(true);
                    return;
                }
                // The dialog is shown at most once per instance: after a request has finished,
                // later calls report false unless the permission has since been granted.
                if (isFinishing() || isDestroyed() || (voiceMicrophoneRequested && !voiceMicrophonePending))
                {
                    // Asked once already, or no window to ask from.
                    reportVoiceMicrophonePermission(false);
                    return;
                }
                // A request is already on screen: nothing is reported now, and the result callback
                // answers for both calls.
                if (voiceMicrophonePending)
                {
                    return;
                }
                // Both flags are set before requestPermissions, so a call that arrives before the
                // result sees the request as pending.
                voiceMicrophoneRequested = true;
                voiceMicrophonePending = true;
                try
                {
                    requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO },
                            VOICE_MICROPHONE_REQUEST);
                }
                catch (SecurityException e)
                {
                    // Clearing pending here makes onResume and later calls treat the request as
                    // finished and denied.
                    voiceMicrophonePending = false;
                    reportVoiceMicrophonePermission(false);
                }
            }
        });
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode == VOICE_MICROPHONE_REQUEST)
        {
            voiceMicrophonePending = false;
            // An empty grantResults array, as for an interrupted request, counts as denied.
            reportVoiceMicrophonePermission(grantResults.length != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private boolean hasVoiceMicrophonePermission()
    {
        return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static so it can report from any Runnable; a call before the library loads is dropped.
     */
    private static void reportVoiceMicrophonePermission(final boolean granted)
    {
        try
        {
            nativeVoiceMicrophonePermission(granted);
        }
        catch (UnsatisfiedLinkError e)
        {
            // The game is not loaded yet.
        }
    }

    /** Passes memory pressure on to the game. */
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        try
        {
            nativeTrimMemory(level);
        }
        catch (UnsatisfiedLinkError e)
        {
            // Nothing to trim before the game is up.
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (voiceRoutes != null)
        {
            voiceRoutes.focusChanged();
        }
        StartTrace.mark(hasFocus ? "game activity got the focus" : "game activity lost the focus");
        if (hasFocus)
        {
            // Focus gain starts a fresh cycle: the forced-rehide count resets, and the bars are
            // hidden now, again after REHIDE_DELAY_MS, and again after the transient timeout.
            // Losing focus schedules nothing, and the posted Runnables check for focus themselves.
            forcedRehides = 0;
            hideSystemBars();
            scheduleRehide();
            scheduleTransientRehide("the window got its focus back");
        }
    }

    /** The game saw a touch or mouse at a screen edge that may bring the system bars: 2 is a mouse. */
    public void onSystemBarEdgeTouch(final int why)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    // A why of 2 selects the mouse wording for the log and any other value the
                    // swipe wording; both schedule the same transient rehide.
                    scheduleTransientRehide(why == 2
                        ? "a mouse at the screen's top or bottom edge" : "a swipe from the screen's edge");
                }
            }
        });
    }

    private void reportShape(WindowInsets insets, int width, int height)
    {
        // A zero size from a view that is not laid out yet is ignored.
        if (width <= 0 || height <= 0)
        {
            return;
        }
        DisplayShape.report(this, insets, width, height);
        // Before API 30 LegacyWindow supplies the stable status and navigation bar sides as two
        // arrays.
        if (Build.VERSION.SDK_INT < 30)
        {
            int[][] bars = LegacyWindow.stableBars(insets);
            updateBarEdges(insets, bars[0], bars[1], width, height);
            return;
        }
        // getInsetsIgnoringVisibility gives the bar sizes even while the bars are hidden, so the
        // edges do not shift as the bars come and go.
        updateBarEdges(insets, sides(insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars())),
            sides(insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())), width, height);
    }

    /**
     * Left, top, right, bottom: the order SystemBarsRule.swipeEdges receives for the bars and the
     * cutout.
     */
    private static int[] sides(Insets insets)
    {
        return new int[] { insets.left, insets.top, insets.right, insets.bottom };
    }

    /** Works out where a swipe shows the system bars and passes it to the game when it changed. */
    private void updateBarEdges(WindowInsets insets, int[] statusBars, int[] navigationBars,
                                int width, int height)
    {
        DisplayCutout cutout = insets.getDisplayCutout();
        // Without a cutout all four safe insets are 0.
        int[] cutoutSides = cutout == null ? new int[4]
            : new int[] { cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                          cutout.getSafeInsetRight(), cutout.getSafeInsetBottom() };
        int[] edges = new int[7];
        edges[0] = width;
        edges[1] = height;
        // The swipe length is SWIPE_START_DP (24 dp) in pixels; at density 2.75 that is 66 px.
        int swipe = Math.round(getResources().getDisplayMetrics().density * SystemBarsRule.SWIPE_START_DP);
        // swipeEdges returns four widths in left, top, right, bottom order, stored at indices 2 to
        // 5 after the width and height.
        int[] swipeEdges = SystemBarsRule.swipeEdges(swipe, statusBars, navigationBars, cutoutSides);
        edges[2] = swipeEdges[0];
        edges[3] = swipeEdges[1];
        edges[4] = swipeEdges[2];
        edges[5] = swipeEdges[3];
        edges[6] = swipe;
        // Unchanged edges are not logged again; sendBarEdges then acts only if the earlier send
        // has not succeeded, and it keeps the existing try count.
        if (Arrays.equals(edges, barEdges))
        {
            sendBarEdges();
            return;
        }
        // New edges replace the stored ones and reset the sent flag and the try count, so the game
        // gets them with a full set of retries.
        System.arraycopy(edges, 0, barEdges, 0, 7);
        barEdgesSent = false;
        barEdgesTries = 0;
        Log.i(TAG, "system bars: a swipe from " + swipeEdges[0] + ", " + swipeEdges[1] + ", "
            + swipeEdges[2] + ", " + swipeEdges[3]
            + " px of the left, top, right, bottom edge that goes " + swipe + " px shows them (window "
            + edges[0] + "x" + edges[1] + ")");
        sendBarEdges();
    }

    private void sendBarEdges()
    {
        // Nothing to do once the current edges were delivered or while the activity is finishing.
        if (barEdgesSent || isFinishing())
        {
            return;
        }
        try
        {
            nativeSetSystemBarEdges(barEdges[0], barEdges[1], barEdges[2], barEdges[3],
                barEdges[4], barEdges[5], barEdges[6]);
            barEdgesSent = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            // The library is not loaded yet: try again a little later.
            View decor = getWindow().getDecorView();
            // Removing first keeps at most one retry queued on the decor, even when reportShape
            // calls in between.
            decor.removeCallbacks(resendBarEdges);
            // Pre-increment: the tenth failure makes the count 10 and still posts, and the
            // sixtieth makes it 60 and stops.
            if (++barEdgesTries < BAR_EDGES_MAX_TRIES)
            {
                decor.postDelayed(resendBarEdges, BAR_EDGES_RETRY_MS);
            }
        }
    }

    /** Hides the system bars again after the insets changed. */
    private final Runnable rehideSystemBars = new Runnable()
    {
        @Override
        public void run()
        {
            // The flag clears first, so an insets pass during restoreSystemBars can schedule
            // another rehide.
            rehidePending = false;
            restoreSystemBars(false);
        }
    };

    /** A later try for bars that are still on screen after the first one. */
    private final Runnable retryRehideSystemBars = new Runnable()
    {
        @Override
        public void run()
        {
            // Cleared before the forced cycle runs, so a later pass can queue a new retry.
            retryRehidePending = false;
            restoreSystemBars(true);
        }
    };

    /** Hides bars that a swipe may have shown for a moment. */
    private final Runnable transientRehide = new Runnable()
    {
        @Override
        public void run()
        {
            // Cleared before hiding, so the next edge touch or focus gain can schedule again.
            transientRehidePending = false;
            rehideTransientBars();
        }
    };

    /**
     * Posted by sendBarEdges; a single instance lets removeCallbacks find the queued one.
     */
    private final Runnable resendBarEdges = new Runnable()
    {
        @Override
        public void run()
        {
            sendBarEdges();
        }
    };

    /** Hides the bars again after the recommended accessibility timeout, at least three seconds. */
    private void scheduleTransientRehide(final String cause)
    {
        // A request while one is pending is dropped, keeping the first cause and delay for the
        // log.
        if (transientRehidePending)
        {
            return;
        }
        // The recommended timeout can lengthen the delay for accessibility users, but never below
        // TRANSIENT_HIDE_MS.
        long delay = SystemBarsRule.TRANSIENT_HIDE_MS;
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null)
        {
            delay = Math.max(SystemBarsRule.TRANSIENT_HIDE_MS,
                am.getRecommendedTimeoutMillis((int) SystemBarsRule.TRANSIENT_HIDE_MS,
                    AccessibilityManager.FLAG_CONTENT_CONTROLS));
        }
        // Cause and delay are stored for the log line in rehideTransientBars.
        transientRehidePending = true;
        transientRehideWhy = cause;
        transientRehideMs = delay;
        getWindow().getDecorView().postDelayed(transientRehide, delay);
    }

    private void rehideTransientBars()
    {
        // Returns without logging when the window lacks focus or the keyboard is visible or
        // requested; the pending flag is already clear, so a later trigger can schedule again.
        if (isFinishing() || !hasWindowFocus() || imeVisible || imeRequested)
        {
            return;
        }
        // Before API 30 LegacyWindow.hideSystemBars is tried first and rehideTransient only when
        // it returns false; if both return false nothing is counted or logged.
        if (Build.VERSION.SDK_INT < 30)
        {
            if (!LegacyWindow.hideSystemBars(getWindow()))
            {
                if (!LegacyWindow.rehideTransient(getWindow()))
                {
                    return;
                }
            }
        }
        else
        {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null && insets.isVisible(WindowInsets.Type.ime()))
            {
                return;
            }
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null)
            {
                return;
            }
            // ownShowAt is stamped just before show, so watchSystemBars does not log the bars that
            // appear within OWN_SHOW_MS; hide follows at once.
            ownShowAt = SystemClock.uptimeMillis();
            controller.show(WindowInsets.Type.systemBars());
            hideSystemBars();
        }

        // Every rehide that gets this far is counted. A line is printed when none was logged yet,
        // when EDGE_LOG_MS has passed, or when the cause differs from the last logged one, and the
        // line reports the count since the last line.
        unloggedTransientRehides++;
        long now = SystemClock.uptimeMillis();
        // At most one line a minute for the same cause.
        if (transientLoggedAt == 0 || now - transientLoggedAt >= SystemBarsRule.EDGE_LOG_MS
            || !transientRehideWhy.equals(transientLoggedWhy))
        {
            Log.i(TAG, "system bars: asked for hidden again " + transientRehideMs
                + " ms after " + transientRehideWhy + ", in case a swipe showed them for a moment"
                + " (such bars are not in the app's insets); " + unloggedTransientRehides
                + " time(s) since the last such line");
            transientLoggedAt = now;
            transientLoggedWhy = transientRehideWhy;
            unloggedTransientRehides = 0;
        }
    }

    /**
     * Follows the keyboard and the system bars in the insets; bars on screen, or a keyboard that just
     * closed, schedule hiding the bars again.
     */
    private void watchSystemBars(boolean imeNowVisible, boolean barsNowVisible)
    {
        // barsInInsets starts at -1, so the first call always records the state; it logs unless
        // the activity showed the bars itself moments before.
        if ((barsNowVisible ? 1 : 0) != barsInInsets)
        {
            barsInInsets = barsNowVisible ? 1 : 0;
            // Our own show of the bars is not logged.
            if (SystemClock.uptimeMillis() - ownShowAt >= OWN_SHOW_MS)
            {
                Log.i(TAG, "system bars: " + (barsNowVisible ? "on screen" : "hidden")
                    + " in the insets" + (imeNowVisible ? " (keyboard up)" : ""));
            }
        }
        // Computed before imeVisible changes: true only when the keyboard was last known visible
        // and this report says hidden.
        boolean imeJustClosed = imeVisible && !imeNowVisible;
        if (imeNowVisible != imeVisible)
        {
            imeVisible = imeNowVisible;
            // Any keyboard change resets the forced-rehide count and clears showRequestedAt, so
            // the next showTextInput asks for the keyboard at once.
            forcedRehides = 0;
            showRequestedAt = 0;
            if (!imeNowVisible)
            {
                // imeRequested is cleared only when the keyboard is seen hidden, never when it
                // opens.
                imeRequested = false;
            }
        }
        // While the keyboard shows nothing is scheduled, whatever the bars do; a keyboard that
        // just closed schedules a rehide even if the bars look hidden.
        if (!imeNowVisible && (imeJustClosed || barsNowVisible))
        {
            scheduleRehide();
        }
    }

    private static boolean systemBarsShown(WindowInsets insets)
    {
        return insets.isVisible(WindowInsets.Type.statusBars())
            || insets.isVisible(WindowInsets.Type.navigationBars());
    }

    private void scheduleRehide()
    {
        // Several insets passes within REHIDE_DELAY_MS share a single rehide.
        if (rehidePending)
        {
            return;
        }
        rehidePending = true;
        getWindow().getDecorView().postDelayed(rehideSystemBars, REHIDE_DELAY_MS);
    }

    private void restoreSystemBars(boolean afterRetry)
    {
        // Without focus, e.g. behind a dialog, the bars are left alone; the next focus gain
        // schedules again.
        if (isFinishing() || !hasWindowFocus())
        {
            return;
        }
        if (Build.VERSION.SDK_INT < 30)
        {
            restoreSystemBarsLegacy();
            return;
        }
        View decor = getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        // A visible keyboard also stops the rehide; watchSystemBars schedules another once it
        // closes.
        if (insets != null && insets.isVisible(WindowInsets.Type.ime()))
        {
            return;
        }
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null)
        {
            return;
        }
        // Bars still on screen are shown and hidden again, after a delay that SystemBarsRule sets.
        if (insets != null && systemBarsShown(insets))
        {
            // On the first pass a positive delay from forcedRehideDelay defers to
            // retryRehideSystemBars, which comes back with afterRetry true and forces the cycle
            // then; a zero delay forces it at once.
            long againAfter = SystemBarsRule.forcedRehideDelay(forcedRehides);
            if (againAfter > 0 && !afterRetry)
            {
                // At most one retry is queued; further passes before it runs return without
                // logging.
                if (!retryRehidePending)
                {
                    retryRehidePending = true;
                    decor.postDelayed(retryRehideSystemBars, againAfter);
                    Log.i(TAG, "system bars: still on screen after " + forcedRehides
                        + " re-asks; again in " + againAfter + " ms");
                }
                return;
            }
            // The count grows with each forced cycle, so forcedRehideDelay sees how many ran since
            // the last focus gain or keyboard change.
            forcedRehides++;
            Log.i(TAG, "system bars: on screen"
                + " (status " + insets.isVisible(WindowInsets.Type.statusBars())
                + ", navigation " + insets.isVisible(WindowInsets.Type.navigationBars()) + "),"
                + " hiding them again (" + forcedRehides + ")");
            ownShowAt = SystemClock.uptimeMillis();
            controller.show(WindowInsets.Type.systemBars());
        }
        // Reached both after a forced show and when the bars already look hidden, so the hide
        // request and the swipe behaviour are set again in either case.
        hideSystemBars();
    }

    private void restoreSystemBarsLegacy()
    {
        // Skipped while the keyboard is visible; the log line appears only when
        // LegacyWindow.hideSystemBars returns true.
        if (!imeVisible && LegacyWindow.hideSystemBars(getWindow()))
        {
            Log.i(TAG, "system bars: immersive mode was cleared, hiding them again");
        }
    }

    /** Last reported keyboard bottom; -1 before the first report. */
    private int legacyImeBottom = -1;
    /**
     * Stored with legacyImeBottom, so a height change with the same keyboard bottom is reported
     * too.
     */
    private int legacyImeViewHeight;
    /**
     * Reused on every global layout pass instead of allocating new objects.
     */
    private final Rect legacyVisible = new Rect();
    private final int[] legacyLocation = new int[2];

    /**
     * Measures the keyboard from the window's visible display frame and passes it to the game.
     */
    private void legacyKeyboardChanged()
    {
        View decor = getWindow().getDecorView();
        decor.getWindowVisibleDisplayFrame(legacyVisible);
        decor.getLocationOnScreen(legacyLocation);
        int viewHeight = decor.getHeight();
        // The decor's bottom on screen (its top y plus its height), the visible frame's bottom and
        // the height go to LegacyWindow.keyboardBottom; a result above 0 counts as the keyboard
        // showing.
        int bottom = LegacyWindow.keyboardBottom(
            legacyLocation[1] + viewHeight, legacyVisible.bottom, viewHeight);
        // Global layout fires often, and identical values return without a native call.
        if (bottom == legacyImeBottom && viewHeight == legacyImeViewHeight)
        {
            return;
        }
        // The stored values change only after a successful call, so a pass before the library
        // loads leaves them as they were and the next pass tries again.
        try
        {
            nativeSetImeInsets(bottom, viewHeight, bottom > 0);
        }
        catch (UnsatisfiedLinkError e)
        {
            return; // The game is not loaded yet.
        }
        // Logs only the switch between closed and open, not height changes; the starting -1 and a
        // first result of 0 both count as closed, so no line appears for them.
        if (bottom > 0 != legacyImeBottom > 0)
        {
            Log.i(TAG, "keyboard: " + (bottom > 0
                ? bottom + " of " + viewHeight + " px (visible display frame)" : "closed"));
        }
        legacyImeBottom = bottom;
        legacyImeViewHeight = viewHeight;
        WindowInsets insets = decor.getRootWindowInsets();
        boolean barsShown = insets != null && LegacyWindow.systemBarsShown(insets);
        watchSystemBars(bottom > 0, barsShown);
    }

    private void hideSystemBars()
    {
        if (Build.VERSION.SDK_INT < 30)
        {
            LegacyWindow.hideSystemBars(getWindow());
            return;
        }
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null)
        {
            return;
        }
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets an edge swipe show the bars for a moment
        // without the app's insets changing.
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** When we last showed the bars ourselves, to keep that change out of the log. */
    private long ownShowAt;
    /** The system bars in the last insets: -1 unknown, 0 hidden, 1 on screen. */
    private int barsInInsets = -1;

    // ---- Text input ----

    private TextInputView inputView;
    /**
     * Returned by DisplayShape.watch and unregistered from the DisplayManager in onDestroy.
     */
    private DisplayManager.DisplayListener displayWatch;
    private TextActions textActions;

    /** The voice output routes to choose from. */
    private String[] listVoiceRoutes()
    {
        // The volatile field is read once, so the null check and the call see the same object.
        GameVoiceRoutes routes = voiceRoutes;
        return routes == null ? new String[0] : routes.choices();
    }

    /** The game asks for a voice output route. */
    private void requestVoiceRoute(final String group, final boolean call, final int delayMs)
    {
        // Same single read of the volatile field; with no routes the request is dropped.
        GameVoiceRoutes routes = voiceRoutes;
        if (routes != null)
        {
            routes.request(group, call, delayMs);
        }
    }

    /** Passes the voice route state to the game. */
    void reportVoiceRouteState(int delayMs, int callFast, int callOk, boolean btOn, boolean btReady,
                               int volume)
    {
        // The arguments pass through in order; a call before the library loads is dropped.
        try
        {
            nativeVoiceRouteState(delayMs, callFast, callOk, btOn, btReady, volume);
        }
        catch (UnsatisfiedLinkError e)
        {
            // The game is not loaded yet.
        }
    }

    /**
     * Null for download-screens-only launches; set only in onCreate.
     */
    private volatile GameVoiceRoutes voiceRoutes;
    /**
     * Last keyboard visibility seen by watchSystemBars.
     */
    private boolean imeVisible;
    /** Set while we have asked for the keyboard, until it is hidden. */
    private boolean imeRequested;
    /**
     * Uptime of the last showSoftInput call; 0 lets the next request through at once.
     */
    private long showRequestedAt;

    /**
     * Registered at most once by enableTextInputTest and unregistered in onDestroy.
     */
    private BroadcastReceiver textInputTest;
    private long transientLoggedAt;
    private String transientLoggedWhy;
    private int unloggedTransientRehides;
    private boolean transientRehidePending;
    private String transientRehideWhy;
    private long transientRehideMs;
    /**
     * True from requestPermissions until its result arrives or the request throws.
     */
    private boolean voiceMicrophonePending;
    /**
     * Once set it stays true for this instance, which limits the dialog to a single showing.
     */
    private boolean voiceMicrophoneRequested;

    // ---- From the game thread, through runOnUiThread ----

    /** Shows the keyboard for a field; asks for it again at most every SHOW_REPEAT_MS. */
    public void showTextInput(final int field, final int mode, final int revision, final int seq,
                              final String text, final int selStart, final int selEnd,
                              final int compStart, final int compEnd)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The game's field state is applied before the focus and restart steps, so an
                // input connection created by restartInput starts from the new state.
                inputView.applyNativeState(imm, field, mode, revision, seq, text,
                    selStart, selEnd, compStart, compEnd);
                if (!inputView.isFocused())
                {
                    inputView.requestFocus();
                }
                // restartInput runs only when the keyboard is already bound to the view and its
                // connectedField differs from the view's field.
                if (imm.isActive(inputView) && inputView.connectedField != inputView.field)
                {
                    imm.restartInput(inputView);
                }
                // imeRequested is set on every call, even when the throttle skips showSoftInput,
                // so rehideTransientBars holds off. Example: calls at 1000 and 1100 ms show the
                // keyboard once; a call at 1260 ms shows it again, since 1260 - 1000 >= 250.
                imeRequested = true;
                long now = SystemClock.uptimeMillis();
                if (now - showRequestedAt >= SHOW_REPEAT_MS)
                {
                    showRequestedAt = now;
                    imm.showSoftInput(inputView, 0);
                }
            }
        });
    }

    /**
     * Applies the same state as showTextInput without moving focus, restarting input or asking for
     * the keyboard.
     */
    public void syncTextInput(final int field, final int mode, final int revision, final int seq,
                              final String text, final int selStart, final int selEnd,
                              final int compStart, final int compEnd)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputView.applyNativeState(imm, field, mode, revision, seq, text,
                    selStart, selEnd, compStart, compEnd);
            }
        });
    }

    public void hideTextInput()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // With the keyboard neither visible nor requested there is nothing to hide, and no
                // hide call is made.
                if (isFinishing() || !(imeVisible || imeRequested))
                {
                    return;
                }
                // Clearing both lets the next showTextInput ask for the keyboard at once.
                imeRequested = false;
                showRequestedAt = 0;
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(inputView.getWindowToken(), 0);
            }
        });
    }

    public void showFieldActions(final int fieldId, final int left, final int top,
                                 final int right, final int bottom)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each text-action call checks isFinishing on the UI thread, because the request
                // was posted from the game thread and may run after finishing began.
                if (!isFinishing())
                {
                    textActions.showField(fieldId, left, top, right, bottom);
                }
            }
        });
    }

    public void showLineActions(final String line, final int left, final int top,
                                final int right, final int bottom)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    textActions.showLine(line, left, top, right, bottom);
                }
            }
        });
    }

    public void moveTextActions(final int left, final int top, final int right, final int bottom)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    textActions.move(left, top, right, bottom);
                }
            }
        });
    }

    public void hideTextActions()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    textActions.hide();
                }
            }
        });
    }

    /**
     * Reads the clipboard on the calling thread, unlike setClipboardText, which posts to the UI
     * thread.
     */
    public String clipboardText()
    {
        return TextActions.readClipboard(this);
    }

    public void setClipboardText(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    TextActions.setClipboard(RagnarokActivity.this, text);
                }
            }
        });
    }

    /**
     * Registers the receiver that passes the text input test broadcasts to the text field.
     */
    public void enableTextInputTest()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A second call does nothing while the receiver exists.
                if (textInputTest != null || isFinishing())
                {
                    return;
                }
                textInputTest = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        inputView.test(intent);
                    }
                };
                IntentFilter filter = new IntentFilter(TEXT_INPUT_TEST_ACTION);
                // From API 33 a receiver registered at runtime must state whether it is exported;
                // RECEIVER_EXPORTED lets broadcasts from outside the app reach it.
                if (Build.VERSION.SDK_INT >= 33)
                {
                    registerReceiver(textInputTest, filter, Context.RECEIVER_EXPORTED);
                }
                else
                {
                    registerReceiver(textInputTest, filter);
                }
                Log.i(TAG, "touch-test: text input test broadcasts on");
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // The service, voice routes, display listener and test receiver are all released before
        // super.onDestroy.
        StayConnectedService.stop(this, "the game's activity ended");
        if (voiceRoutes != null)
        {
            voiceRoutes.destroy();
        }
        if (displayWatch != null)
        {
            ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayWatch);
        }
        if (textInputTest != null)
        {
            unregisterReceiver(textInputTest);
            textInputTest = null;
        }
        super.onDestroy();
    }

    public void performLongPressFeedback()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The haptic feedback goes through inputView, the view this activity added on top
                // of the native content.
                inputView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        });
    }

    /** The keyboard's action key: hides the keyboard. */
    void onEditorAction()
    {
        // Does what hideTextInput does, but directly, without posting and without checking that
        // the keyboard is visible or requested.
        imeRequested = false;
        showRequestedAt = 0;
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }
}
