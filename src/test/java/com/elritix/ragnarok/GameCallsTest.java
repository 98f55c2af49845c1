/*
 * Builds RagnarokActivity under Robolectric and makes the native game's calls into the app by name
 * through NativeGame.call. It covers opening links and share sheets, the login screen's corner
 * share, version and pages, redeeming the voice ticket against a local HTTPS Loopback, the device
 * seed, and how EmulatorGuard reads the launcher's judgement. setUp resets NativeGame and marks
 * the signing as genuine before the activity is built. tearDown undoes the signing state, the
 * device judgement and any laid-down assets, so each test starts from the same state.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.provider.Settings;
import android.view.DisplayInfo;
import android.view.RoundedCorner;
import android.view.RoundedCorners;
import com.elritix.standin.NativeGame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The game's other calls into the app, made as the native game makes them, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private ActivityController<RagnarokActivity> controller;
    private RagnarokActivity game;

    @Before
    public void setUp() {
        NativeGame.reset();
        SigningGate.genuine();
        // Set before the activity is built so that game.getDisplay() is the display the corner
        // test later rewrites.
        System.setProperty("robolectric.createActivityContexts", "true");
        controller = Robolectric.buildActivity(RagnarokActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RagnarokActivity.class)).setup();
        game = controller.get();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.createActivityContexts");
        SigningGate.unchecked();
        SigningGate.freshDevice();
        Loopback.restoreAssets();
    }

    /** The activity that the call started once the UI thread has run, or null. */
    private Intent opened() {
        // Starts are posted to the main looper, so it is idled before the queue is read.
        // getNextStartedActivity removes the intent it returns, so each call sees only starts made
        // since the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game).getNextStartedActivity();
    }

    private String stopped(ShadowApplication app) {
        // Takes the next stopped-service intent off the queue and returns its class name, or null
        // when none was stopped.
        Intent stop = app.getNextStoppedService();
        return stop == null ? null : stop.getComponent().getClassName();
    }

    @Test
    public void linksOpenOnlyThePagesTheirRulesAllowWhileTheGameStaysConnected() {
        ShadowApplication app = shadowOf(game.getApplication());
        // An allowed gemstone link opens its page and starts StayConnectedService. The service is
        // stopped only after the activity pauses and resumes, as when the player comes back from
        // the browser.
        NativeGame.call("GrowthLink.open", game, "gemstone", "https://game-a.example/i/AB_12");
        assertEquals("https://game-a.example/i/AB_12", opened().getDataString());
        // peek leaves the start in the queue; only the stop queue is drained below.
        assertEquals(StayConnectedService.class.getName(), app.peekNextStartedService().getComponent().getClassName());
        assertNull(stopped(app));
        controller.pause().resume();
        assertEquals(StayConnectedService.class.getName(), stopped(app));

        // An empty link for freya opens that server's fixed page, with the server name as a query
        // value.
        NativeGame.call("GrowthLink.open", game, "freya", "");
        assertEquals("https://chat.example/wheel?server=freya", opened().getDataString());
        // This and the next two calls must all be refused: the gemstone link with an extra query,
        // the gemstone link under freya, and odin with an empty link. opened() returns the first
        // start, so null means none of the three started an activity.
        NativeGame.call("GrowthLink.open", game, "gemstone", "https://game-a.example/i/AB_12?ref=1");
        NativeGame.call("GrowthLink.open", game, "freya", "https://game-a.example/i/AB_12");
        NativeGame.call("GrowthLink.open", game, "odin", "");
        assertNull(opened());

        NativeGame.call("GrowthLink.share", game, "Join me on Gemstone: AB_12");
        // Shared text goes out in a chooser that wraps an intent carrying the text as EXTRA_TEXT.
        Intent chooser = opened();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join me on Gemstone: AB_12",
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        // Text containing a line break is not shared.
        NativeGame.call("GrowthLink.share", game, "two\nlines");
        assertNull(opened());

        String item = "https://ratemyragnarok.com/database/items/";
        // With the flag true, the trailing slash before the query is dropped ("501/?mode=renewal"
        // becomes "501?mode=renewal"), and the path id must match the given 501.
        NativeGame.call("ItemLink.open", game, item + "501/?mode=renewal", 501, true);
        assertEquals(item + "501?mode=renewal", opened().getDataString());
        // "0501" does not match id 501, and the next call's mode=other is not accepted, so neither
        // link opens.
        NativeGame.call("ItemLink.open", game, item + "0501", 501, false);
        NativeGame.call("ItemLink.open", game, item + "501?mode=other", 501, false);
        assertNull(opened());

        // With no browser the stay that started for the page ends at once.
        app.checkActivities(true);
        // checkActivities(true) makes the start fail because no activity resolves the link. The
        // stay service that was started for it is therefore stopped straight away.
        NativeGame.call("ItemLink.open", game, item + "501", 501, false);
        assertNull(opened());
        assertEquals(StayConnectedService.class.getName(), stopped(app));
    }

    @Test
    public void theLoginScreenMeasuresTheCornersNamesTheVersionAndOpensPages() {
        // The display starts with no rounded corners, so the share is 0.
        assertEquals(0f, (Float) NativeGame.call("LoginScreen.cornerShare", game), 0f);
        DisplayInfo info = new DisplayInfo();
        game.getDisplay().getDisplayInfo(info);
        // Each corner is given as position, radius, then centre x and y. The later expected 64/320
        // = 0.2 ties the result to the 64 px bottom radii over the 320 px display width.
        info.roundedCorners = new RoundedCorners(new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 40, 40, 40),
                new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 40, 280, 40),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 64, 256, 406),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, 64, 64, 406));
        // changeDisplay on the DisplayManagerGlobal shadow pushes the new info to the display that
        // the activity holds.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, game.getDisplay().getDisplayId()),
                ClassParameter.from(DisplayInfo.class, info));
        assertEquals(64 / 320f, (Float) NativeGame.call("LoginScreen.cornerShare", game), 1e-6f);

        assertEquals("1.0", NativeGame.call("LoginScreen.versionName", game));
        NativeGame.call("LoginScreen.openChangelog", game);
        // openChangelog takes no page argument, so the changelog address is fixed inside the app.
        assertEquals("https://launcher.example/changelog/", opened().getDataString());
        NativeGame.call("LoginScreen.openPage", game, "https://launcher.example/account/");
        assertEquals("https://launcher.example/account/", opened().getDataString());
    }

    @Test
    public void theVoiceTicketIsRedeemedWithItsBearerAndOnlyA200BodyComesBack() throws Exception {
        String session = "https://chat.example/chat/v3/game-voice/session";
        String ticket = "Qm9yZWFsaXMg-XMgYSBnb29k_HBsYWNlIHRvIGh1bnQ";
        // reply is the buffer the body is copied into, and length is a one-slot out parameter for
        // the number of bytes written.
        byte[] reply = new byte[8192];
        int[] length = new int[1];
        // try-with-resources closes the local server even when an assertion fails.
        try (Loopback chat = Loopback.https()) {
            chat.answer("/chat/v3/game-voice/session", 200, "{\"room\":\"prontera\",\"token\":\"v1\"}");
            // The call returns the HTTP status, copies the 200 body into reply and puts the byte
            // count in length[0].
            assertEquals(200, NativeGame.call("redeemGameVoice", session, ticket, reply, length));
            assertEquals("{\"room\":\"prontera\",\"token\":\"v1\"}",
                    new String(reply, 0, length[0], StandardCharsets.UTF_8));
            Loopback.Request redeem = chat.next();
            assertEquals("POST /chat/v3/game-voice/session", redeem.method + " " + redeem.path);
            // The ticket is sent unchanged as the Bearer credential in the Authorization header.
            assertEquals("Bearer " + ticket, redeem.headers.get("Authorization").get(0));

            chat.answer("/chat/v3/game-voice/session", 403, "{\"error\":\"expired\"}");
            // The one worker takes the next call once it is back at its queue; a call before that is refused.
            Thread.sleep(100);
            // A 403 still returns its status, but length[0] drops to 0, so no body is handed back.
            assertEquals(403, NativeGame.call("redeemGameVoice", session, ticket, reply, length));
            assertEquals(0, length[0]);
            // Takes the 403 request off the queue, so quiet() below can only see a request from
            // the next call.
            chat.next();

            // A ticket in plain base64, not base64url, is refused before anything is sent.
            assertEquals(0, NativeGame.call("redeemGameVoice", session, ticket.replace('_', '/'), reply, length));
            assertTrue(chat.quiet());
        }
    }

    @Test
    public void theDeviceSeedComesFromTheAndroidIdOrElseAKeptRandom() {
        // Nulling the static cache makes the next seed call read the Android id again instead of
        // reusing an earlier device.
        SigningGate.setStatic(GepardDeviceId.class, "device", null);
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d41e7a3b8");
        byte[] login = (byte[]) NativeGame.call("GepardDeviceId.seed", game, "login");
        // 33 bytes: the first byte is the kind and 32 bytes follow.
        assertEquals(33, login.length);
        assertEquals(GepardDeviceId.KIND_ANDROID_ID, login[0]);
        // The same purpose gives the same seed and a different purpose a different one. An empty
        // purpose gives null.
        assertArrayEquals(login, (byte[]) NativeGame.call("GepardDeviceId.seed", game, "login"));
        assertFalse(Arrays.equals(login, (byte[]) NativeGame.call("GepardDeviceId.seed", game, "map")));
        assertNull(NativeGame.call("GepardDeviceId.seed", game, ""));

        // The id that many devices share is not used: a random value is kept, and the next process reads it.
        SigningGate.setStatic(GepardDeviceId.class, "device", null);
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        byte[] kept = (byte[]) NativeGame.call("GepardDeviceId.seed", game, "login");
        assertEquals(GepardDeviceId.KIND_KEPT, kept[0]);
        // The kept random value sits in a 32-byte file in the no-backup files directory, which
        // Android's auto backup leaves out.
        assertEquals(32, new File(game.getNoBackupFilesDir(), GepardDeviceId.FILE_NAME).length());
        // Clearing the cache again stands for a new process: the seed must be rebuilt from the
        // file and come out identical.
        SigningGate.setStatic(GepardDeviceId.class, "device", null);
        assertArrayEquals(kept, (byte[]) NativeGame.call("GepardDeviceId.seed", game, "login"));
    }

    /**
     * Forgets the judgement; the app is its own install, as the clone check finds on a phone (under Robolectric
     * the kernel's record of the process is the JVM's, whose uid is not the app's).
     */
    private static void freshEmulator() {
        SigningGate.freshDevice();
        SigningGate.setStatic(EmulatorGuard.class, "clone", new CloneCheck.Result(false, false, "none", "none"));
    }

    @Test
    public void theGameReadsTheLaunchersJudgementOfTheDevice() throws Exception {
        // The launcher reads the application's assets, where a test build's build.ini is laid below.
        System.clearProperty("robolectric.createActivityContexts");
        // The overridden property is the emulator sign here. The guard reports a virtual device
        // and names the product from it.
        ShadowSystemProperties.override("ro.nemu", "1");
        freshEmulator();
        // The launch argument asks for the emulator check to be off. Without a test build,
        // letsLoginThrough stays false, as the asserts below show.
        Intent off = LauncherGatesTest.launcherIntent().putExtra("args", "emulator-check=off");
        LauncherGatesTest.launch(off);
        assertEquals(true, NativeGame.call("EmulatorGuard.isEmulator"));
        assertEquals(true, NativeGame.call("EmulatorGuard.isVirtual"));
        assertEquals("MuMu", NativeGame.call("EmulatorGuard.product"));
        assertEquals(false, NativeGame.call("EmulatorGuard.isCloneOrProfile"));
        assertEquals(false, NativeGame.call("EmulatorGuard.letsLoginThrough"));

        // Only a test build takes the switch.
        Loopback.asset("build.ini", "hardened=0\n");
        freshEmulator();
        LauncherGatesTest.launch(off);
        assertEquals(true, NativeGame.call("EmulatorGuard.isVirtual"));
        assertEquals(true, NativeGame.call("EmulatorGuard.letsLoginThrough"));

        // Before API 33 the main user's own profile group holds user 0: it is a full user, not a profile.
        Object source = ReflectionHelpers.callConstructor(Class.forName(EmulatorGuard.class.getName() + "$CloneSource"),
                ClassParameter.from(android.content.Context.class, game));
        int sdk = android.os.Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 for the userKind call and put back in finally, so later tests
        // see the real level.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        try {
            assertEquals(CloneCheck.USER_FULL, (int) ReflectionHelpers.callInstanceMethod(source, "userKind"));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
