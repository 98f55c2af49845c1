/*
 * Drives LauncherActivity under Robolectric, with blocking extras set on its launcher intent, and
 * reads back what it shows by walking the decor view's text views. The static helpers launch,
 * launcherIntent, texts and find are shared with the other launcher tests. Each test sets the
 * SigningGate state first, and tearDown resets it to unchecked and removes asset overlays, so no
 * test depends on what an earlier one left behind.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher's gates: the signing check, the failed start with its server table. */
@RunWith(RobolectricTestRunner.class)
public class LauncherGatesTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, because the gate is set through static calls and
        // the overlays sit on the shared application's AssetManager.
        SigningGate.unchecked();
        Loopback.restoreAssets();
    }

    static LauncherActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs whatever it posted, so the screen is settled before a test reads it.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
    }

    /** Every text on screen, in view order. */
    static List<String> texts(View view) {
        // Walks depth first, so a parent's own text comes before its children's; a view that is
        // not shown adds nothing, and neither does anything under it, though the walk still
        // descends into it.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Unlike texts, this also matches hidden views; it returns the first exact match in
     * depth-first order, or null when none exists, so a caller that clicks the result fails with a
     * NullPointerException on no match.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withoutAGenuineCertificateOnlyTheNotGenuineScreenShows() {
        // With the gate left unchecked, the launcher must treat the install as not genuine.
        SigningGate.unchecked();
        LauncherActivity activity = launch(launcherIntent());
        // No qualifier is set on this test, so the expected strings are looked up in the device's
        // locale.
        UpdateStrings strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(activity));
        View root = activity.getWindow().getDecorView();
        List<String> texts = texts(root);
        assertTrue(texts.toString(), texts.contains(strings.notGenuine));
        assertTrue(texts.contains(strings.genuineSource));
        // The prefix check accepts NotGenuineScreen itself or any class nested in it as the text's
        // direct parent.
        assertTrue(find(root, strings.notGenuine).getParent().getClass().getName().startsWith(NotGenuineScreen.class.getName()));
        // Nothing may be started on this screen: neither an activity nor a service.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(SignatureGuard.allowsStart(activity));

        // The close button is found by its label in the same locale and must finish the activity.
        find(root, strings.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "de")
    public void aFailedStartNamesTheChosenServerAndOffersAnother() throws Exception {
        // The de qualifier makes the screen German, so the expected sentences are built from the
        // German strings.
        SigningGate.genuine();
        File root = ServerProfile.root(RuntimeEnvironment.getApplication());
        // Records loki as the chosen server; the failure title is expected to name it as Loki.
        Files.write(new File(root, ServerProfile.CHOICE_FILE).toPath(), "loki\n".getBytes());
        LauncherActivity activity = launch(launcherIntent()
                .putExtra(LauncherActivity.EXTRA_BLOCKED, LauncherActivity.BLOCKED_START)
                .putExtra(LauncherActivity.EXTRA_BLOCKED_STEP, "network"));
        UpdateStrings german = UpdateStrings.forLocale(Locale.GERMAN);
        View screen = activity.getWindow().getDecorView();
        List<String> texts = texts(screen);
        assertTrue(texts.toString(), texts.contains("Norvane konnte Loki nicht starten."));
        // The reason for the network step and the offer to choose another server are expected as
        // one text, joined by a space.
        assertTrue(texts.contains(german.startFailedNetwork + " " + german.startFailedChoose));

        find(screen, german.chooseServer).performClick();
        // Choosing another server must leave the ask file in the server root and hand over to
        // RagnarokActivity with the data-phase flag set.
        assertTrue(new File(root, StartFailure.ASK_FILE).isFile());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RagnarokActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.elritix.ragnarok.DATA_PHASE", false));
    }

    @Test
    public void anUnknownStepOnASingleServerTableOffersOnlyLater() throws Exception {
        SigningGate.genuine();
        // The overlay replaces the server table with the single server gemstone, so there is
        // nothing else to choose.
        Loopback.asset(ServerProfile.ASSET, "[gemstone]\nname=Gemstone\n");
        LauncherActivity activity = launch(launcherIntent()
                .putExtra(LauncherActivity.EXTRA_BLOCKED, LauncherActivity.BLOCKED_START)
                .putExtra(LauncherActivity.EXTRA_BLOCKED_STEP, "shader"));
        UpdateStrings english = UpdateStrings.forLocale(Locale.ENGLISH);
        List<String> texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Norvane could not start Gemstone."));
        // An unrecognised step such as shader falls back to the generic reason, paired with the
        // try-later text instead of the choose text.
        assertTrue(texts.toString(), texts.contains(english.startFailedOther + " " + english.startFailedLater));
        assertFalse(texts.contains(english.chooseServer));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theVulkanAndGpuScreensGiveTheirReasonsAndStartNothing() {
        SigningGate.genuine();
        // The default uncaught-exception handler is saved here and put back in finally, so a
        // handler installed during these launches does not outlast this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        UpdateStrings strings = UpdateStrings.forLocale(Locale.ENGLISH);
        try {
            // Each row holds the blocked-screen extra, then the reason line and the hint line
            // expected on that screen.
            String[][] screens = {
                {LauncherActivity.BLOCKED_VULKAN, strings.noVulkan, strings.noVulkanHint},
                {LauncherActivity.BLOCKED_GPU, strings.gpuDriver, strings.gpuDriverHint}};
            for (String[] screen : screens) {
                LauncherActivity activity = launch(launcherIntent().putExtra(LauncherActivity.EXTRA_BLOCKED, screen[0]));
                View root = activity.getWindow().getDecorView();
                List<String> texts = texts(root);
                assertTrue(texts.toString(), texts.contains(screen[1]) && texts.contains(screen[2]));
                assertNull(shadowOf(activity).getNextStartedActivity());
                find(root, strings.close).performClick();
                assertTrue(activity.isFinishing());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
