/*
 * Stand-in, not the product: the native game library (libRagnarokClient.so) is not in this
 * repository. This Robolectric shadow takes the place of RagnarokActivity's native methods: it
 * records what the Java side sends, in the order sent, and answers as the game would.
 */
package com.elritix.standin;

import com.elritix.ragnarok.RagnarokActivity;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(RagnarokActivity.class)
public class NativeGame extends NativeActivityStandIn {
    /** What the Java side sent, one line per call: the call's name and its values. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeImeState(int fieldId, int revision, int seq, String text,
            int selStart, int selEnd, int composeStart, int composeEnd, String edits) {
        sent.add("imeState " + fieldId + " " + revision + " " + seq + " " + text + " " + selStart + " " + selEnd
                + " " + composeStart + " " + composeEnd + " " + edits);
    }

    @Implementation
    protected static void nativeTextActionsClosed() {
        sent.add("textActionsClosed");
    }

    @Resetter
    public static void reset() {
        sent.clear();
    }
}
