package com.elritix.ragnarok;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

// The view the soft keyboard edits. It keeps a local copy of the focused
// native text field, reports the IME's edits to the native side and applies
// the native side's state back to the input method.
class TextInputView extends View {
    // Field kind; determines the EditorInfo advertised to the input method.
    static final int MODE_PLAIN = 0;
    static final int MODE_PASSWORD = 1;
    static final int MODE_CHAT = 2;

    static final int MODE_NUMBER = 3;
    static final int MODE_NEXT = 4;
    static final int MODE_LOGIN_NEXT = 5;
    static final int MODE_LOGIN_PASSWORD = 6;
    static final int MODE_IN_PLACE = 7;

    private static final String TAG = "RagnarokClient";

    int field;
    int mode = MODE_PLAIN;
    // The native document revision the pending edits are relative to.
    int baseRevision;
    // Sequence number of the last state sent to the native side; native state
    // for the same field is applied only when it acknowledges this number.
    int sentSeq;
    // The field the current input connection was created for.
    int connectedField;
    // Local copy of the field's text, selection and composing span.
    final Editable text = Editable.Factory.getInstance().newEditable("");
    // Edits since the last sendState(): 'c' commit, 'p' compose, 'd' delete,
    // 'f' finish composing, 's' selection or composing-region change.
    final StringBuilder edits = new StringBuilder();
    // The selection and composing span most recently reported to the input method.
    private int toldSelStart = -1;
    private int toldSelEnd = -1;
    private int toldCompStart = -1;
    private int toldCompEnd = -1;
    TextActions actions;

    TextInputView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    boolean isPassword() {
        if (mode == MODE_PASSWORD || mode == MODE_LOGIN_PASSWORD) return true;
        return false;
    }

    boolean isNumberField() {
        return mode == MODE_NUMBER;
    }

    /**
     * Reuses the live connection while it still serves the current field. Otherwise it returns a
     * fresh connection, which is not stored.
     */
    TextInputConnection editConnection() {
        if (connection != null && !connection.isStale()) {
            return connection;
        }
        return new TextInputConnection(this, field);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    TextInputConnection connection;

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        switch (mode) {
            case MODE_PASSWORD:
                info.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                info.imeOptions = EditorInfo.IME_ACTION_DONE;
                break;
            case MODE_CHAT:
                info.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                info.imeOptions = EditorInfo.IME_ACTION_SEND
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                break;
            case MODE_NUMBER:
                info.inputType = InputType.TYPE_CLASS_NUMBER;
                info.imeOptions = EditorInfo.IME_ACTION_DONE
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                break;
            case MODE_NEXT:
                info.inputType = InputType.TYPE_CLASS_TEXT;
                info.imeOptions = EditorInfo.IME_ACTION_NEXT;
                break;
            case MODE_LOGIN_NEXT:
                info.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                info.imeOptions = EditorInfo.IME_ACTION_NEXT
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                break;
            case MODE_LOGIN_PASSWORD:
                info.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                info.imeOptions = EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                break;
            case MODE_IN_PLACE:
                info.inputType = InputType.TYPE_CLASS_TEXT;
                info.imeOptions = EditorInfo.IME_ACTION_DONE
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                break;
            case MODE_PLAIN:
            default:
                info.inputType = InputType.TYPE_CLASS_TEXT;
                info.imeOptions = EditorInfo.IME_ACTION_DONE;
                break;
        }
        // Composing spans are cleared, so a new connection starts with no composing region.
        BaseInputConnection.removeComposingSpans(text);
        info.initialSelStart = Selection.getSelectionStart(text);
        info.initialSelEnd = Selection.getSelectionEnd(text);
        info.initialCapsMode = TextUtils.getCapsMode(text,
                Math.max(0, Math.min(info.initialSelStart, info.initialSelEnd)), info.inputType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isPassword()) {
            // Password text is never handed to the input method.
            info.setInitialSurroundingText(text);
        }
        // Records what was just advertised to the IME, which tellIme compares against later.
        connectedField = field;
        toldSelStart = info.initialSelStart;
        toldSelEnd = info.initialSelEnd;
        toldCompStart = -1;
        toldCompEnd = -1;
        connection = new TextInputConnection(this, field);
        return connection;
    }

