package com.elritix.ragnarok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ProgressBar;

/**
 * A progress bar: a framed channel holding the fill, with a Poring riding the fill's
 * leading edge and optional figure rows beneath. Indeterminate, a short fill slides out
 * across the channel and back with the Poring on top of it.
 *
 * The fill eases its {@code shown} fraction toward the target instead of snapping, and
 * the indeterminate start time is remembered so the slide stays continuous across redraws.
 */
final class PoringBar extends View {

    // Geometry in dp (x unit).
    private static final float BAR_HEIGHT = 48f;
    private static final float RIDER_HEIGHT = 84f;
    private static final float RIDER_SINK = 20f;
    private static final float ROW_SIZE = 30f;
    private static final float ROW_GAP = 16f;
    private static final float HOP_HEIGHT = 18f;
    private static final float PARTY_HOP_HEIGHT = 40f;

    /** Seconds per out-and-back slide of the indeterminate fill. */
    private static final double SLIDE_PERIOD = 2.4;

    private final Paint image = GemstoneUi.imagePaint();
    private final Paint fill = GemstoneUi.fillPaint();
    private final TextPaint strong = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final TextPaint soft = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final LightingColorFilter grey = new LightingColorFilter(0xFFB9ADA2, 0);
    private final Path clip = new Path();

    private float unit = 1f;
    private boolean sliding = true;
    private boolean rider = true;
    /** 0 steady, 1 full, 2 dimmed. */
    private int mood = GemstoneUi.HOP;

    // Render state: the eased fraction chases the target.
    private double target;
    private double shown;
    private long lastFrame;

    // Indeterminate slide phase: anchored at the moment the bar started sliding and sampled
    // by clock (not accumulated per frame), so the slide keeps a steady beat.
    private long slideSince;

    // Cached sheen gradient, rebuilt when its width changes.
    private LinearGradient sheen;
    private float sheenWidth;

    private String percent = "";
    private String left = "";
    private String right = "";
    // The figured fill as a level for accessibility: -1 while indeterminate, else 0..100.
    private int percentValue = -1;

    // Defaults mean "sliding", not zero progress. showFraction / showSliding pick the state.
    PoringBar(Context context) {
        super(context);
        strong.setTypeface(GemstoneUi.sans(true));
        soft.setTypeface(GemstoneUi.sans(false));
        slideSince = SystemClock.uptimeMillis();
    }

    void setUnit(float unit) {
        if (unit == this.unit) return;
        this.unit = unit;
        sheen = null;
        requestLayout();
        invalidate();
    }

    /** Whether the Poring rides the fill; off shrinks the headroom above the bar. */
    void setRider(boolean ride) {
        if (ride == rider) return;
        rider = ride;
        requestLayout();
    }

    /** Indeterminate mode: the fill slides back and forth and the figures clear. */
    void showSliding() {
        // Restart the slide clock only when coming out of determinate mode, so repeated calls
        // while already sliding keep the slide's phase instead of jumping back to the left edge.
        if (!sliding) slideSince = SystemClock.uptimeMillis();
        sliding = true;
        dim = false;
        mood = GemstoneUi.HOP;
        setFigures("", "", "", -1);
        invalidate();
    }

    /** Determinate mode: eases the fill toward the clamped fraction and sets the figure rows. */
    void showFraction(double fraction, String percentText, String leftText, String rightText,
                      int percentValue) {
        if (sliding) {
            sliding = false;
            // Leaving the slide, the eased fill starts no further than the new fraction, so it
            // grows toward the target rather than shrinking back from a stale value.
            shown = Math.min(shown, fraction);
        }
        // Clamped to 0..1; a fraction of 1.5 draws as full and -0.2 as empty.
        target = Math.max(0, Math.min(1, fraction));
        dim = false;
        // The PARTY mood (full) drives the party hop and the faster sheen; any new fraction below
        // 1 returns it to a steady HOP.
        mood = target >= 1 ? GemstoneUi.PARTY : GemstoneUi.HOP;
        setFigures(percentText, leftText, rightText, percentValue);
        invalidate();
    }

    /** Greys the fill and stops the sheen while held. */
    private boolean dim;

    void setDim(boolean held) {
        if (held == dim) return;
        dim = held;
        // Undimmed, a full determinate bar goes back to its party mood.
        mood = held ? GemstoneUi.IDLE : !sliding && target >= 1 ? GemstoneUi.PARTY : GemstoneUi.HOP;
        invalidate();
    }

