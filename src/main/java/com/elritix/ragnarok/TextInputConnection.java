/*
 * Input connection the soft keyboard uses on TextInputView. Each edit goes through
 * BaseInputConnection onto the view's Editable, is recorded with view.noteEdit, and then changed()
 * sends the state to the native side and the selection to the IME. A connection belongs to the
 * field it was created for; once the view's field differs, editing calls return false. Batch edits
 * defer the send until the outermost endBatchEdit.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

class TextInputConnection extends BaseInputConnection {
    private final TextInputView view;
    /**
     * Captured at creation and compared against view.field by isStale.
     */
    private final int field;
    // The token of the input method's extracted-text monitor request, or -1.
    int extractToken = -1;
    // While a batch is open, the native state and the IME update are sent
    // once, when the outermost batch closes.
    private int batch;
    private boolean edited;

    TextInputConnection(TextInputView view, int field) {
        // true makes this a full editor that edits through getEditable.
        super(view, true);
        this.view = view;
        this.field = field;
    }

    // True once the view has moved on to another field.
    boolean isStale() {
        return field != view.field;
    }

    @Override
    public Editable getEditable() {
        // Edits land directly in the view's own Editable, so the view and the connection share one
        // buffer.
        return view.text;
    }

    private InputMethodManager imm() {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void noteTyping() {
        // actions may be null. Only text-changing calls report typing; selection changes do not.
        if (view.actions != null) view.actions.noteTyping();
    }

    // Sends the state now, or marks it pending while a batch is open.
    private void changed() {
        if (batch > 0) {
            edited = true;
        } else {
            view.sendState();
            view.tellIme(imm(), false);
        }
    }

    @Override
    public boolean beginBatchEdit() {
        batch++;
        return true;
    }

    @Override
    public boolean endBatchEdit() {
        // The count only decrements from a positive value, so an extra end call cannot push it
        // negative. At zero, a pending state is sent unless the connection is stale, and the flag
        // is cleared either way. Returns true while still inside a batch.
        if (batch > 0 && --batch == 0 && edited) {
            edited = false;
            if (!isStale()) {
                view.sendState();
                view.tellIme(imm(), false);
            }
        }
        return batch > 0;
    }

    // Sets the composing region directly, without the staleness check or
    // edit recording of the public override.
    void markComposing(int start, int end) {
        super.setComposingRegion(start, end);
    }

    @Override
    public void closeConnection() {
        // Dropping the count and the pending flag discards any unsent batched change.
        batch = 0;
        edited = false;
        super.closeConnection();
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // A stale connection refuses edits.
        if (isStale()) return false;
        noteTyping();
        // Apply first, then record, then send, so the sent state holds both the edit and its
        // record. For example, committing "hi" records "c2:hi".
        boolean result = super.commitText(text, newCursorPosition);
        view.noteEdit('c', text);
        changed();
        return result;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        if (isStale()) return false;
        noteTyping();
        // Records the whole composing text, for example "p3:abc".
        boolean result = super.setComposingText(text, newCursorPosition);
        view.noteEdit('p', text);
        changed();
        return result;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        if (isStale()) return false;
        // Selection-type changes append only 's' with no payload.
        boolean result = super.setComposingRegion(start, end);
        view.noteEdit('s', 0, 0);
        changed();
        return result;
    }

    @Override
    public boolean finishComposingText() {
        if (isStale()) return false;
        boolean result = super.finishComposingText();
        view.noteEdit('f', 0, 0);
        changed();
        return result;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (isStale()) return false;
        // Must run before the delete, since it measures text the delete removes, converting UTF-16
        // units to code points. For example, deleting 2 units that form one emoji records "d1,0;".
        int[] removed = view.codePointsAround(beforeLength, afterLength);
        noteTyping();
        boolean result = super.deleteSurroundingText(beforeLength, afterLength);
        view.noteEdit('d', removed[0], removed[1]);
        changed();
        return result;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        if (isStale()) return false;
        noteTyping();
        boolean result = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        // The lengths are already code points; record them clamped at zero.
        view.noteEdit('d', Math.max(0, beforeLength), Math.max(0, afterLength));
        changed();
        return result;
    }

    @Override
    public boolean setSelection(int start, int end) {
        if (isStale()) return false;
        boolean result = super.setSelection(start, end);
        view.noteEdit('s', 0, 0);
        changed();
        return result;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        // A monitor request keeps its token so that tellIme can push later updates. Other requests
        // get only a snapshot and leave the token unchanged.
        if (request != null && (flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
            extractToken = request.token;
        }
        return view.extract();
    }

    @Override
    public boolean performContextMenuAction(int id) {
        // A stale connection refuses without running the action.
        return !isStale() && TextActions.perform(view, this, id);
    }

    @Override
    public boolean performEditorAction(int action) {
        if (isStale()) return false;
        if (action == EditorInfo.IME_ACTION_SEND) {
            // Send goes straight to the native side without key events.
            RagnarokActivity.nativeSendAction();
        } else if (action == EditorInfo.IME_ACTION_NEXT) {
            // Next moves on as a Tab press.
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
        } else {
            // Any other action is delivered as an Enter press.
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            ((RagnarokActivity) view.getContext()).onEditorAction();
        }
        // Every action on a live connection reports as handled.
        return true;
    }
}
