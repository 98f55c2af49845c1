/*
 * The game's text field actions: a small bar of paste, copy, cut and select all, anchored above
 * the rectangle that the game gives (TextActionRule says which of them a field offers), a
 * copy-only bar for a read-only line, and the clipboard. The bar hides while the player types,
 * and the game hears through nativeTextActionsClosed when it closes.
 */
package com.elritix.ragnarok;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class TextActions {

    /** The context menu ids, their rule bits and their labels, in the bar's order. */
    private static final int[] IDS = {android.R.id.paste, android.R.id.copy, android.R.id.cut,
            android.R.id.selectAll};
    private static final int[] RULES = {TextActionRule.PASTE, TextActionRule.COPY,
            TextActionRule.CUT, TextActionRule.SELECT_ALL};
    private static final int[] LABELS = {android.R.string.paste, android.R.string.copy,
            android.R.string.cut, android.R.string.selectAll};

    private final RagnarokActivity activity;
    private final TextInputView view;
    /** The bar on screen, or null. */
    private LinearLayout bar;

    TextActions(RagnarokActivity activity, TextInputView view) {
        this.activity = activity;
        this.view = view;
    }

    /** The actions that the field offers, on the view's copy of the field. */
    void showField(int fieldId, int left, int top, int right, int bottom) {
        int offered = fieldId == view.field ? offered(view) : 0;
        LinearLayout actions = newBar();
        for (int i = 0; i < IDS.length; i++) {
            if ((offered & RULES[i]) == 0) continue;
            final int id = IDS[i];
            addButton(actions, LABELS[i], new View.OnClickListener() {
                @Override public void onClick(View v) {
                    perform(view, view.editConnection(), id);
                    hide();
                }
            });
        }
        show(offered != 0 ? actions : null, left, top, right, bottom);
    }

    /** Copy only, for a line that cannot be edited. */
    void showLine(final String line, int left, int top, int right, int bottom) {
        LinearLayout actions = newBar();
        addButton(actions, android.R.string.copy, new View.OnClickListener() {
            @Override public void onClick(View v) {
                setClipboard(activity, line);
                hide();
            }
        });
        show(line != null && !line.isEmpty() ? actions : null, left, top, right, bottom);
    }

    void move(int left, int top, int right, int bottom) {
        if (bar != null) place(left, top, right, bottom);
    }

    void hide() {
        show(null, 0, 0, 0, 0);
    }

    /** The player types: the bar gets out of the way. */
    void noteTyping() {
        hide();
    }

    /** Carries out a context menu action on the field, if the rule allows it there. */
    static boolean perform(TextInputView view, TextInputConnection connection, int id) {
        int offered = offered(view);
        int start = Math.min(Selection.getSelectionStart(view.text), Selection.getSelectionEnd(view.text));
        int end = Math.max(Selection.getSelectionStart(view.text), Selection.getSelectionEnd(view.text));
        if (id == android.R.id.selectAll && (offered & TextActionRule.SELECT_ALL) != 0) {
            return connection.setSelection(0, view.text.length());
        }
        boolean copy = id == android.R.id.copy && (offered & TextActionRule.COPY) != 0;
        boolean cut = id == android.R.id.cut && (offered & TextActionRule.CUT) != 0;
        if (copy || cut) setClipboard(view.getContext(), view.text.subSequence(start, end).toString());
        if (copy) return true;
        String paste = id == android.R.id.paste && (offered & TextActionRule.PASTE) != 0
                ? TextActionRule.pasteText(readClipboard(view.getContext()), view.isNumberField()) : null;
        if (!cut && paste == null) return false;
        // A composing span would take the text in place of the selection, so it is finished first.
        connection.beginBatchEdit();
        connection.finishComposingText();
        boolean done = connection.commitText(cut ? "" : paste, 1);
        connection.endBatchEdit();
        return done;
    }

    /** The clipboard's text, or "" when it holds none or cannot be read. */
    static String readClipboard(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
            CharSequence text = clip != null && clip.getItemCount() > 0
                    ? clip.getItemAt(0).coerceToText(context) : null;
            return text != null ? text.toString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("text", text != null ? text : ""));
    }

    private static int offered(TextInputView view) {
        return TextActionRule.actions(view.isPassword(), view.text.length(),
                Selection.getSelectionStart(view.text), Selection.getSelectionEnd(view.text),
                !readClipboard(view.getContext()).isEmpty());
    }

    private LinearLayout newBar() {
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setBackgroundColor(0xEE1B1410);
        return actions;
    }

    private void addButton(LinearLayout actions, int label, View.OnClickListener click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundColor(0x00000000);
        button.setOnClickListener(click);
        actions.addView(button);
    }

    /** Puts the new bar in place of the old one; with none, the bar closes and the game hears. */
    private void show(LinearLayout actions, int left, int top, int right, int bottom) {
        boolean wasShown = bar != null;
        if (wasShown) ((ViewGroup) bar.getParent()).removeView(bar);
        bar = actions;
        if (actions == null) {
            if (wasShown) {
                try {
                    RagnarokActivity.nativeTextActionsClosed();
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
            return;
        }
        activity.addContentView(bar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        place(left, top, right, bottom);
    }

    /** Centred above the rectangle, or below it when there is no room above. */
    private void place(int left, int top, int right, int bottom) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bar.measure(unspecified, unspecified);
        bar.setX(Math.max(0, (left + right - bar.getMeasuredWidth()) / 2));
        bar.setY(top >= bar.getMeasuredHeight() ? top - bar.getMeasuredHeight() : bottom);
    }
}