    // Applies the native field state. A new field or mode always applies;
    // otherwise only a frame acknowledging the last sent state does.
    void applyNativeState(InputMethodManager imm, int field, int mode, int revision,
            int ack, String fieldText, int selStart, int selEnd, int compStart, int compEnd) {
        boolean newMode = mode != this.mode;
        boolean rebase = field != this.field || newMode;
        // Keeps local edits from being overwritten by a native frame that predates them.
        if (!rebase && ack != sentSeq) {
            // An edit is still in flight; this frame does not include it.
            return;
        }
        if (rebase) {
            // Pending edits belong to the previous field.
            edits.setLength(0);
        }
        this.field = field;
        this.mode = mode;
        // Takes the revision even when the text is unchanged, so later edits are based on it.
        baseRevision = revision;

        if (!rebase && compStart < 0 && BaseInputConnection.getComposingSpanStart(text) >= 0
                && fieldText != null && fieldText.contentEquals(text)
                && selStart == Selection.getSelectionStart(text)
                && selEnd == Selection.getSelectionEnd(text)) {
            // Same text and selection as the local copy: keep the local composing span.
            return;
        }

        boolean changed = setText(fieldText != null ? fieldText : "", selStart, selEnd, compStart, compEnd);
        if (rebase) {
            // Restart the input method if its connection serves another field or mode.
            if (imm.isActive(this) && (connectedField != field || newMode)) {
                // The IME is restarted only if it is active and its connection was made for a
                // different field or mode.
                imm.restartInput(this);
            }
        } else if (changed) {
            tellIme(imm, true);
        }
    }

    // Replaces the local copy with the given state, editing the Editable in
    // place. Returns false when nothing changed.
    private boolean setText(String value, int selStart, int selEnd, int compStart, int compEnd) {
        int length = value.length();
        int start = Math.max(0, Math.min(length, selStart));
        int end = Math.max(0, Math.min(length, selEnd));
        // An invalid composing range means no composing range.
        if (compStart < 0 || compEnd <= compStart || compEnd > length) {
            compStart = -1;
            compEnd = -1;
        }

        // Edits the Editable in place, which keeps the identity that the connections return from
        // getEditable.
        boolean sameText = value.contentEquals(text);
        boolean sameSel = Selection.getSelectionStart(text) == start
                && Selection.getSelectionEnd(text) == end;
        boolean sameComposing = BaseInputConnection.getComposingSpanStart(text) == compStart
                && BaseInputConnection.getComposingSpanEnd(text) == compEnd;
        if (sameText && sameSel && sameComposing) return false;

        if (!sameText) {
            text.replace(0, text.length(), value);
        }
        Selection.setSelection(text, start, end);
        if (compStart >= 0) {
            // Goes through a fresh connection, which applies the span without a staleness check or
            // an edit record.
            new TextInputConnection(this, field).markComposing(compStart, compEnd);
        } else {
            BaseInputConnection.removeComposingSpans(text);
        }
        return true;
    }

    // Record one edit for the coming sendState().
    void noteEdit(char op, CharSequence payload) {
        // Encoded as op, length, ':' and the payload. For example, committing "hi" gives c2:hi.
        edits.append(op).append(payload.length()).append(':').append(payload);
    }

    void noteEdit(char op, int deleteBefore, int deleteAfter) {
        edits.append(op);
        // Only deletes carry counts, as "d3,0;". Any other op is a single letter.
        if (op == 'd') edits.append(deleteBefore).append(',').append(deleteAfter).append(';');
    }

    // The code-point counts of the text a surrounding-text delete removes
    // before and after the selection and composing span. Call before the
    // deletion is applied.
    int[] codePointsAround(int beforeUnits, int afterUnits) {
        int length = text.length();
        int selectionStart = Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        int selectionEnd = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        int composingStart = BaseInputConnection.getComposingSpanStart(text);
        int composingEnd = BaseInputConnection.getComposingSpanEnd(text);
        // The composing span widens the protected range, as it does for the base class's delete.
        if (composingStart >= 0 && composingEnd >= 0) {
            selectionStart = Math.min(selectionStart, Math.min(composingStart, composingEnd));
            selectionEnd = Math.max(selectionEnd, Math.max(composingStart, composingEnd));
        }

        selectionStart = Math.max(0, Math.min(length, selectionStart));
        selectionEnd = Math.max(selectionStart, Math.min(length, selectionEnd));
        int start = Math.max(0, selectionStart - Math.max(0, beforeUnits));
        int end = Math.min(length, selectionEnd + Math.max(0, afterUnits));
        return new int[] {
                Character.codePointCount(text, start, selectionStart),
                Character.codePointCount(text, selectionEnd, end),
        };
    }

