package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.elritix.standin.NativeGame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bug report, called as the game calls it, with the panel's name pointed at a loopback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    private RagnarokActivity game;

    @Before
    public void setUp() throws Exception {
        NativeGame.reset();
        SigningGate.genuine();
        game = Robolectric.buildActivity(RagnarokActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RagnarokActivity.class)).setup().get();
        File gemstone = new File(ServerProfile.root(game), "gemstone");
        gemstone.mkdirs();
        // The account line ends in CRLF and the password line in LF, so SavedPassword has to trim
        // the CR: the account bytes player1 then match the user passed below, and hunter2 is what
        // the handoff sends.
        Files.write(new File(gemstone, SavedPassword.FILE).toPath(), "player1\r\nhunter2\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    @After
    public void tearDown() {
        SigningGate.unchecked();
    }

    /** The page that the report opened in the browser. */
    private String opened() throws InterruptedException {
        // Polls for a started VIEW intent and returns its URL; a null from await fails the test.
        String page = Loopback.await(() -> {
            Intent view = shadowOf(game).getNextStartedActivity();
            return view != null && Intent.ACTION_VIEW.equals(view.getAction()) ? view.getDataString() : null;
        });
        if (page == null) throw new AssertionError("no page opened");
        return page;
    }

    @Test
    public void aSavedPasswordLogsInThroughTheHandoff() throws Exception {
        try (Loopback panel = Loopback.https()) {
            panel.answer("/app/handoff", 200, "{\"ok\":true,\"url\":\"https://bugs.panel.example/report?t=42\"}");
            NativeGame.call("BugReport.open", game, "gemstone", "player1".getBytes(StandardCharsets.ISO_8859_1),
                    "wifi".getBytes());
            assertEquals("https://bugs.panel.example/report?t=42", opened());
            Loopback.Request handoff = panel.next();
            assertEquals("POST /app/handoff", handoff.method + " " + handoff.path);
            // Only the prefix is checked: the server, the account and the saved password come
            // first, and further fields may follow.
            assertTrue(handoff.text(), handoff.text().startsWith("server=gemstone&username=player1&password=hunter2&"));
        }
    }

    @Test
    public void withoutASavedPasswordOrAServerTheFormOpens() throws Exception {
        try (Loopback panel = Loopback.https()) {
            // player2 matches no saved account line, so load gives null and the report falls back
            // to the form.
            NativeGame.call("BugReport.open", game, "gemstone", "player2".getBytes(StandardCharsets.ISO_8859_1), null);
            String form = opened();
            assertTrue(form, form.startsWith("https://bugs.panel.example/report?server=gemstone&username=player2&"));

            Thread.sleep(100);
            // An empty server id matches no profile, so no password is looked up and the form
            // carries only the username.
            NativeGame.call("BugReport.open", game, "", "player1".getBytes(StandardCharsets.ISO_8859_1), null);
            form = opened();
            assertTrue(form, form.startsWith("https://bugs.panel.example/report?username=player1&"));
            assertTrue(panel.quiet());
        }
    }
}