    private void setFigures(String percentText, String leftText, String rightText, int percentValue) {
        boolean before = hasRows();
        percent = percentText != null ? percentText : "";
        left = leftText != null ? leftText : "";
        right = rightText != null ? rightText : "";
        this.percentValue = percentValue;
        // Layout is redone only when the rows appear or vanish, not on every text change.
        if (before != hasRows()) requestLayout();
    }

    private boolean hasRows() {
        return !percent.isEmpty() || !left.isEmpty() || !right.isEmpty();
    }

    /** The headroom above the bar: room for the rider's hop, or a small margin without one. */
    private float riderRoom() {
        // 108dp covers the 84dp rider less its 20dp sink plus the 40dp party hop; without the
        // rider only a 6dp margin stays.
        return (rider ? 108f : 6f) * unit;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The figure row area is always reserved, even with no rows, so the view height does not
        // depend on the figures.
        float rows = unit * 55f;
        int height = Math.round(riderRoom() + unit * BAR_HEIGHT + rows);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ProgressBar.class.getName());
        // Range info is given only for a determinate bar with a non-negative level; while sliding
        // no level is reported.
        if (!sliding && percentValue >= 0) info.setRangeInfo(percentRange(percentValue));
    }

    // The constructor exists from API 33; older levels use the deprecated factory.
    @SuppressWarnings("deprecation")
    private static AccessibilityNodeInfo.RangeInfo percentRange(int value) {
        return Build.VERSION.SDK_INT >= 33
                ? new AccessibilityNodeInfo.RangeInfo(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0, 100, value)
                : AccessibilityNodeInfo.RangeInfo.obtain(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0, 100, value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The first frame moves nothing, and a gap over a quarter second counts as 0.25s, so a
        // resumed view eases in instead of jumping.
        double dt = lastFrame == 0 ? 0 : Math.min(0.25, (now - lastFrame) / 1000.0);
        lastFrame = now;

        // Chase the target: fast enough to track promptly, slow enough to read as motion.
        shown += (target - shown) * Math.min(1, dt * 5);
        // Snap once within 0.0005 so the easing settles exactly on the target instead of creeping
        // forever.
        if (Math.abs(target - shown) < 0.0005) shown = target;

        float u = unit;
        float w = getWidth();
        float riderRoom = riderRoom();
        float top = riderRoom;
        float bottom = riderRoom + BAR_HEIGHT * u;
        float inset = GemstoneUi.BAR_INSET * u;
        float well = top + inset;
        float wellEnd = bottom - inset;
        // The channel for the fill is the width less an inset on each side.
        float fillRight = w - inset - inset;

        double time = GemstoneUi.now();
        drawFrame(canvas, 0, top, w, bottom, inset, well, w - inset, wellEnd);

        // With fill art the cap radius is capped at 16dp; without it, the cap is half the well.
        Bitmap fillArt = GemstoneArt.get("progress_fill.png");
        float wellHeight = wellEnd - well;
        float springCap = fillArt != null
                ? Math.min(wellHeight / 2f, 16 * u) : wellHeight / 2f;

        // Determinate, the fill grows from the left edge and never drops below its two caps
        // once anything is shown. Indeterminate, a fixed-width fill slides out and back.
        float trackLeft;
        float riderAnchor; // the point the rider follows
        float trackWidth;
        if (sliding) {
            // Phase is derived from elapsed clock time, so dropped frames do not slow the slide;
            // with a 2.4s period, 3.6s in gives phase 0.5, the far end.
            double phase = ((now - slideSince) / 1000.0 % SLIDE_PERIOD) / SLIDE_PERIOD;
            double saw = phase < 0.5 ? phase * 2 : 2 - phase * 2; // 0→1→0
            double eased = GemstoneUi.smooth(saw);
            float track = fillRight * 0.28f;
            // The 28%-wide fill travels over the remaining 72% of the channel, its left edge at
            // inset when eased is 0.
            trackLeft = inset + (float) ((fillRight - track) * eased);
            riderAnchor = trackLeft + track / 2;
            trackWidth = track;
        } else {
            // The minimum visible fill is two cap radii, clipped to the channel if the bar is
            // narrow.
            float size = Math.min(fillRight, springCap * 2);
            // Zero shown draws nothing; any positive value starts at the two-cap size and spreads
            // the rest over the channel, e.g. shown 0.5 on a 600px channel with 32px caps reaches
            // 32 + 284 = 316.
            float reach = shown > 0 ? size + (float) ((fillRight - size) * shown) : 0;
            trackLeft = inset;
            riderAnchor = trackLeft + reach;
            trackWidth = reach;
        }
        float trackRight = trackLeft + trackWidth;

        if (trackWidth > 0) {
            drawFill(canvas, fillArt, trackLeft, well, trackRight, wellEnd, springCap, time);
        }

        // The rider, kept inside the frame; it hops higher once the bar is full.
        if (rider) {
            Bitmap art = GemstoneArt.get("poring.png");
            float heroHeight = RIDER_HEIGHT * u;
            float half = GemstoneUi.poringWidth(art, heroHeight) / 2;
            // Determinate, the rider sits a quarter of its half-width behind the fill's end;
            // sliding, it rides the fill's centre.
            float anchor = sliding ? riderAnchor : riderAnchor - half / 4; // sit a quarter back from the fill's end
            // Clamped so the rider never leaves the frame, even at 0% or 100%.
            float cx = Math.max(inset + half, Math.min(w - inset - half, anchor));
            GemstoneUi.drawPoring(canvas, art, cx, riderRoom + RIDER_SINK * u,
                    heroHeight, (mood == GemstoneUi.PARTY ? PARTY_HOP_HEIGHT : HOP_HEIGHT) * u,
                    time, mood, image, fill);
        }
        drawFigures(canvas, w, bottom);

        // Redraws every frame unconditionally, since easing, the slide and the rider's hop are all
        // clock driven.
        postInvalidateOnAnimation();
    }

    private void drawFrame(Canvas canvas, float left, float top, float right, float bottom,
                           float inset, float well, float wellRight, float wellEnd) {
        Bitmap frame = GemstoneArt.get("progress_frame.png");
        if (frame != null) {
            // Clears any colour filter left on the shared image paint before drawing the frame
            // art.
            image.setColorFilter(null);
            GemstoneUi.drawNineSlice(canvas, frame, left, top, right, bottom, GemstoneUi.BAR_FRAME_BORDER, unit, image);
            return;
        }
        float ribbon = Math.max(1, 3 * unit);
        float corner = (bottom - top) / 2;
        GemstoneUi.fillRounded(canvas, left, top, right, bottom, corner, 0xFFB98A35, fill);
        GemstoneUi.fillRounded(canvas, left + ribbon, top + ribbon, right - ribbon, bottom - ribbon,
                corner, 0xFFE9C877, fill);
        GemstoneUi.fillRounded(canvas, inset, well, wellRight, wellEnd,
                (wellEnd - well) / 2, GemstoneUi.SUBTITLE, fill);
    }

    private void drawFill(Canvas canvas, Bitmap art, float left, float top, float right,
                          float bottom, float springCap, double time) {
        if (art != null) {
            // Nine-slice fill art, greyed through a colour filter while dimmed.
            image.setColorFilter(dim ? grey : null);
            GemstoneUi.drawNineSlice(canvas, art, left, top, right, bottom, GemstoneUi.BAR_FILL_BORDER, unit, image);
            // The image paint is shared with the frame and the rider, so the grey filter is
            // cleared right after.
            image.setColorFilter(null);
        } else {
            float cup = bottom - top;
            float corner = cup / 2;
            GemstoneUi.fillRounded(canvas, left, top, right, bottom, corner,
                    dim ? 0xFF8F877F : 0xFF3F9A3C, fill);
            // A shiny convex top: upper bright band + a thin specular line.
            GemstoneUi.fillRounded(canvas, left, top, right, top + 11 * cup / 20, corner,
                    dim ? 0xFFB2AAA2 : 0xFF6CC24F, fill);
            float band = Math.max(1, cup / 8);
            GemstoneUi.fillRounded(canvas, left + corner / 2, top + band,
                    right - corner / 2, top + band * 2, band / 2, 0xA0D4F7B8, fill);
        }
        // A dimmed fill gets no sheen.
        if (dim) return;

        drawSheen(canvas, left, top, right, bottom, springCap, time);
    }

    /**
     * A skewed highlight that sweeps across the fill for part of each cycle, faster once
     * the bar is full. Skipped while the fill is no wider than its two caps.
     */
    private void drawSheen(Canvas canvas, float left, float top, float right, float bottom,
                           float springCap, double time) {
        // Full bar: a 2.6/1.8 ≈ 1.44s cycle instead of 2.6s.
        double cycle = 2.6 / (mood == GemstoneUi.PARTY ? 1.8 : 1);
        // The sweep runs during the first 72% of each cycle; the rest is a pause with no
        // highlight.
        double burst = cycle * 0.72;
        double age = time % cycle;
        if (age > burst || (right - left) <= springCap * 2) return;

        float fillWidth = right - left;
        float band = Math.max(unit * 120, (bottom - top) * 2);
        // The gradient is rebuilt only when the band width changes; setUnit clears it because the
        // band depends on the unit.
        if (sheen == null || sheenWidth != band) {
            sheenWidth = band;
            sheen = new LinearGradient(0, 0, band, 0,
                    new int[]{0x00FFFFFF, 0x5CFFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
        }
        // Travel starts the band fully left of the fill and ends it fully right, with extra room
        // for the skew's slant.
        float travel = fillWidth + band + (bottom - top) * 2;
        float x = left - band - (bottom - top) + (float) (travel * (age / burst));

        canvas.save();
        clip.rewind();
        // The clip is a 1/7-height inset inside the fill so the highlight stays off the rim.
        clip.addRoundRect(left, top + Math.max(1, (bottom - top) / 7f),
                right, bottom - Math.max(1, (bottom - top) / 7f),
                (bottom - top) / 2f, (bottom - top) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);

        canvas.translate(x, top);
        // The skew slants the band; applied after the translate, it shears around the band's own
        // origin.
        canvas.skew(-0.5f, 0);
        fill.setShader(sheen);
        fill.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, band, bottom - top, fill);
        // The shader is removed so later fills with this shared paint draw solid colour.
        fill.setShader(null);
        canvas.restore();
    }

    private void drawFigures(Canvas canvas, float w, float bottom) {
        if (!hasRows()) return;

        float row = ROW_SIZE * unit;
        float gap = ROW_GAP * unit;
        float baseline = bottom + gap + row;

        // One row: the percent on the left, the left text ellipsized after it, the right
        // text flush right.
        float end = 0;
        if (!percent.isEmpty()) {
            strong.setTextSize(row * 1.12f);
            strong.setColor(GemstoneUi.INK);
            canvas.drawText(percent, 0, baseline, strong);
            end = strong.measureText(percent) + gap;
        }

        float santa = 0;
        if (!right.isEmpty()) {
            soft.setTextSize(row * 0.94f);
            soft.setColor(GemstoneUi.BODY);
            santa = soft.measureText(right);
        }

        if (!left.isEmpty()) {
            strong.setTextSize(row);
            strong.setColor(GemstoneUi.STRONG);
            // The left text gets the width between the percent and the right text, with a 20dp gap
            // before the right text when it exists.
            float fieldEnd = w - end - (santa > 0 ? santa + unit * 20 : 0);
            CharSequence clipped = TextUtils.ellipsize(
                    left, strong, Math.max(0, fieldEnd), TextUtils.TruncateAt.END);
            canvas.drawText(clipped, 0, clipped.length(), end, baseline, strong);
        }
        if (!right.isEmpty()) {
            canvas.drawText(right, w - santa, baseline, soft);
        }
    }

    /** A large hopping Poring with twinkling sparkles around it. */
    static final class Hero extends View {

        static final float HEIGHT = 156f;
        static final float HOP = 28f;

        /** Sparkles as {@code { dx, dy, size }} in dp from the Poring's base centre. */
        private static final int[][] TWINKLES = {
                {-150, -150, 13}, {138, -178, 10}, {-112, -40, 8}, {160, -64, 11}
        };

        private final Paint image = GemstoneUi.imagePaint();
        private final Paint fill = GemstoneUi.fillPaint();

        private float unit = 1f;
        private boolean resting;

        Hero(Context context) {
            super(context);
            // Purely decorative; hidden from accessibility.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setUnit(float unit) {
            if (unit == this.unit) return;
            this.unit = unit;
            requestLayout();
        }

        void setResting(boolean resting) {
            this.resting = resting;
            invalidate();
        }

        int heightFor(int width) {
            return Math.round(unit * 216f);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(heightFor(size), heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float u = unit;
            float w = getWidth();
            float cx = w / 2;
            float bottom = getHeight() - 12 * u;
            double time = GemstoneUi.now();

            // Resting hides the sparkles; the Poring is still drawn, standing IDLE.
            for (int i = 0; i < TWINKLES.length && !resting; i++) {
                // Each sparkle has its own offset and period, so they twinkle out of step.
                double beat = 0.5 + 0.5 * GemstoneUi.wave(time + i * 0.41, 1.6 + i * 0.2);
                GemstoneUi.drawSparkle(canvas,
                        cx + TWINKLES[i][0] * u, bottom + TWINKLES[i][1] * u,
                        (float) (TWINKLES[i][2] * (0.6 + 0.6 * beat)) * u,
                        GemstoneUi.withAlpha(GemstoneUi.GOLD, 0.35 + 0.65 * beat), fill);
            }
            GemstoneUi.drawPoring(canvas, GemstoneArt.get("poring.png"),
                    cx, bottom, HEIGHT * u, HOP * u, time,
                    resting ? GemstoneUi.IDLE : GemstoneUi.HOP, image, fill);
            postInvalidateOnAnimation();
        }
    }
}
