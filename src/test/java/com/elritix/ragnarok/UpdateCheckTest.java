/*
 * Tests the launcher's update check against a Loopback server that serves update.json. launch
 * writes an update.ini asset holding the manifest URL and the signature policy, then starts
 * LauncherActivity. It returns the activity the launcher starts next: UpdateActivity when an
 * update is offered, RagnarokActivity otherwise. The static helpers launch, opens, texts and click
 * are also used by UpdateInstallTest. tearDown closes the server, restores the assets and the
 * signing gate, and resets the accepted key list, since one test replaces that list through
 * reflection.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check from the launcher against update.json on loopback, and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Loopback server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so answers and recorded requests never leak between tests.
        server = new Loopback();
        SigningGate.genuine();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Loopback.restoreAssets();
        SigningGate.unchecked();
        // Puts UpdateSignature's accepted keys back to those parsed from ACCEPTED_KEYS, undoing
        // any trustOnly call.
        trustOnly(UpdateSignature.parseKeys(UpdateSignature.ACCEPTED_KEYS));
    }

    /** Starts the launcher with update.ini pointed at the server, and gives the screen it started next. */
    static Intent launch(Loopback server, String policy) throws Exception {
        // The policy takes the values off, optional or required in these tests.
        Loopback.asset(UpdateConfig.ASSET, "manifest=" + server.url("/update.json") + "\nsignature=" + policy + "\n");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, LauncherGatesTest.launcherIntent())
                .setup().get();
        // The launcher decides asynchronously, so the test waits until it has started something.
        return Loopback.await(() -> shadowOf(launcher).getNextStartedActivity());
    }

    static boolean opens(Intent intent, Class<? extends Activity> screen) {
        // A null intent counts as no match, so a launcher that started nothing fails the assertion
        // instead of throwing.
        return intent != null && screen.getName().equals(intent.getComponent().getClassName());
    }

    static List<String> texts(Activity activity) {
        return LauncherGatesTest.texts(activity.getWindow().getDecorView());
    }

    static void click(Activity activity, String label) {
        LauncherGatesTest.find(activity.getWindow().getDecorView(), label).performClick();
    }

    private static void trustOnly(List<PublicKey> keys) {
        try {
            // The nested Keys class is reached by its binary name, and its ACCEPTED field is
            // replaced through SigningGate.setStatic.
            SigningGate.setStatic(Class.forName(UpdateSignature.class.getName() + "$Keys"), "ACCEPTED", keys);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anOptionalUpdateSpeaksThePickedLanguageAndLaterGoesThroughThePatchGate() throws Exception {
        // German is chosen before the launch so the offer picks the German release notes.
        StartLanguage.choose(RuntimeEnvironment.getApplication(), "de");
        server.answer("/update.json", 200, UpdateManifestTest.json(
                "\"releaseNotes\":{\"en\":\"Fixes\",\"de\":\"Fehlerbehebungen\"},", "app.apk", UpdateManifestTest.SHA));
        Intent offer = launch(server, "optional");
        assertTrue(opens(offer, UpdateActivity.class));
        // The default of true makes a missing extra fail, so the test proves the offer is really
        // optional.
        assertFalse(offer.getBooleanExtra(UpdateActivity.EXTRA_MANDATORY, true));

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, offer).setup().get();
        UpdateStrings german = UpdateStrings.forLocale(Locale.GERMAN);
        List<String> texts = texts(screen);
        assertTrue(texts.toString(), texts.contains(german.titleAvailable));
        // The line compares the installed version 1.0 (code 1) with the offered 1.7 (code 7).
        assertTrue(texts.toString(), texts.contains(german.versions(german.version("1.0", 1), german.version("1.7", 7))));
        assertTrue(texts.toString(), texts.contains("Fehlerbehebungen"));
        assertTrue(texts.toString(), texts.contains(german.update));

        // In portrait, measured for its natural height, the panel takes it; a title fitted to a narrow
        // width stays fitted when it shows as a warning.
        UpdateScreen portrait = new UpdateScreen(screen, german);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int narrow = MeasureSpec.makeMeasureSpec(180, MeasureSpec.EXACTLY);
        View panel = ((ViewGroup) portrait.root).getChildAt(0);
        ((GemstoneFrame.Scalable) panel).setUnit(1f, true);
        // Width exactly 800 and height unspecified, so the panel is measured at its natural
        // height.
        panel.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), unspecified);
        assertTrue(panel.getMeasuredHeight() > 0);
        portrait.title.setText(german.titleAvailable);
        portrait.title.measure(narrow, unspecified);
        float fitted = portrait.title.getTextSize();
        // A size below 56 shows the title shrank to fit the 180-pixel width.
        assertTrue(fitted < 56);
        portrait.title.setWarning(true);
        portrait.title.measure(narrow, unspecified);
        // Turning the warning on and measuring again must keep the fitted size.
        assertEquals(fitted, portrait.title.getTextSize(), 0f);

        // Later skips the update, shows the patch check, and then starts the game.
        click(screen, german.later);
        assertTrue(texts(screen).contains(german.checkingPatches));
        assertTrue(opens(Loopback.await(() -> shadowOf(screen).getNextStartedActivity()), RagnarokActivity.class));
    }

    @Test
    public void aMandatoryFlagOrMinimumLeavesOnlyExit() throws Exception {
        server.answer("/update.json", 200, UpdateManifestTest.json("\"mandatory\":true,", "app.apk", UpdateManifestTest.SHA));
        Intent flagged = launch(server, "optional");
        assertTrue(flagged.getBooleanExtra(UpdateActivity.EXTRA_MANDATORY, false));
        // minimumVersionCode 2 exceeds the installed code 1, so the update is mandatory even with
        // no flag.
        server.answer("/update.json", 200, UpdateManifestTest.json("\"minimumVersionCode\":2,", "app.apk", UpdateManifestTest.SHA));
        Intent belowMinimum = launch(server, "optional");
        assertTrue(belowMinimum.getBooleanExtra(UpdateActivity.EXTRA_MANDATORY, false));

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, belowMinimum).setup().get();
        UpdateStrings english = UpdateStrings.forLocale(Locale.ENGLISH);
        List<String> texts = texts(screen);
        assertTrue(texts.toString(), texts.contains(english.titleRequired));
        // A required update offers no Later.
        assertFalse(texts.toString(), texts.contains(english.later));
        click(screen, english.exit);
        assertTrue(screen.isFinishing());
        // Exit finishes the screen without starting anything.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aCachedMandatoryUpdateStandsOfflineUntilTheServerWithdrawsIt() throws Exception {
        server.answer("/update.json", 200, UpdateManifestTest.json("\"mandatory\":true,", "app.apk", UpdateManifestTest.SHA));
        // The default of true makes the assertion prove this answer came from the network.
        Intent fresh = launch(server, "off");
        assertTrue(opens(fresh, UpdateActivity.class));
        assertFalse(fresh.getBooleanExtra(UpdateActivity.EXTRA_FROM_CACHE, true));
        // With signatures off no .sig is asked for.
        assertEquals("/update.json", server.next().path);
        // With the off policy, update.json is the only request; no .sig is fetched.
        assertTrue(server.quiet());

        // With the server failing, the cached mandatory manifest is still offered, marked as from
        // cache.
        server.answer("/update.json", 503, "");
        Intent offline = launch(server, "off");
        assertTrue(opens(offline, UpdateActivity.class));
        assertTrue(offline.getBooleanExtra(UpdateActivity.EXTRA_FROM_CACHE, false));
        assertTrue(offline.getBooleanExtra(UpdateActivity.EXTRA_MANDATORY, false));

        // A 410 withdraws the update: the cached body is deleted and the game starts. A later 503
        // then finds no cache, so the game starts again.
        server.answer("/update.json", 410, "");
        assertTrue(opens(launch(server, "off"), RagnarokActivity.class));
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getSharedPreferences(UpdateChecker.PREFS, Context.MODE_PRIVATE).contains(UpdateChecker.PREF_BODY));
        server.answer("/update.json", 503, "");
        assertTrue(opens(launch(server, "off"), RagnarokActivity.class));
    }

    @Test
    public void theSignaturePolicyDecidesWhichUpdateJsonCounts() throws Exception {
        // An unsigned manifest is accepted under optional but rejected under required.
        String json = UpdateManifestTest.json("", "app.apk", UpdateManifestTest.SHA);
        server.answer("/update.json", 200, json);
        assertTrue(opens(launch(server, "optional"), UpdateActivity.class));
        assertTrue(opens(launch(server, "required"), RagnarokActivity.class));

        KeyPair keys = UpdateSignatureTest.keyPair();
        // ISO-8859-1 maps each byte to one char, so the signature bytes survive being held in a
        // String.
        String signature = new String(UpdateSignatureTest.sign(keys, json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
        server.answer("/update.json.sig", 200, signature);
        // Signed, but not by a key that the app trusts.
        assertTrue(opens(launch(server, "optional"), RagnarokActivity.class));
        // The app's keys plus the test's public key, so the same signature now verifies under
        // required.
        List<PublicKey> trusted = new ArrayList<>(UpdateSignature.parseKeys(UpdateSignature.ACCEPTED_KEYS));
        trusted.add(keys.getPublic());
        trustOnly(trusted);
        assertTrue(opens(launch(server, "required"), UpdateActivity.class));
    }

    @Test
    public void aPlayStoreInstallIsSentToTheStore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Records the Play Store as the app's install source.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), InstallSource.PLAY_STORE, InstallSource.PLAY_STORE);
        server.answer("/update.json", 200, UpdateManifestTest.json("", "app.apk", UpdateManifestTest.SHA));
        Intent offer = launch(server, "optional");
        // An install from the store is offered through the store channel rather than the APK
        // download.
        assertEquals(UpdateCheckResult.Channel.PLAY_STORE.name(), offer.getStringExtra(UpdateActivity.EXTRA_CHANNEL));

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, offer).setup().get();
        UpdateStrings english = UpdateStrings.forLocale(Locale.ENGLISH);
        assertTrue(texts(screen).toString(), texts(screen).contains(english.playNotice));
        // Update opens the store's details page for this package, limited to the store app.
        click(screen, english.update);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertEquals(InstallSource.PLAY_STORE, store.getPackage());
    }
}
