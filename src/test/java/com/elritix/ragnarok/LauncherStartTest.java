/*
 * Runs the launcher past a genuine signing gate and checks its splash, its language picker and the
 * hand-over once the update and patch checks have answered. Two tests keep the update check from
 * finishing by pointing the update config at a loopback socket that accepts connections and never
 * replies, so the splash stays up while they inspect it. tearDown closes that socket, removes the
 * asset overlays and resets the gate. The last test serves real answers from a Loopback server and
 * waits for the hand-over to RagnarokActivity.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's own flow behind the signing check: splash, language, update check, patch gate. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    /** Takes connections and never answers, so that the update check stays open. */
    private ServerSocket silent;

    @After
    public void tearDown() throws Exception {
        // silent is only set by tests that go through startWhileTheUpdateCheckWaits, hence the
        // null check.
        if (silent != null) silent.close();
        Loopback.restoreAssets();
        SigningGate.unchecked();
    }

    private ActivityController<LauncherActivity> startWhileTheUpdateCheckWaits() throws Exception {
        // Port 0 lets the system pick a free port; with a backlog of 50, connections queue up, and
        // since nothing ever calls accept they are never answered.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Loopback.asset(UpdateConfig.ASSET, "manifest=http://127.0.0.1:" + silent.getLocalPort() + "/update.json\n");
        SigningGate.genuine();
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class, LauncherGatesTest.launcherIntent()).setup();
        // Advances the clock 250 ms past the splash delay so that anything scheduled for the end
        // of the splash has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LauncherActivity.SPLASH_DELAY_MS + 250));
        return controller;
    }

    @Test
    public void theSplashShowsItsArtWhileTheUpdateCheckRuns() throws Exception {
        LauncherActivity activity = startWhileTheUpdateCheckWaits().get();
        // The art loads off the main thread; await polls isLoaded for up to ten seconds, and
        // turning false into null keeps it waiting.
        assertNotNull(Loopback.await(() -> GemstoneArt.isLoaded() ? true : null));
        for (String name : new String[] {GemstoneArt.LOGO, GemstoneArt.PANEL, GemstoneArt.BUTTON,
                GemstoneArt.BAR_FRAME, GemstoneArt.BAR_FILL, GemstoneArt.PORING, GemstoneArt.BACKGROUND}) {
            assertNotNull(name, GemstoneArt.get(name));
        }
        UpdateStrings strings = UpdateStrings.forLocale(Locale.ENGLISH);
        List<String> texts = LauncherGatesTest.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(strings.checkingUpdates));
        assertTrue(texts.toString(), texts.contains(strings.versionLabel("1.0")));
        // The language button is expected as the last shown text, ending with the language label.
        assertTrue(texts.toString(), texts.get(texts.size() - 1).endsWith(strings.language));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPickedLanguageIsSavedAndTheScreenIsRebuiltInIt() throws Exception {
        ActivityController<LauncherActivity> controller = startWhileTheUpdateCheckWaits();
        UpdateStrings english = UpdateStrings.forLocale(Locale.ENGLISH);
        View screen = controller.get().getWindow().getDecorView();
        List<String> texts = LauncherGatesTest.texts(screen);
        // Clicks that last text, the language button, which opens an AlertDialog of languages.
        LauncherGatesTest.find(screen, texts.get(texts.size() - 1)).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        // The item index is the tag's position in UpdateStrings.TAGS plus one, so the list carries
        // one entry before the tags: if de sat at index 2, item 3 would be clicked.
        shadowOf(picker).clickOnItem(List.of(UpdateStrings.TAGS).indexOf("de") + 1);
        // Gives the rebuilt screen its splash delay again before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LauncherActivity.SPLASH_DELAY_MS + 250));

        Context app = RuntimeEnvironment.getApplication();
        assertEquals("de", StartLanguage.choice(app));
        // controller.get() is expected to return the rebuilt screen, whose texts must now be
        // German and no longer hold the English checking text.
        LauncherActivity rebuilt = controller.get();
        List<String> german = LauncherGatesTest.texts(rebuilt.getWindow().getDecorView());
        assertTrue(german.toString(), german.contains(UpdateStrings.forLocale(Locale.GERMAN).checkingUpdates));
        assertTrue(german.toString(), !german.contains(english.checkingUpdates));
    }

    @Test
    public void withNoUpdateThePatchGateHandsOverToTheDataPhase() throws Exception {
        try (Loopback server = new Loopback()) {
            // The manifest offers versionCode 1, which the test expects to yield no update, so its
            // apk entry never comes into play.
            server.answer("/update.json", 200, "{\"schema\":1,\"packageName\":\"com.elritix.ragnarok\","
                    + "\"versionCode\":1,\"versionName\":\"1.0\",\"apk\":{\"url\":\"app.apk\",\"size\":100,"
                    + "\"sha256\":\"" + "0".repeat(64) + "\"}}");
            // The list names levels 3 and 9, and the level file below records 3, so 9 is still
            // owed and the gate must go to the data phase.
            server.answer("/patch/list.txt", 200, "3 a.gpf\n9 b.gpf\n");
            // signature=off is expected to let the unsigned manifest through.
            Loopback.asset(UpdateConfig.ASSET, "manifest=" + server.url("/update.json") + "\nsignature=off\n");
            Loopback.asset(ServerProfile.ASSET, "[freya]\nname=Freya\nlist=" + server.url("/patch/list.txt")
                    + "\nfiles=" + server.url("/patch/") + "\n");
            Context app = RuntimeEnvironment.getApplication();
            File data = PatchCheck.dataDirectory(app);
            data.mkdirs();
            // The marker and the level file make the data directory look installed; the level's
            // first byte carries the value 3.
            Files.write(new File(data, PatchCheck.MARKER).toPath(), "version=1\n".getBytes());
            Files.write(new File(data, PatchCheck.LEVEL_FILE).toPath(), new byte[] {3, 0, 0, 0});
            SigningGate.genuine();

            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class,
                    LauncherGatesTest.launcherIntent().putExtra("args", "-server 2")).setup().get();
            // The hand-over comes only after both background checks have answered, so the test
            // polls for the started activity.
            Intent next = Loopback.await(() -> shadowOf(activity).getNextStartedActivity());
            // The two checks run side by side.
            assertEquals(Set.of("/update.json", "/patch/list.txt"), Set.of(server.next().path, server.next().path));
            assertNotNull(next);
            assertEquals(RagnarokActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("com.elritix.ragnarok.DATA_PHASE", false));
            // The args extra must reach the game activity unchanged.
            assertEquals("-server 2", next.getStringExtra("args"));
            assertTrue(activity.isFinishing());
        }
    }
}
