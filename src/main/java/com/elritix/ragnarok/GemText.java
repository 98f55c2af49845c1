package com.elritix.ragnarok;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A title, a line of body copy, or the warning box.
 *
 * <p>A headline shrinks to fit when the width turns out to be narrow, and carries
 * sparkles at the ends of its words. A flourished line gets an ornament under it.
 * Any of them can be shown as a warning: a pill around the text with a mark
 * beside it, measured off the laid-out lines.</p>
 */
final class GemText extends TextView {

    static final int PLAIN = 0;
    static final int HEADLINE = 1;
    static final int FLOURISHED = 2;

    /**
     * Warning pill sizes at unit 1: side and vertical padding, the gap between mark and words, and
     * the mark's diameter.
     */
    private static final float WARNING_PAD_X = 22f;
    private static final float WARNING_PAD_Y = 9f;
    private static final float WARNING_GAP = 12f;
    private static final float WARNING_ICON = 30f;
    /**
     * Width kept clear for the sparkles on each side of a headline when fitting.
     */
    private static final float SPARKLE_ROOM = 86f;

    private final int kind;
    /**
     * Text size in px at unit 1; the size drawn is this times unit unless a headline is shrunk to
     * fit.
     */
    private final float sizeUnits;
    private final int color;
    private final Paint deco = GemstoneUi.fillPaint();
    private boolean warning;
    private float unit = 1f;
    private float fitted = -1f;
    /** How fast the headline's sparkles twinkle: 2.4 normally, 6 when excited. */
    private double twinkleRate = 2.4;

    GemText(Context context, int kind, float sizeUnits, int color, boolean bold) {
        super(context);
        this.kind = kind;
        this.sizeUnits = sizeUnits;
        this.color = color;
        setTextColor(color);
        setTypeface(GemstoneUi.serif(bold));
        setGravity(Gravity.CENTER_HORIZONTAL);
        setIncludeFontPadding(true);
        if (kind == HEADLINE) {
            setMaxLines(2);
        } else if (kind == FLOURISHED) {
            setMaxLines(2);
        }
        applyUnit();
    }

    /** Resize the text to the screen, and invalidate anything measured in it. */
    void setUnit(float f) {
        if (f == unit) {
            return;
        }
        unit = f;
        fitted = -1f;
        applyUnit();
    }

    /** Show or hide the warning pill, and switch to the warning ink with it. */
    void setWarning(boolean on) {
        if (on == warning) {
            return;
        }
        warning = on;
        fitted = -1f;
        // Leaving the warning restores the construction colour, not any ink set by setInk.
        setTextColor(on ? GemstoneUi.WARNING_INK : color);
        // Paddings differ with and without the pill, so they are reset.
        applyUnit();
        invalidate();
    }

    /** Recolour the text, unless it is showing a warning. */
    void setInk(int argb) {
        if (!warning) {
            setTextColor(argb);
        }
    }

    /** The twinkling picks up the pace while excited. */
    void setExcited(boolean excited) {
        twinkleRate = excited ? 6.0 : 2.4;
    }

