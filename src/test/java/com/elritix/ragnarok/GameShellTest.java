/*
 * Starts RagnarokActivity the way GameLauncher does and drives it as the native game would.
 * NativeGame.call invokes the app's entry points by name, and NativeGame.sent collects each
 * message the app sends back as a string for the tests to compare. The tests cover lifecycle and
 * crash tests, the download-phase orientation, window shape, bars, refresh rates, gesture
 * exclusion, text editing with revisions, voice routes, the microphone permission, the stream
 * indicator and the stay-connected service. Tests also set NativeGame fields (streamFetches,
 * streamedBytes, sessionLive) that the app reads. setUp clears static state left by earlier tests,
 * and tearDown destroys a live activity and restores the default crash handler.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.window.WindowOnBackInvokedDispatcher;
import com.elritix.standin.NativeGame;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The game's activity as the native game drives it, through the native game's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    private ActivityController<RagnarokActivity> controller;
    private RagnarokActivity game;
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUp() {
        // The default uncaught-exception handler is saved here and restored in tearDown, so a
        // handler set during a test does not outlive it.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        NativeGame.reset();
        SigningGate.genuine();
        // What earlier tests left: the last shape sent, an earlier app's power watch, the crash url.
        SigningGate.setStatic(DisplayShape.class, "sent", null);
        SigningGate.setStatic(PowerWatch.class, "watching", null);
        SigningGate.setStatic(CrashReporter.class, "urlRead", null);
        SigningGate.freshDevice();
        // Robolectric's manifest reader drops the manifest's enableOnBackInvokedCallback.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // As on a device, an activity has the display of its own context.
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void tearDown() {
        // controller is null if a test never started the game. The lifecycle test destroys the
        // game itself, so it is not torn down twice.
        if (controller != null && !game.isDestroyed()) controller.pause().stop().destroy();
        System.clearProperty("robolectric.createActivityContexts");
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        SigningGate.unchecked();
        SigningGate.freshDevice();
    }

    /** Starts the game as the launcher does, and gives it the window's focus. */
    private void start(Bundle extras, boolean dataPhase) {
        // A plain activity plays the launcher. GameLauncher must start the game and finish it, and
        // that start's intent, with its extras, is what builds the game.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        if (dataPhase) GameLauncher.startDataPhase(launcher, extras);
        else GameLauncher.startGame(launcher, extras);
        assertTrue(launcher.isFinishing());
        controller = Robolectric.buildActivity(RagnarokActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().windowFocusChanged(true);
        game = controller.get();
        idle(Duration.ofMillis(100));
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static Bundle args(String args) {
        Bundle extras = new Bundle();
        extras.putString(RagnarokActivity.EXTRA_ARGS, args);
        return extras;
    }

    /** Whether a window of its own over the game's, such as a popup, shows a view of that class. */
    private boolean shows(Class<? extends View> view) {
        // Each popup is its own root in the window manager. The game's decor view is skipped, and
        // the popup's content is the root's first child.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (root != game.getWindow().getDecorView() && root instanceof ViewGroup
                    && view.isInstance(((ViewGroup) root).getChildAt(0))) return true;
        }
        return false;
    }

    @Test
    public void theGameStartsFromTheLauncherAndLivesThroughPauseResumeAndDestroy() {
        start(null, false);

        assertEquals(false, NativeGame.call("isDataPhaseLaunch"));
        assertEquals(1, NativeGame.call("autoHuntEnvironment"));
        String setup = (String) NativeGame.call("crashSetup");
        // The newlines on both sides make each key=value a whole line of the setup text.
        assertTrue(setup, setup.contains("\npackage=com.elritix.ragnarok\nversionName=1.0\nversionCode=1\n"));
        // The native crash test lets the looper idle without error. The java one posts work that
        // throws once the looper runs it, with a message starting "crash-test=java".
        NativeGame.call("crashTest", "native");
        idle(Duration.ZERO);
        NativeGame.call("crashTest", "java");
        IllegalStateException crash = assertThrows(IllegalStateException.class, () -> idle(Duration.ZERO));
        assertTrue(crash.getMessage().startsWith("crash-test=java"));

        ((WindowOnBackInvokedDispatcher) game.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher()).getTopCallback().onBackInvoked();
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(game.isFinishing());
        PowerManager power = game.getApplication().getSystemService(PowerManager.class);
        shadowOf(power).setIsPowerSaveMode(true);
        // The broadcast makes PowerWatch read the power manager again, so after idling powerState
        // reports POWER_SAVE.
        game.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idle(Duration.ZERO);
        assertEquals(PowerWatch.POWER_SAVE, NativeGame.call("powerState"));

        controller.pause();
        // NativeGame.sessionLive is left false here, so pausing starts no stay service; the last
        // test sets it.
        assertNull(shadowOf(game.getApplication()).peekNextStartedService());
        controller.stop().restart().resume();
        controller.pause().stop().destroy();
        assertTrue(game.isDestroyed());
        // Destroy still stops StayConnectedService.
        assertEquals(StayConnectedService.class.getName(),
                shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(NativeGame.sent.toString(),
                NativeGame.sent.containsAll(List.of("back", "trimMemory " + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)));
    }

    @Test
    public void theDownloadScreensTurnAnyWayUntilTheGameAsksForLandscape() {
        start(null, true);
        assertEquals(true, NativeGame.call("isDataPhaseLaunch"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, game.getRequestedOrientation());
        assertFalse(shows(RotateHintView.class));

        NativeGame.call("enterGameOrientation");
        idle(Duration.ofMillis(100));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertTrue(shows(RotateHintView.class));
    }

    @Test
    public void theGameLearnsTheWindowsShapeBarsAndDisplayModes() {
        // Two modes share the window's 320×470 size at 60 and 90 Hz, and the third is 640×940 at
        // 120 Hz. refreshRates lists [60, 90], so the 120 Hz mode is left out.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 320, 470, 60f),
                new Display.Mode(2, 320, 470, 90f), new Display.Mode(3, 640, 940, 120f));
        start(args("corner-radius=40 cutout=100,0,220,30"), false);

        // Width and height come first, then each corner as radius, centre x, centre y: 280 = 320 −
        // 40 and 430 = 470 − 40. Then come the cutout count, 1, and its rect from the cutout
        // argument.
        assertTrue(NativeGame.sent.toString(), NativeGame.sent.contains("displayShape [320, 470, "
                + "40, 40, 40, 40, 280, 40, 40, 280, 430, 40, 40, 430, 1, 100, 0, 220, 30]"));
        // The status bar's 24 px at the top; the swipe is 24 dp at density 1.
        assertTrue(NativeGame.sent.contains("barEdges 320 470 0 24 0 0 24"));
        // The bars go once the re-hide that the window's focus queued has run.
        idle(Duration.ofMillis(400));
        WindowInsets insets = game.getWindow().getDecorView().getRootWindowInsets();
        assertFalse(insets.isVisible(WindowInsets.Type.statusBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                game.getWindow().getInsetsController().getSystemBarsBehavior());
        assertTrue(shows(RotateHintView.class));

        assertArrayEquals(new int[] {320, 470}, (int[]) NativeGame.call("windowSize"));
        assertArrayEquals(new int[] {160, 160000, 160000, 160}, (int[]) NativeGame.call("displayDensity"));
        assertArrayEquals(new int[] {60, 90}, (int[]) NativeGame.call("refreshRates"));
        assertEquals(60, NativeGame.call("currentRefreshRate"));
        // Asking for 75 Hz, between the listed 60 and 90, ends on mode id 1, the 60 Hz mode.
        NativeGame.call("setPreferredFrameRate", 75);
        idle(Duration.ZERO);
        assertEquals(1, game.getWindow().getAttributes().preferredDisplayModeId);

        View decor = game.getWindow().getDecorView();
        // The joystick's rect becomes the decor's only gesture exclusion, and an all-zero rect
        // clears it.
        NativeGame.call("setJoystickGestureExclusion", 0, 200, 120, 470);
        idle(Duration.ZERO);
        assertEquals(List.of(new Rect(0, 200, 120, 470)), decor.getSystemGestureExclusionRects());
        NativeGame.call("setJoystickGestureExclusion", 0, 0, 0, 0);
        idle(Duration.ZERO);
        assertTrue(decor.getSystemGestureExclusionRects().isEmpty());

        // The re-hide that the window's focus queued goes first; a touch at the edge queues the next.
        idle(Duration.ofSeconds(3));
        ShadowLog.clear();
        NativeGame.call("onSystemBarEdgeTouch", 2);
        // 3100 ms is just past the 3000 ms delay the log line names, so by then the re-hide has
        // run and logged.
        idle(Duration.ofMillis(3100));
        assertTrue(ShadowLog.getLogsForTag("RagnarokClient").stream().anyMatch(log -> log.msg.startsWith(
                "system bars: asked for hidden again 3000 ms after a mouse at the screen's top or bottom edge")));
    }

    /** An input method that is active for every view, as on a device, and counts its restarts. */
    @Implements(InputMethodManager.class)
    public static class ActiveKeyboard extends ShadowInputMethodManager {
        /**
         * Static so the test can zero it and read it; it is not reset between tests by itself.
         */
        static int restarts;

        @Implementation
        @Override
        protected boolean isActive(View view) { return true; }

        @Implementation
        @Override
        protected void restartInput(View view) { restarts++; }
    }

    @Test
    @Config(shadows = ActiveKeyboard.class)
    public void theKeyboardEditsTheGamesFieldAndTheGameAcknowledgesEachEdit() {
        start(null, false);
        InputMethodManager keyboard = game.getSystemService(InputMethodManager.class);
        // Before any field is shown the keyboard is hidden and its inset edge sits at the window's
        // full 470 px height.
        assertTrue(NativeGame.sent.contains("imeInsets 0 470 false"));

        NativeGame.call("showTextInput", 7, TextInputView.MODE_CHAT, 1, 0, "hi", 2, 2, -1, -1);
        idle(Duration.ZERO);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // Lets TEXT_INPUT_TEST_ACTION broadcasts commit, compose, send and dump through the input
        // connection.
        NativeGame.call("enableTextInputTest");
        idle(Duration.ZERO);
        game.sendBroadcast(new Intent(RagnarokActivity.TEXT_INPUT_TEST_ACTION).putExtra("commit", " there"));
        idle(Duration.ZERO);
        game.sendBroadcast(new Intent(RagnarokActivity.TEXT_INPUT_TEST_ACTION).putExtra("commit", "!")
                .putExtra("send", true).putExtra("dump", true));
        idle(Duration.ZERO);
        // The second edit is based on the revision that the game's acknowledgement of the first gave.
        assertEquals(List.of("imeState 7 1 1 hi there 8 8 -1 -1 c6: there", "imeState 7 2 2 hi there! 9 9 -1 -1 c1:!",
                "sendAction", "inputDump"), NativeGame.sent.subList(NativeGame.sent.size() - 4, NativeGame.sent.size()));

        // A frame of the game that predates the edit in flight is not applied over it.
        game.sendBroadcast(new Intent(RagnarokActivity.TEXT_INPUT_TEST_ACTION).putExtra("compose", "x"));
        // The sync carries the older text "old" while the composed "x" is in flight, so it is
        // dropped. The commit of "?" then replaces the composing "x", giving "hi there!?" at 10
        // and revision 4 4.
        NativeGame.call("syncTextInput", 7, TextInputView.MODE_CHAT, 3, 2, "old", 3, 3, -1, -1);
        idle(Duration.ZERO);
        game.sendBroadcast(new Intent(RagnarokActivity.TEXT_INPUT_TEST_ACTION).putExtra("commit", "?"));
        idle(Duration.ZERO);
        assertEquals("imeState 7 4 4 hi there!? 10 10 -1 -1 c1:?", NativeGame.sent.get(NativeGame.sent.size() - 1));

        NativeGame.call("setClipboardText", "copied");
        idle(Duration.ZERO);
        assertEquals("copied", NativeGame.call("clipboardText"));
        NativeGame.call("performLongPressFeedback");
        NativeGame.call("hideTextInput");
        idle(Duration.ZERO);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The connected field turns into a password field: the keyboard restarts with its new type.
        TextInputView input = ReflectionHelpers.getField(game, "inputView");
        input.onCreateInputConnection(new EditorInfo());
        ActiveKeyboard.restarts = 0;
        NativeGame.call("syncTextInput", 7, TextInputView.MODE_PASSWORD, 5, 4, "pw", 2, 2, -1, -1);
        idle(Duration.ZERO);
        assertEquals(1, ActiveKeyboard.restarts);
    }

    @Test
    public void theGameListsAndTakesVoiceRoutesAndAsksForTheMicrophone() {
        start(null, false);
        AudioManager audio = game.getSystemService(AudioManager.class);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        shadowOf(audio).addOutputDevice(speaker, false);
        shadowOf(audio).addOutputDevice(headphones, true);
        idle(Duration.ZERO);

        // Routes come as id and label pairs: system and its label, then the speaker, then the
        // headphones, for six strings. routes[2] is the speaker's id.
        String[] routes = (String[]) NativeGame.call("listVoiceRoutes");
        assertEquals(Arrays.toString(routes), 6, routes.length);
        assertEquals(List.of("system", "System default"), Arrays.asList(routes).subList(0, 2));
        // Robolectric's devices are outputs alone.
        assertEquals("Phone speaker (output only)", routes[3]);
        assertEquals("Wired headphones (output only)", routes[5]);

        NativeGame.call("requestVoiceRoute", routes[2], true, 4);
        idle(Duration.ZERO);
        // The reply echoes request 4, then reports the chosen device's id. Asking for "system"
        // below gives zeros for the device.
        assertEquals("voiceRouteState 4 -1 " + speaker.getId() + " true false 0",
                NativeGame.sent.get(NativeGame.sent.size() - 1));
        NativeGame.call("requestVoiceRoute", "system", false, 5);
        idle(Duration.ZERO);
        assertEquals("voiceRouteState 5 0 0 false false 0", NativeGame.sent.get(NativeGame.sent.size() - 1));

        // The call returns true once it asks. A denial is reported as "microphone false", and
        // after the grant the resume reports "microphone true".
        assertEquals(true, NativeGame.call("requestVoiceMicrophonePermission"));
        idle(Duration.ZERO);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        game.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("microphone false", NativeGame.sent.get(NativeGame.sent.size() - 1));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertTrue(NativeGame.sent.contains("microphone true"));
    }

    @Test
    public void thePillShowsWhileTheGameStreamsAndGoesWhenItStops() {
        start(null, false);
        // With two fetches and 5 MB streamed, the pill is still hidden at 200 ms and shown by 400
        // ms. Once fetches drop to 0 it stays for another 500 ms and is gone by 900 ms.
        NativeGame.streamFetches = 2;
        NativeGame.streamedBytes = 5_000_000;
        idle(Duration.ofMillis(200));
        assertFalse(shows(StreamIndicatorView.class));
        idle(Duration.ofMillis(200));
        assertTrue(shows(StreamIndicatorView.class));

        NativeGame.streamFetches = 0;
        idle(Duration.ofMillis(500));
        assertTrue(shows(StreamIndicatorView.class));
        idle(Duration.ofMillis(400));
        assertFalse(shows(StreamIndicatorView.class));
    }

    @Test
    public void leavingALiveSessionKeepsItConnectedUntilThePlayerIsBack() {
        start(null, false);
        // A live session makes pause start StayConnectedService. Building and starting the service
        // by hand runs it, so it sends its "on" note.
        NativeGame.sessionLive = true;
        controller.pause();
        Intent stay = shadowOf(game.getApplication()).peekNextStartedService();
        assertEquals(StayConnectedService.class.getName(), stay.getComponent().getClassName());
        Robolectric.buildService(StayConnectedService.class, stay).create().startCommand(0, 1);
        assertTrue(NativeGame.sent.toString(), NativeGame.sent.contains("stayNote stay connected: on (left the game)"));

        // Resuming stops the service. Its end note says 0 s because the clock was not advanced
        // while the game was left.
        controller.resume();
        assertEquals(StayConnectedService.class.getName(),
                shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(NativeGame.sent.toString(),
                NativeGame.sent.contains("stayNote stay connected: ended (the game is back) after 0 s"));
    }
}
