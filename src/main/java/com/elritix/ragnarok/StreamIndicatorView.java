/*
 * Draws a pill-shaped overlay with a spinning arc, a fixed label and a megabyte count of bytes
 * streamed since the view was built, fading in over its first 150 ms. The constructor sizes the
 * text from the screen's short edge and computes the pill size, which pillWidth and pillHeight
 * give the caller for layout. Each onDraw reads the clock and StreamIndicator.streamedBytes(),
 * redraws everything with the shared Paint objects, and then posts another invalidate, so the view
 * redraws every animation frame.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

class StreamIndicatorView extends View {
    private static final String LABEL_TEXT = "Downloading game data";
    /**
     * Measured once to reserve room for the megabyte count, so the pill does not resize as the
     * figure changes.
     */
    private static final String WIDEST_DETAIL = "0000.0 MB";
    /**
     * ARGB colours. In onDraw the alpha of BACKGROUND and TRACK is scaled by the fade factor,
     * while the other paints fade from 255.
     */
    private static final int BACKGROUND = 0xD8141A24;
    private static final int TRACK = 0x40FFFFFF;
    private static final int ARC = 0xFF7AB8FF;
    private static final int LABEL = 0xFFFFFFFF;
    private static final int DETAIL = 0xFFB0B8C8;
    private static final long FADE_MS = 150L;
    private static final long SPIN_MS = 900L;

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint detail = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Both the fade and the spinner phase are measured from this moment.
     */
    private final long startTime = SystemClock.uptimeMillis();
    /**
     * Baseline subtracted from the global byte count, so only bytes streamed after construction
     * are shown.
     */
    private final long startBytes;
    private final int width;
    private final int height;

    StreamIndicatorView(Context context, int shortEdge, long startBytes) {
        super(context);
        this.startBytes = startBytes;
        label.setTextSize(shortEdge * 0.034f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setColor(LABEL);
        detail.setTextSize(shortEdge * 0.034f);
        detail.setTypeface(Typeface.DEFAULT);
        detail.setColor(DETAIL);

        // For example, shortEdge 1080 gives a text size of 36.72 and a height of 91. The width
        // then sums one height for the spinner column, the label, a gap of one text size, the
        // widest detail, and half a height of end margin.
        height = (int) (shortEdge * 0.085f);
        // icon + gap + label + gap + detail + margins
        width = (int) (height * 1.0f
                + label.measureText(LABEL_TEXT) + shortEdge * 0.034f
                + detail.measureText(WIDEST_DETAIL)
                + height * 0.5f);

        background.setColor(BACKGROUND);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(TRACK);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(ARC);
    }

    int pillWidth() {
        return width;
    }

    int pillHeight() {
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Ramps from 0 to 1 over FADE_MS and then stays at 1. At 75 ms it is 0.5, so the
        // background alpha is 216 * 0.5 = 108.
        float alpha = Math.min(1f, (now - startTime) / (float) FADE_MS);
        float w = getWidth();
        float h = getHeight();

        background.setAlpha((int) (Color.alpha(BACKGROUND) * alpha));
        rect.set(0, 0, w, h);
        // A corner radius of half the height makes both ends fully round.
        canvas.drawRoundRect(rect, h * 0.5f, h * 0.5f, background);

        // Spinner: a short rotating arc.
        float radius = h * 0.24f;
        // The spinner sits inside the first h pixels, which the width reserves for it. Text starts
        // at x = h.
        float cx = h * 0.55f;
        float cy = h * 0.5f;
        // Never thinner than 2 px, so the ring stays visible on small pills.
        float stroke = Math.max(2f, h * 0.07f);
        track.setStrokeWidth(stroke);
        track.setAlpha((int) (Color.alpha(TRACK) * alpha));
        arc.setStrokeWidth(stroke);
        arc.setAlpha((int) (255 * alpha));
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(rect, track);
        // Start angle of the arc, one full turn per SPIN_MS. At 450 ms it is 180°, and the arc
        // covers 100° from there.
        float sweep = ((now - startTime) % SPIN_MS) * 360f / SPIN_MS;
        canvas.drawArc(rect, sweep, 100f, false, arc);

        // Ascent is negative and descent positive, so subtracting their average from cy centres
        // the glyph box on cy.
        float textY = cy - (label.descent() + label.ascent()) * 0.5f;
        float textX = h * 1.0f;
        label.setAlpha((int) (255 * alpha));
        canvas.drawText(LABEL_TEXT, textX, textY, label);
        // Clamped so the count never shows negative if the global total is below the baseline.
        long streamed = Math.max(0, StreamIndicator.streamedBytes() - startBytes);
        detail.setAlpha((int) (255 * alpha));
        // 1 << 20 bytes per MB, so 3,670,016 bytes shows "3.5 MB". Locale.US keeps the '.' decimal
        // point. The x position matches the label-plus-gap spacing used for the width.
        canvas.drawText(String.format(Locale.US, "%.1f MB", streamed / (double) (1 << 20)),
                textX + label.measureText(LABEL_TEXT) + label.getTextSize(), textY, detail);

        postInvalidateOnAnimation();
    }
}