    private void applyUnit() {
        // Clears any fitted headline size; fitted was reset alongside, so the next measure fits
        // again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeUnits * unit);
        setLineSpacing(0, kind == HEADLINE ? 1.0f : 1.12f);
        if (warning) {
            // The left padding also holds the mark and the gap beside it.
            setPadding(Math.round((WARNING_PAD_X + WARNING_GAP + WARNING_ICON) * unit), Math.round(WARNING_PAD_Y * unit),
                    Math.round(WARNING_PAD_X * unit), Math.round(WARNING_PAD_Y * unit));
        } else {
            int gap = Math.round((kind == HEADLINE ? 4f : 2f) * unit);
            setPadding(0, gap, 0, gap);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (kind == HEADLINE && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            fit(MeasureSpec.getSize(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fit(int width) {
        // Room for the words once the sparkles either side have theirs.
        float full = sizeUnits * unit;
        float size = full;
        // Example: width 600 at unit 1 leaves 600 - 172 = 428 px for the words; no room at all
        // keeps the full size.
        float available = width - 2f * SPARKLE_ROOM * unit;
        CharSequence text = getText();
        if (available > 0 && text.length() > 0) {
            Paint paint = new Paint(getPaint());
            paint.setTextSize(size);
            float run = paint.measureText(text, 0, text.length());
            if (run > available) {
                // Shrinks in proportion, never below 62% of full size; text that still overflows
                // breaks over the two allowed lines.
                size = Math.max(full * 0.62f, size * available / run);
            }
        }
        if (size != fitted) {
            fitted = size;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitted = -1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // The pill is drawn before the text so it sits behind it.
        if (warning && layout != null && getText().length() > 0) {
            drawWarning(canvas, layout);
        }
        super.onDraw(canvas);
        // Ornaments are measured off the layout, so none are drawn without one or without text.
        if (layout == null || getText().length() == 0) {
            return;
        }
        if (kind == HEADLINE) {
            drawSparkles(canvas, layout);
        } else if (kind == FLOURISHED && !warning && layout.getLineCount() == 1) {
            drawFlourish(canvas, layout);
        }
    }

    /** The ornament under a one-line flourished title, measured off the words. */
    private void drawFlourish(Canvas canvas, Layout layout) {
        float left = getCompoundPaddingLeft() + layout.getLineLeft(0);
        float right = getCompoundPaddingLeft() + layout.getLineRight(0);
        float top = getExtendedPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        GemstoneUi.drawFlourish(canvas, left, right, top + 2f * unit, 110f * unit,
                0f, getWidth(), unit, deco);
    }

    /**
     * Sparkles at the two ends of the title, in time. They have to move with
     * the words as the title changes or shrinks to fit, so they are measured
     * off the first line.
     */
    private void drawSparkles(Canvas canvas, Layout layout) {
        float left = getCompoundPaddingLeft() + layout.getLineLeft(0);
        float right = getCompoundPaddingLeft() + layout.getLineRight(0);
        float top = getExtendedPaddingTop() + (layout.getLineTop(0) + layout.getLineBaseline(0)) / 2f
                + getPaint().getTextSize() * 0.12f;
        double seconds = GemstoneUi.now();
        // Ratio of the current to the full text size, times unit, so the sparkles shrink with a
        // fitted headline.
        float scale = unit * getTextSize() / (sizeUnits * unit);

        for (int i = 0; i < 2; i++) {
            // One star just left of the words, one just right.
            int side = i == 0 ? -1 : 1;
            double phase = 0.5 + 0.5 * Math.sin(seconds * twinkleRate + i * 2.1);
            float x = (i == 0 ? left : right) + side * 42f * scale;
            GemstoneUi.drawSparkle(canvas, x, top + 4f * scale, (float) (19.0 + 2.0 * phase) * scale,
                    GemstoneUi.GOLD, deco);
            // A smaller one beside it, fading on the same beat.
            GemstoneUi.drawSparkle(canvas, x + side * 30f * scale, top - 20f * scale,
                    7f * scale, GemstoneUi.withAlpha(GemstoneUi.GOLD, 0.55 + 0.45 * phase), deco);
        }
        postInvalidateDelayed(33);
    }

    /**
     * The pill and the mark. Both are measured off the laid-out text, so the
     * pill ends where the text ends and the mark sits at a fixed gap from the
     * words.
     */
    private void drawWarning(Canvas canvas, Layout layout) {
        // Centred text has a different width on every line, so the pill is
        // measured off the widest extent of all of them.
        float start = Float.MAX_VALUE;
        // Line extents are offsets inside the layout and not negative, so 0 works as the start for
        // the maximum.
        float end = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            start = Math.min(start, layout.getLineLeft(i));
            end = Math.max(end, layout.getLineRight(i));
        }
        float base = getCompoundPaddingLeft();
        float mark = WARNING_ICON * unit;
        float right = base + end + WARNING_PAD_X * unit;
        float top = getExtendedPaddingTop() - WARNING_PAD_Y * unit;
        float bottom = getExtendedPaddingTop() + layout.getHeight() + WARNING_PAD_Y * unit;
        // Capped at 26 units so a pill around several lines keeps rounded corners, not half-circle
        // ends.
        float radius = Math.min((bottom - top) / 2f, 26f * unit);
        float stroke = Math.max(1f, 2f * unit);

        // Two pills, nested: the outer one is the border, the pale fill the body.
        float left = base + start - (WARNING_GAP * unit + mark + WARNING_PAD_X * unit);
        GemstoneUi.fillRounded(canvas, left, top, right, bottom, radius, GemstoneUi.WARNING_EDGE, deco);
        GemstoneUi.fillRounded(canvas, left + stroke, top + stroke, right - stroke, bottom - stroke,
                radius - stroke, GemstoneUi.WARNING_FILL, deco);

        // The mark: a circle with a bar and a dot in it.
        float cx = left + WARNING_PAD_X * unit + mark / 2f;
        // The mark is centred on the first line, not on the whole block.
        float cy = getExtendedPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        deco.setColor(GemstoneUi.WARNING_ICON);
        canvas.drawCircle(cx, cy, mark / 2f, deco);
        stroke = Math.max(2f, 4f * unit);
        deco.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(cx - stroke / 2f, cy - mark * 0.30f, cx + stroke / 2f, cy + mark * 0.08f,
                stroke / 2f, stroke / 2f, deco);
        canvas.drawCircle(cx, cy + mark * 0.20f, stroke * 0.6f, deco);
    }
}
