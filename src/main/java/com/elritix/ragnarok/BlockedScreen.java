/*
 * Builds a full-screen blocking view. An inner view group holds a resting hero, a warning word, a
 * hint line, an optional primary action button and a quiet close button, and it is wrapped in a
 * GemstoneFrame set to compact portrait. setUnit, from the GemstoneFrame.Scalable interface, takes
 * a scale that the content passes to every child and also uses for its own gaps and widths.
 * Measuring sizes each child and adds them into one block height. Layout then centres that block
 * vertically and stacks the children top to bottom, centring the hero and buttons and running both
 * text lines across the full width.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen worn by the Gemstone frame that stops the way on: the resting
 * hero, a warning line, a hint, an optional action button and a close button.
 */
final class BlockedScreen {

    final GemButton close;
    /**
     * These are the same button instances placed inside the content. action is null when no action
     * label was given.
     */
    final GemButton action;
    /**
     * The frame that wraps the content; this is the view a caller adds to a parent.
     */
    final View root;

    /** No action button. */
    BlockedScreen(Context c, String word, String line, String closeLabel) {
        // A null action label leaves action null, so only the close button is added.
        this(c, word, line, closeLabel, null);
    }

    BlockedScreen(Context c, String word, String line, String closeLabel, String actionLabel) {
        Content content = new Content(c, word, line, closeLabel, actionLabel);
        close = content.close;
        action = content.action;
        GemstoneFrame f = new GemstoneFrame(c, content);
        f.setCompactPortrait(true);
        root = f;
    }

    /** The children stacked top to bottom and centred as one block. */
    private static final class Content extends ViewGroup implements GemstoneFrame.Scalable {

        /**
         * Gaps in unscaled units, each multiplied by unit and rounded. HERO_GAP sits between the
         * hero and the word. TEXT_GAP sits between the word and the line, and between the action
         * and close. BUTTON_GAP sits between the line and the first button. At unit 1.5,
         * BUTTON_GAP becomes 66 px.
         */
        private static final float BUTTON_GAP = 44f;
        private static final float HERO_GAP = 8f;
        private static final float TEXT_GAP = 18f;

        private final PoringBar.Hero hero;
        private final GemText word, line;
        final GemButton close;
        final GemButton action;
        /**
         * The scale last received through setUnit, and 1 until then. Measuring and layout both
         * read it, so they must see the same value.
         */
        private float unit = 1f;

        Content(Context c, String word, String hint, String closeLabel, String actionLabel) {
            super(c);
            hero = new PoringBar.Hero(c);
            hero.setResting(true);

            this.word = new GemText(c, GemText.PLAIN, 34, GemstoneUi.BODY, true);
            this.word.setText(word);
            this.word.setWarning(true);

            line = new GemText(c, GemText.PLAIN, 30, GemstoneUi.BODY, false);
            line.setText(hint);

            close = new GemButton(c, GemButton.QUIET);
            close.setText(closeLabel);

            // With a null label no action button is created, so every later use of action checks
            // for null first.
            if (actionLabel != null) {
                action = new GemButton(c, GemButton.PRIMARY);
                action.setText(actionLabel);
            } else {
                action = null;
            }

            addView(hero);
            addView(this.word);
            addView(line);
            if (action != null) {
                addView(action);
            }
            addView(close);
        }

        @Override
        public void setUnit(float unit, boolean material) {
            // Stores the scale for the gap and width arithmetic and passes it to each child,
            // including the action button when there is one.
            this.unit = unit;
            hero.setUnit(unit); word.setUnit(unit); line.setUnit(unit);
            close.setUnit(unit);
            if (action != null) action.setUnit(unit);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Only the width comes from wSpec; the height is derived from the children's measured
            // heights.
            int w = MeasureSpec.getSize(wSpec);
            float u = unit;
            // The hero and both texts get an unspecified height so each reports its natural
            // height. The texts are also forced to the full width.
            int v = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int full = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);

            // The hero width is 560 units capped at the available width. At unit 1.5 and w 720
            // this is min(720, 840) = 720.
            hero.measure(MeasureSpec.makeMeasureSpec(Math.min(w, Math.round(560 * u)),
                    MeasureSpec.EXACTLY), v);
            word.measure(full, v);
            line.measure(full, v);

            // A button's width is the larger of its preferred width and 420 units, capped at w.
            // With preferred 300 and unit 1.5 this is max(300, 630) = 630, then min with w. Its
            // height is fixed to its preferred height.
            int bw = Math.min(w, Math.max(close.preferredWidth(), Math.round(420 * u)));
            close.measure(MeasureSpec.makeMeasureSpec(bw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(close.preferredHeight(), MeasureSpec.EXACTLY));
            if (action != null) {
                bw = Math.min(w, Math.max(action.preferredWidth(), Math.round(420 * u)));
                action.measure(MeasureSpec.makeMeasureSpec(bw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(action.preferredHeight(), MeasureSpec.EXACTLY));
            }

            // resolveSize reconciles the summed block height with the parent's constraint. Under
            // EXACTLY the parent's height wins, and onLayout centres the block inside it.
            setMeasuredDimension(w, resolveSize(blockHeight(), hSpec));
        }

        /** Hero, both lines and the buttons with their gaps. */
        private int blockHeight() {
            // This sum must match the steps onLayout takes. It reads measured heights, so it is
            // valid only after onMeasure. The action term adds its height plus one TEXT_GAP only
            // when action is present.
            int h = hero.getMeasuredHeight() + Math.round(HERO_GAP * unit) + word.getMeasuredHeight()
                    + Math.round(TEXT_GAP * unit) + line.getMeasuredHeight() + Math.round(BUTTON_GAP * unit);
            return h + (action != null ? action.getMeasuredHeight() + Math.round(TEXT_GAP * unit) : 0)
                    + close.getMeasuredHeight();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            // The top offset centres the block. For example, a height of 1000 and a block of 600
            // give y 200. When the block is taller than the space, y is clamped to 0, so the
            // content starts at the top and runs past the bottom.
            int y = Math.max(0, ((b - t) - blockHeight()) / 2);
            y = place(hero, (w - hero.getMeasuredWidth()) / 2, y) + Math.round(HERO_GAP * unit);
            // The text lines go at x 0 because they were measured at the full width.
            y = place(word, 0, y) + Math.round(TEXT_GAP * unit);
            y = place(line, 0, y) + Math.round(BUTTON_GAP * unit);
            if (action != null) {
                y = place(action, (w - action.getMeasuredWidth()) / 2, y) + Math.round(TEXT_GAP * unit);
            }
            place(close, (w - close.getMeasuredWidth()) / 2, y);
        }

        /**
         * Lays the child out at its measured size and returns its bottom edge, so successive calls
         * chain down the column.
         */
        private static int place(View child, int x, int y) {
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            return y + child.getMeasuredHeight();
        }
    }
}
