/*
 * Decides which text actions a field offers and cleans clipboard text before pasting. actions
 * returns a bitmask of the PASTE, COPY, CUT and SELECT_ALL flags. pasteText yields at most
 * MAX_PASTE chars: digits only, or one line with control characters removed.
 */
package com.elritix.ragnarok;

final class TextActionRule {
    static final int MAX_PASTE = 4096;
    static final int PASTE = 1;
    static final int COPY = 1 << 1;
    static final int CUT = 1 << 2;
    static final int SELECT_ALL = 1 << 3;

    private TextActionRule() {}

    static int actions(boolean password, int length, int selectionStart, int selectionEnd, boolean hasClipboardText) {
        int actions = hasClipboardText ? PASTE : 0;
        // Selection ends may come in either order or out of range. For example, 5..2 in a text of
        // length 4 becomes start 2, end 4.
        int start = Math.max(0, Math.min(selectionStart, selectionEnd));
        int end = Math.min(length, Math.max(selectionStart, selectionEnd));
        boolean hasSelection = end > start;
        // Password fields never offer copy or cut, though paste and select-all stay available.
        if (hasSelection && !password) actions |= COPY | CUT;
        // Select-all is offered unless the text is empty or already wholly selected.
        if (length > 0 && (start != 0 || end != length)) actions |= SELECT_ALL;
        return actions;
    }

    static String pasteText(CharSequence text, boolean digitsOnly) {
        if (text == null) return "";
        StringBuilder filtered = new StringBuilder(Math.min(text.length(), MAX_PASTE));
        boolean pendingSpace = false;
        for (int i = 0; i < text.length() && filtered.length() < MAX_PASTE; i++) {
            char c = text.charAt(i);
            if (digitsOnly) {
                if (c >= '0' && c <= '9') filtered.append(c);
                continue;
            }
            if (c == '\r' || c == '\n' || c == '\t'
                    || c == '\u2028' || c == '\u2029') {
                // Line breaks and tabs collapse to one space, but only between kept chars: leading
                // ones are ignored and trailing ones never emit. For example, "a\r\nb" becomes "a
                // b".
                pendingSpace = filtered.length() > 0;
                continue;
            }
            // Other control chars and DEL are dropped without adding a space.
            if (c < ' ' || c == '\u007f') continue;
            if (pendingSpace) {
                if (filtered.charAt(filtered.length() - 1) != ' ' && c != ' ') filtered.append(' ');
                pendingSpace = false;
            }
            filtered.append(c);
        }
        // A pending space and the char after it may pass the limit by one.
        if (filtered.length() > MAX_PASTE) filtered.setLength(MAX_PASTE);
        // Drops a trailing high surrogate so the result never ends in half a pair.
        if (filtered.length() > 0 && Character.isHighSurrogate(filtered.charAt(filtered.length() - 1))) {
            filtered.setLength(filtered.length() - 1);
        }
        return filtered.toString();
    }
}