    // Sends the accumulated edits and the resulting text, selection and
    // composing span to the native side with a new sequence number.
    void sendState() {
        String accumulated = edits.toString();
        edits.setLength(0);
        // Field 0 sends nothing, but the edits are still discarded.
        if (field == 0) return;
        // Increments before sending, so applyNativeState waits for this sequence number.
        int seq = ++sentSeq;
        try {
            RagnarokActivity.nativeImeState(field, baseRevision, seq, text.toString(),
                    Selection.getSelectionStart(text), Selection.getSelectionEnd(text),
                    BaseInputConnection.getComposingSpanStart(text),
                    BaseInputConnection.getComposingSpanEnd(text), accumulated);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    // Reports the current selection and composing span to the input method,
    // plus the extracted text when it is monitored. A forced report that
    // repeats the last one restarts input instead.
    void tellIme(InputMethodManager imm, boolean force) {
        int selStart = Selection.getSelectionStart(text);
        int selEnd = Selection.getSelectionEnd(text);
        int compStart = BaseInputConnection.getComposingSpanStart(text);
        int compEnd = BaseInputConnection.getComposingSpanEnd(text);
        // Nothing is recorded while the IME is inactive, so the next report is not taken as a
        // repeat.
        if (!imm.isActive(this)) return;
        if (force && selStart == toldSelStart && selEnd == toldSelEnd
                && compStart == toldCompStart && compEnd == toldCompEnd) {
            // A forced repeat could otherwise be ignored by the IME, so input restarts to resync
            // it.
            imm.restartInput(this);
            return;
        }
        toldSelStart = selStart;
        toldSelEnd = selEnd;
        toldCompStart = compStart;
        toldCompEnd = compEnd;
        imm.updateSelection(this, selStart, selEnd, compStart, compEnd);
        if (connection != null && connection.extractToken >= 0) {
            imm.updateExtractedText(this, connection.extractToken, extract());
        }
    }

    // A full snapshot of the text and selection for the input method.
    ExtractedText extract() {
        ExtractedText snapshot = new ExtractedText();
        snapshot.text = text.toString();
        snapshot.startOffset = 0;
        // Partial offsets of -1 mark the snapshot as the whole text.
        snapshot.partialStartOffset = -1;
        snapshot.partialEndOffset = -1;
        snapshot.selectionStart = Selection.getSelectionStart(text);
        snapshot.selectionEnd = Selection.getSelectionEnd(text);
        snapshot.flags = ExtractedText.FLAG_SINGLE_LINE;
        return snapshot;
    }

    // Drives the input connection from intent extras (commit, compose, delete,
    // finish, send, dump) for testing without an input method.
    void test(Intent intent) {
        TextInputConnection connection = this.connection;
        if (connection == null || connection.isStale()) {
            connection = new TextInputConnection(this, field);
        }
        String commit = intent.getStringExtra("commit");
        String compose = intent.getStringExtra("compose");
        int delete = intent.getIntExtra("delete", 0);
        // Runs in this fixed order: compose, finish, commit, delete, send.
        if (compose != null) connection.setComposingText(compose, 1);
        if (intent.hasExtra("finish")) connection.finishComposingText();
        if (commit != null) connection.commitText(commit, 1);
        if (delete > 0) connection.deleteSurroundingText(delete, 0);
        if (intent.hasExtra("send")) connection.performEditorAction(EditorInfo.IME_ACTION_SEND);
        if (intent.hasExtra("dump")) {
            try { RagnarokActivity.nativeInputDump(); } catch (UnsatisfiedLinkError ignored) { }
        }
        Log.i(TAG, "touch-test: text input test: field " + field
                + ", commit " + (commit == null ? -1 : commit.length())
                + ", compose " + (compose == null ? -1 : compose.length())
                + ", delete " + delete + ": the copy is " + text.length() + " long");
    }
}
