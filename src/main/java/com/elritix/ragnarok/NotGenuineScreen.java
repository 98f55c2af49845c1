/*
 * Builds a centred column holding a resting hero graphic, a warning message, a hint line and a
 * close button, wrapped in a GemstoneFrame set to compact portrait. Every size and gap in pixels
 * is multiplied by the unit that setUnit stores and also hands to each child. onLayout relies on
 * blockHeight, which reads the heights set in onMeasure, so layout must follow measuring.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen shown when the installed copy cannot be verified as genuine.
 * It states the verdict, points the user at the genuine source and
 * offers a close button.
 */
final class NotGenuineScreen {

    final View root;
    /**
     * The same button instance that Content builds, exposed so code outside this screen can act on
     * it.
     */
    final GemButton close;

    NotGenuineScreen(Context context, UpdateStrings strings) {
        Content content = new Content(context, strings);
        this.close = content.close;
        GemstoneFrame frame = new GemstoneFrame(context, content);
        frame.setCompactPortrait(true);
        this.root = frame;
    }

    private static final class Content extends ViewGroup implements GemstoneFrame.Scalable {

        // Gaps between the hero, the message, the hint and the button.
        private static final float HERO_GAP = 8f;
        private static final float TEXT_GAP = 18f;
        private static final float BUTTON_GAP = 44f;

        private final PoringBar.Hero hero;
        private final GemText message;
        private final GemText hint;
        final GemButton close;
        /**
         * Starts at 1, so sizes stay at base scale until setUnit is called.
         */
        private float unit = 1f;

        Content(Context context, UpdateStrings strings) {
            super(context);
            this.hero = new PoringBar.Hero(context);
            hero.setResting(true);

            this.message = new GemText(context, GemText.PLAIN, 34f,
                    GemstoneUi.BODY, true);
            message.setText(strings.notGenuine);
            message.setWarning(true);

            this.hint = new GemText(context, GemText.PLAIN, 30f,
                    GemstoneUi.BODY, false);
            hint.setText(strings.genuineSource);

            this.close = new GemButton(context, GemButton.QUIET);
            close.setText(strings.close);

            addView(hero);
            addView(message);
            addView(hint);
            addView(close);
        }

        @Override
        public void setUnit(float newUnit, boolean animate) {
            unit = newUnit;
            hero.setUnit(newUnit);
            message.setUnit(newUnit);
            hint.setUnit(newUnit);
            close.setUnit(newUnit);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            // The hero is 560 units wide, capped at the parent width; at unit 1.5 on a 720 px
            // width, 840 is capped to 720.
            hero.measure(MeasureSpec.makeMeasureSpec(
                    Math.min(width, Math.round(560 * unit)), MeasureSpec.EXACTLY), free);
            // The message and hint take the full width, which is why onLayout places them at x 0.
            message.measure(exactWidth, free);
            hint.measure(exactWidth, free);

            // The button is at least its preferred width and at least 420 units, but no wider than
            // the parent. With unit 1, preferred 300 and width 1080, that gives 420.
            int buttonWidth = Math.min(width, Math.max(close.preferredWidth(),
                    Math.round(420 * unit)));
            close.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(close.preferredHeight(), MeasureSpec.EXACTLY));

            // resolveSize keeps an exact height from the parent and clamps the block height under
            // an at-most limit.
            setMeasuredDimension(width, resolveSize(blockHeight(), heightSpec));
        }

        private int blockHeight() {
            return hero.getMeasuredHeight() + Math.round(HERO_GAP * unit)
                    + message.getMeasuredHeight() + Math.round(TEXT_GAP * unit)
                    + hint.getMeasuredHeight() + Math.round(BUTTON_GAP * unit)
                    + close.getMeasuredHeight();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            // Centres the block vertically: 1000 px bounds with an 800 px block gives y 100. A
            // taller block clamps to 0 and spills past the bottom.
            int y = Math.max(0, (bottom - top - blockHeight()) / 2);

            y = place(hero, (width - hero.getMeasuredWidth()) / 2, y) + Math.round(HERO_GAP * unit);
            y = place(message, 0, y) + Math.round(TEXT_GAP * unit);
            y = place(hint, 0, y) + Math.round(BUTTON_GAP * unit);
            place(close, (width - close.getMeasuredWidth()) / 2, y);
        }

        /**
         * Returns the child's bottom edge so the calls in onLayout can chain each gap onto it.
         */
        private static int place(View child, int left, int top) {
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            return top + child.getMeasuredHeight();
        }
    }
}
