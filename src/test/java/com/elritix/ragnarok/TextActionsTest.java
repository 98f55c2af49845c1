/*
 * Drives the app's text action bar with the same NativeGame.call requests the game makes. It reads
 * results from two places: the labels on screen, and NativeGame.sent, the lines the app sends
 * back. Each test resets NativeGame and sets the signing verdict to GENUINE before
 * RagnarokActivity is built, so the activity starts past the signer check. After every game call
 * the main looper is idled, so the posted UI work and replies have happened before anything is
 * asserted.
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
import com.elritix.standin.NativeGame;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's text actions, driven as the game drives them, with the native game's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TextActionsTest {
    private RagnarokActivity game;
    private View screen;

    @Before
    public void setUp() {
        // Done before the activity starts so nothing from an earlier test is already recorded when
        // this one begins.
        NativeGame.reset();
        // Has to come before building the activity; otherwise its start would run the real signer
        // check.
        SigningGate.genuine();
        game = Robolectric.buildActivity(RagnarokActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RagnarokActivity.class)).setup().get();
        screen = game.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // Forgets the GENUINE verdict so it cannot carry into other test classes.
        SigningGate.unchecked();
    }

    private void idle() {
        // Runs the tasks posted to the main looper; without it the bar would not appear and taps
        // would not reach the game.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game focuses field 7 with text and a selection, then asks for its actions. */
    private void field(int mode, String text, int selStart, int selEnd) {
        // Focuses field 7 with the given mode, text and selection, then asks for its action bar.
        NativeGame.call("showTextInput", 7, mode, 1, 0, text, selStart, selEnd, -1, -1);
        NativeGame.call("showFieldActions", 7, 100, 300, 400, 340);
        idle();
    }

    private void tap(String label) {
        LauncherGatesTest.find(screen, label).performClick();
        idle();
    }

    private String fieldText() {
        List<String> sent = NativeGame.sent;
        String last = null;
        // Keeps the last imeState line for field 7, which reflects the most recent edit; null if
        // none was sent.
        for (String line : sent) if (line.startsWith("imeState 7 ")) last = line;
        return last;
    }

    @Test
    public void eachActionChangesTheFieldAndTheClipboard() {
        TextActions.setClipboard(game, "from\nthe clipboard");
        // The selection 0 to 5 covers "hello".
        field(TextInputView.MODE_PLAIN, "hello world", 0, 5);
        List<String> offered = LauncherGatesTest.texts(screen);
        assertTrue(offered.toString(), offered.containsAll(List.of("Paste", "Copy", "Cut", "Select all")));

        // Copy puts only the selected text on the clipboard, closes the bar and tells the game
        // textActionsClosed.
        tap("Copy");
        assertEquals("hello", NativeGame.call("clipboardText"));
        assertNull(LauncherGatesTest.find(screen, "Copy"));
        assertTrue(NativeGame.sent.contains("textActionsClosed"));

        // Every action closes the bar, so it is reopened before the next one.
        NativeGame.call("showFieldActions", 7, 100, 300, 400, 340);
        idle();
        tap("Cut");
        assertEquals("hello", NativeGame.call("clipboardText"));
        // Cutting "hello" leaves " world" with the caret at 0; the double space in the expected
        // line is the separator plus the text's leading space.
        assertTrue(fieldText(), fieldText().startsWith("imeState 7 1 1  world 0 0 "));

        NativeGame.call("setClipboardText", "a\nb");
        NativeGame.call("showFieldActions", 7, 100, 300, 400, 340);
        idle();
        // The three pasted characters go in at the caret, so the caret ends at 3.
        tap("Paste");
        // Each edit is based on the revision that the game's acknowledgement of the last one gave.
        assertTrue(fieldText(), fieldText().startsWith("imeState 7 2 2 a b world 3 3 "));

        NativeGame.call("showFieldActions", 7, 100, 300, 400, 340);
        idle();
        tap("Select all");
        // Select all spans the whole nine-character text, 0 to 9, at the next revision.
        assertTrue(fieldText(), fieldText().startsWith("imeState 7 3 3 a b world 0 9 "));
    }

    @Test
    public void aPasswordOffersNoCopyAndALineOffersOnlyCopy() {
        // For a password field, Select all is offered but Copy and Cut are withheld.
        field(TextInputView.MODE_PASSWORD, "secret", 0, 3);
        List<String> offered = LauncherGatesTest.texts(screen);
        assertTrue(offered.toString(), offered.contains("Select all"));
        assertFalse(offered.contains("Copy") || offered.contains("Cut"));
        // Hides the field's bar before a line's bar is shown.
        NativeGame.call("hideTextActions");
        idle();

        // A chat line's bar offers Copy but no Paste.
        NativeGame.call("showLineActions", "a line of chat", 10, 20, 200, 60);
        idle();
        assertFalse(LauncherGatesTest.texts(screen).contains("Paste"));
        // Moved with its line, the bar stands above the line where there is room.
        NativeGame.call("moveTextActions", 10, 300, 200, 340);
        idle();
        View bar = (View) LauncherGatesTest.find(screen, "Copy").getParent();
        // A top of 300 minus the bar's measured height puts the bar flush above the moved line's
        // top edge.
        assertEquals(300 - bar.getMeasuredHeight(), bar.getY(), 0f);
        tap("Copy");
        assertEquals("a line of chat", NativeGame.call("clipboardText"));
    }
}
