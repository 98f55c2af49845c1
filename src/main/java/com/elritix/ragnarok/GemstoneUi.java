/*
 * Static drawing helpers for a canvas-based UI: colour constants, nine-slice and image scaling,
 * rounded fills, sparkles, diamonds, rules and flourishes, an animated hopping figure, and ARGB
 * colour math. The shape helpers reset the caller's Paint shader, style and colour before drawing,
 * so one Paint can be reused across calls. Drawing goes through shared static scratch objects
 * (SOURCE, TARGET, SHAPE) and a prebuilt SPARKLE path, so calls must run on one thread at a time,
 * and each helper refills the scratch object before use. Animation time comes from now() in
 * seconds and is shaped by wave() and the phase math in drawPoring.
 */
package com.elritix.ragnarok;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;

final class GemstoneUi {
    private GemstoneUi() {}

    static final int PARCHMENT = 0xFFFCF3E1;
    static final int GOLD = 0xFFE3A21F;
    static final int FLOURISH = 0xFFB48C5E;
    static final int INK = 0xFF15338F;
    static final int BODY = 0xFF5E4537;
    static final int SOFT = 0xFF8A674A;
    static final int LABEL = 0xFFFFFCF0;
    static final int LABEL_SHADOW = 0xFF144614;
    static final int NOTE = 0xFF6E553C;
    static final int SUBTITLE = 0xFF4A3222;
    static final int STRONG = 0xFF5A311B;
    static final int GREEN = 0xFF3E8F44;
    static final int WARN = 0xFFA8402A;
    static final int WARNING_FILL = 0xFFFFF4D8;
    static final int WARNING_EDGE = 0xFFE3B25C;
    static final int WARNING_INK = 0xFF7A4300;
    static final int WARNING_ICON = 0xFFE39A1C;
    /**
     * State values for drawPoring. IDLE breathes in place, and any other value hops: PARTY with a
     * 0.62 s period, anything else with 0.56 s.
     */
    static final int HOP = 0;
    static final int PARTY = 1;
    static final int IDLE = 2;

    static final int CARD_BORDER = 48;
    static final int CARD_PAD = 12;
    static final int BAR_INSET = 7;
    static final int BAR_FILL_BORDER = 16;
    static final int BAR_FRAME_BORDER = 22;
    static final int PANEL_BORDER = 96;
    static final int PANEL_PAD = 22;
    static final int BUTTON_BORDER = 62;
    static final int BUTTON_PAD = 10;

    /**
     * Scratch rectangles shared by every bitmap helper to avoid allocating per draw, so their
     * contents are only meaningful inside a single helper call.
     */
    private static final Rect SOURCE = new Rect();
    private static final RectF TARGET = new RectF();

    /**
     * SHAPE is rebuilt with rewind() by drawDiamond and drawPoringStandIn. SPARKLE is built once
     * in the static block below and only translated and scaled at draw time.
     */
    private static final Path SHAPE = new Path();
    private static final Path SPARKLE = new Path();

    // Four-pointed star of unit radius: a superellipse with an exponent above one.
    static {
        // 72 samples, one every 5 degrees. Raising |cos| and |sin| to the power 10/3 while keeping
        // their sign pulls the curve toward the axes. The points at 0, 90, 180 and 270 degrees
        // stay at radius 1, while the 45-degree point drops to about 0.707^(10/3) ≈ 0.315 on each
        // axis.
        final int SAMPLES = 72;
        for (int index = 0; index < SAMPLES; index++) {
            final double theta = Math.PI * 2.0 * index / SAMPLES;
            final double cos = Math.cos(theta);
            final double sin = Math.sin(theta);
            final float x = (float) (Math.signum(cos) * Math.pow(Math.abs(cos), 10.0 / 3.0));
            final float y = (float) (Math.signum(sin) * Math.pow(Math.abs(sin), 10.0 / 3.0));
            // The first sample starts the path at (1, 0). Later samples connect with straight
            // lines, and close() joins the last one back to the start.
            if (index == 0) SPARKLE.moveTo(x, y); else SPARKLE.lineTo(x, y);
        }
        SPARKLE.close();
    }

    /**
     * Seconds since boot with millisecond resolution; e.g. 12345 ms gives 12.345. uptimeMillis
     * does not advance in deep sleep.
     */
    static double now() {
        return SystemClock.uptimeMillis() / 1000.0;
    }

    /**
     * One sine cycle every period seconds. Reducing by the period first keeps the sine argument
     * small even after long uptimes; e.g. seconds 2.55 with period 1.7 leaves 0.85, so sin(π) = 0.
     */
    static double wave(double seconds, double period) {
        return Math.sin(seconds % period * (Math.PI * 2.0) / period);
    }

    static Typeface serif(boolean bold) {
        return Typeface.create(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    static Typeface sans(boolean bold) {
        return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /**
     * Filtering smooths scaled bitmaps. A fresh Paint is returned on every call.
     */
    static Paint imagePaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    static Paint fillPaint() {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }


    /**
     * Stretches a bitmap into the rectangle while keeping its corners unstretched. The source is
     * cut into a 3x3 grid at inset pixels from each edge. The corners are drawn as squares of
     * inset*scale, the edge strips stretch along one axis and the centre stretches along both. An
     * empty or inverted target draws nothing.
     */
    static void drawNineSlice(Canvas canvas, Bitmap bitmap, float left, float top,
                              float right, float bottom, int topStartCornerRadius,
                              float scale, Paint paint) {
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        final float width = right - left;
        final float height = bottom - top;
        if (width <= 0f || height <= 0f) return;

        final int[] sourceX = new int[4];
        final int[] sourceY = new int[4];
        sourceX[0] = 0;
        sourceY[0] = 0;

        // Clamping the inset to 0..(shorter side - 1)/2 keeps the two cut lines from crossing;
        // e.g. a 40x30 bitmap with radius 48 gives (30 - 1)/2 = 14.
        int inset = Math.max(0, Math.min(topStartCornerRadius,
                (Math.min(bitmapWidth, bitmapHeight) - 1) / 2));

        // The corner length is capped at half the shorter target side, so opposite corners meet
        // rather than overlap; e.g. inset 14 at scale 2 in a 100x20 box gives min(28, 10) = 10.
        float cornerLength = Math.min(inset * scale, Math.min(width, height) * 0.5f);
        sourceX[1] = inset;
        sourceX[2] = bitmapWidth - inset;
        sourceX[3] = bitmapWidth;
        sourceY[1] = inset;
        sourceY[2] = bitmapHeight - inset;
        sourceY[3] = bitmapHeight;

        // Target edges are rounded to whole pixels, so neighbouring slices share exact edges and
        // leave no hairline seams.
        final float[] targetX = new float[] {
                Math.round(left),
                Math.round(left + cornerLength),
                Math.round(right - cornerLength),
                Math.round(right)
        };
        final float[] targetY = new float[] {
                Math.round(top),
                Math.round(top + cornerLength),
                Math.round(bottom - cornerLength),
                Math.round(bottom)
        };
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Cells with zero size in the source or the target are skipped. For example, inset
                // 0 empties the corner columns and rows, and a corner length of half the box
                // empties the middle cell.
                if (sourceX[column + 1] <= sourceX[column]
                        || sourceY[row + 1] <= sourceY[row]
                        || targetX[column + 1] <= targetX[column]
                        || targetY[row + 1] <= targetY[row]) {
                    continue;
                }
                SOURCE.set(sourceX[column], sourceY[row], sourceX[column + 1], sourceY[row + 1]);
                TARGET.set(
                        targetX[column],
                        targetY[row],
                        targetX[column + 1],
                        targetY[row + 1]);
                canvas.drawBitmap(bitmap, SOURCE, TARGET, paint);
            }
        }
    }

    /**
     * Fills the whole rectangle and crops the bitmap. The scale is the larger of the two axis
     * ratios, so one axis fits exactly and the other overflows. The focus values choose which part
     * of the overflow stays visible: 0 keeps the left or top edge, 1 the right or bottom, 0.5
     * centres. Example: a 200x100 bitmap into 100x100 gives scale 1 and visible width 100; focus
     * 0.5 gives source left 50, so columns 50..150 are shown.
     */
    static void drawCover(Canvas canvas, Bitmap bitmap, float left, float top,
                          float right, float bottom, float horizontalFocus, float verticalFocus, Paint paint) {
        final float width = right - left;
        final float height = bottom - top;
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        if (width <= 0f || height <= 0f || bitmapWidth <= 0 || bitmapHeight <= 0) return;
        final float scale = Math.max(width / bitmapWidth, height / bitmapHeight);
        // Taking the min with the bitmap size keeps float error from asking for more pixels than
        // the bitmap has.
        final float visibleWidth = Math.min(bitmapWidth, width / scale);
        final float visibleHeight = Math.min(bitmapHeight, height / scale);
        final float sourceLeft = (bitmapWidth - visibleWidth) * horizontalFocus;
        final float sourceTop = (bitmapHeight - visibleHeight) * verticalFocus;
        SOURCE.set(
                Math.round(sourceLeft),
                Math.round(sourceTop),
                Math.round(sourceLeft + visibleWidth),
                Math.round(sourceTop + visibleHeight));
        TARGET.set(left, top, right, bottom);
        canvas.drawBitmap(bitmap, SOURCE, TARGET, paint);
    }

    /**
     * Scales the whole bitmap uniformly to fit inside the rectangle and centres it, leaving empty
     * bands along the longer axis. For example, a 200x100 bitmap in a 100x100 box gets scale 0.5
     * and is drawn 100x50, from 25 to 75 below top.
     */
    static void drawFit(Canvas canvas, Bitmap bitmap, float left, float top,
                        float right, float bottom, Paint paint) {
        final float width = right - left;
        final float height = bottom - top;
        if (width <= 0f || height <= 0f) return;
        final float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        final float fittedWidth = bitmap.getWidth() * scale;
        final float fittedHeight = bitmap.getHeight() * scale;
        TARGET.set(
                (width - fittedWidth) / 2f + left,
                (height - fittedHeight) / 2f + top,
                left + (width + fittedWidth) / 2f,
                top + (height + fittedHeight) / 2f);
        // A null source rectangle means the entire bitmap.
        canvas.drawBitmap(bitmap, null, TARGET, paint);
    }


    /**
     * The radius is clamped to half the shorter side, so a 40x20 box with radius 30 becomes a pill
     * of radius 10. Clearing the shader stops a gradient left on the shared Paint from hiding the
     * colour.
     */
    static void fillRounded(Canvas canvas, float left, float top, float right, float bottom,
                            float radius, int argb, Paint paint) {
        if (right <= left || bottom <= top) return;
        final float clampedRadius = Math.min(radius, Math.min(right - left, bottom - top) / 2f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb);
        canvas.drawRoundRect(left, top, right, bottom, clampedRadius, clampedRadius, paint);
    }


    /**
     * SPARKLE has unit radius, so scale is the star's radius in pixels. At 0.5 px or less the star
     * is skipped. save/restore undoes the translate and scale, leaving the caller's canvas matrix
     * unchanged.
     */
    static void drawSparkle(Canvas canvas, float cx, float cy, float scale, int argb, Paint paint) {
        if (scale <= 0.5f) return;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);
        canvas.drawPath(SPARKLE, paint);
        canvas.restore();
    }

    /**
     * Rhombus through the four points half_x left and right of the centre and half_y above and
     * below it.
     */
    static void drawDiamond(Canvas canvas, float cx, float cy, float half_x, float half_y,
                            int argb, Paint paint) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb);
        SHAPE.rewind();
        SHAPE.moveTo(cx - half_x, cy);
        SHAPE.lineTo(cx, cy - half_y);
        SHAPE.lineTo(cx + half_x, cy);
        SHAPE.lineTo(cx, cy + half_y);
        SHAPE.close();
        canvas.drawPath(SHAPE, paint);
    }


    /**
     * Draws two horizontal arms that flank leftX..rightX, each starting pad away from it. Each arm
     * ends in a wide diamond at its far end and has a small square diamond at its near end. Both
     * arms share one length: the requested length cut so the left end diamond stays at or right of
     * x = gap and the right one at or left of x = budget. Example at scale 1: leftX 100, rightX
     * 300, requested 80, gap 10, budget 420 gives min(80, 78-9-10=59, 420-322-9=89) = 59.
     */
    static void drawFlourish(Canvas canvas, float leftX, float rightX, float y, float requested,
                             float gap, float budget, float scale, Paint paint) {
        final float pad = 22f * scale;
        final float thickness = Math.max(1f, 2f * scale);
        final float chevronHalfY = Math.max(2f, 6f * scale);
        final float chevronHalfX = Math.max(3f, 9f * scale);

        final float outerLeft = leftX - pad;
        final float outerRight = rightX + pad;
        final float span = Math.min(requested,
                Math.min(outerLeft - chevronHalfX - gap, budget - outerRight - chevronHalfX));
        // Below 30*scale the arms would be too short to read, so nothing is drawn.
        if (span < 30f * scale) return;

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        for (int arm = 0; arm < 2; arm++) {
            final float anchor = arm == 0 ? outerLeft : outerRight;
            final float far = arm == 0 ? anchor - span : anchor + span;
            paint.setColor(FLOURISH);
            // min/max order the corners so the left arm, whose far end lies left of its anchor,
            // still gives a positive rectangle.
            canvas.drawRect(Math.min(anchor, far), y - thickness / 2f,
                    Math.max(anchor, far), y + thickness / 2f, paint);
            drawDiamond(canvas, far, y, chevronHalfX, chevronHalfY, FLOURISH, paint);
            drawDiamond(canvas, anchor, y, chevronHalfY, chevronHalfY, FLOURISH, paint);
        }
    }

    /**
     * Draws a horizontal line on both sides of centerX, from outset (18*scale) out to halfWidth,
     * with a diamond at the centre. arm -1 and +1 mirror the two halves. Each half is split into
     * six segments whose opacity falls from 0.95 to 0.95 - 5*0.15 = 0.20 going outward. For
     * example, halfWidth 120 at scale 1 gives segments (120 - 18)/6 = 17 px wide.
     */
    static void drawRule(Canvas canvas, float centerX, float y, float halfWidth, float scale, Paint paint) {
        final float maxThickness = Math.max(1f, 2f * scale);
        final float outset = 18f * scale;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        for (int arm = -1; arm <= 1; arm += 2) {
            for (int seg = 0; seg < 6; seg++) {
                final float x0 = centerX + arm * (outset + (halfWidth - outset) * seg / 6f);
                final float x1 = centerX + arm * (outset + (halfWidth - outset) * (seg + 1) / 6f);
                final double opacity = 0.95 - seg * 0.15;
                paint.setColor(withAlpha(FLOURISH, opacity));
                canvas.drawRect(Math.min(x0, x1), y - maxThickness / 2f,
                        Math.max(x0, x1), y + maxThickness / 2f, paint);
            }
        }
        drawDiamond(canvas, centerX, y, 9f * scale, 6f * scale, FLOURISH, paint);
    }


    /**
     * Width for a figure of height size that keeps the art's aspect ratio; e.g. 60x50 art at size
     * 100 gives 120. Without art the width is 1.1 × size.
     */
    static float poringWidth(Bitmap art, float size) {
        return (art != null) ? size * art.getWidth() / art.getHeight() : size * 1.1f;
    }

    static void drawPoring(Canvas canvas, Bitmap art, float centerX, float groundY,
                           float scale, float jumpPx, double t, int state,
                           Paint bitmapPaint, Paint paint) {
        double squash = 0.0;
        final double widthFactor;
        final double arc;
        final double lift;
        final double heightFactor;
        if (state == IDLE) {
            // Slow breathing while standing still.
            final double breath = wave(t, 1.7) * 0.035;
            // Width and height move by the same amount in opposite directions, up to 3.5%, so the
            // figure keeps roughly the same area.
            widthFactor = breath + 1.0;
            arc = 0.0;
            lift = 0.0;
            heightFactor = 1.0 - breath;
        } else {
            final double period = state == PARTY ? 0.62 : 0.56;
            // p is the phase within one hop, from 0 to 1. arc = 4p(1-p) is 0 at take-off and
            // landing and 1 at p = 0.5, so the lift peaks at jumpPx mid-hop. Example: PARTY at t =
            // 1.0 gives 0.38/0.62 ≈ 0.613 and arc ≈ 4 * 0.613 * 0.387 ≈ 0.949.
            double p = t % period / period;
            final double rest = 1.0 - p;
            arc = 4.0 * p * rest;
            lift = jumpPx * arc;
            // Distance in phase from the nearest ground contact; squash when close to it.
            if (!(p < 0.5)) p = rest;
            // Within 0.12 of a contact the squash ramps linearly up to 0.16 at the contact itself;
            // e.g. p = 0.06 gives 0.08.
            if (p < 0.12) squash = (0.12 - p) / 0.12 * 0.16;
            // Squash shortens and widens the body. In the air, arc adds up to 6% height and takes
            // up to 5% width.
            heightFactor = 1.0 - squash + 0.06 * arc;
            widthFactor = squash + 1.0 - 0.05 * arc;
        }
        final double width = poringWidth(art, scale);
        // Shadow thickness: a tenth of the height, but never under 2 px.
        final float h = Math.max(2f, scale / 10f);

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // The shadow fades and shrinks as the figure rises. Alpha goes from 0.26 on the ground to
        // 0.16 at the peak, and width from 66% of the body width down to 0.66 * 0.65 ≈ 43%.
        paint.setColor(withAlpha(0xFF3A2010, (1.0 - arc) * 0.1 + 0.16));
        final float dustW = (float) (0.66 * width * (1.0 - 0.35 * arc)) / 2f;
        final float dustH = h / 2f;
        canvas.drawOval(centerX - dustW, groundY - dustH, centerX + dustW, groundY + dustH, paint);

        final float w = (float) (width * widthFactor);
        final float height = (float) (scale * heightFactor);
        // Only the bottom edge moves with the lift; the horizontal centre stays fixed.
        final float bottomY = (float) (groundY - lift);
        if (art != null) {
            TARGET.set(centerX - w / 2f, bottomY - height, centerX + w / 2f, bottomY);
            canvas.drawBitmap(art, null, TARGET, bitmapPaint);
        } else {
            drawPoringStandIn(canvas, centerX - w / 2f, bottomY - height, centerX + w / 2f, bottomY, paint);
        }
    }

    /**
     * Vector replacement for missing art, drawn into the box (x0, y)..(x1, y1). Four cubic curves
     * form a drop shape, with its point at the top centre and a round base. Ovals placed at
     * fractions of the box then add a translucent lower band, a light highlight, a dark mirrored
     * pair, a small central oval and a translucent mirrored pair. The Paint is left holding the
     * last colour set.
     */
    static void drawPoringStandIn(Canvas canvas, float x0, float y, float x1, float y1, Paint paint) {
        final float width = x1 - x0;
        final float height = y1 - y;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        SHAPE.rewind();
        SHAPE.moveTo(x0 + width * 0.5f, y);
        SHAPE.cubicTo(x0 + width * 0.62f, y + height * 0.18f,
                x1, y + height * 0.38f, x1, y + height * 0.72f);
        SHAPE.cubicTo(x1, y1 - height * 0.02f, x0 + width * 0.75f, y1, x0 + width * 0.5f, y1);
        SHAPE.cubicTo(x0 + width * 0.25f, y1, x0, y1 - height * 0.02f, x0, y + height * 0.72f);
        SHAPE.cubicTo(x0, y + height * 0.38f, x0 + width * 0.38f, y + height * 0.18f, x0 + width * 0.5f, y);
        SHAPE.close();
        paint.setColor(0xFFF59FB6);
        canvas.drawPath(SHAPE, paint);
        paint.setColor(0x40C2445F);
        canvas.drawOval(x0 + width * 0.12f, y + height * 0.78f, x1 - width * 0.12f, y1 - height * 0.01f, paint);
        paint.setColor(0xC8FFFFFF);
        canvas.drawOval(x0 + width * 0.22f, y + height * 0.36f, x0 + width * 0.34f, y + height * 0.5f, paint);
        paint.setColor(0xFF3B2227);
        canvas.drawOval(x0 + width * 0.34f, y + height * 0.52f, x0 + width * 0.42f, y + height * 0.66f, paint);
        canvas.drawOval(x1 - width * 0.42f, y + height * 0.52f, x1 - width * 0.34f, y + height * 0.66f, paint);
        paint.setColor(0xFFB23C52);
        canvas.drawOval(x0 + width * 0.44f, y + height * 0.7f, x1 - width * 0.44f, y + height * 0.8f, paint);
        paint.setColor(0x80FF6D8C);
        canvas.drawOval(x0 + width * 0.16f, y + height * 0.66f, x0 + width * 0.3f, y + height * 0.74f, paint);
        canvas.drawOval(x1 - width * 0.3f, y + height * 0.66f, x1 - width * 0.16f, y + height * 0.74f, paint);
    }


    /**
     * Interpolates each 8-bit channel, alpha included, with t clamped to 0..1; adding 0.5 rounds.
     * Example: a channel going from 0 to 255 at t = 0.5 gives 0 + 127.5 + 0.5 → 128. The
     * intermediate value is never negative, so truncating it is the same as flooring.
     */
    static int mix(int argb1, int argb2, double t1) {
        if (t1 < 0.0) t1 = 0.0; else if (t1 > 1.0) t1 = 1.0;
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int channel1 = (argb1 >>> shift) & 0xFF;
            final int channel2 = (argb2 >>> shift) & 0xFF;
            channel1 = (int) (channel1 + (channel2 - channel1) * t1 + 0.5);
            out |= (channel1 & 0xFF) << shift;
        }
        return out;
    }

    /**
     * Smoothstep, 3t² - 2t³: it maps 0→0 and 1→1 with zero slope at both ends; e.g. 0.25 gives
     * 0.0625 * 2.5 = 0.15625.
     */
    static double smooth(double t1) {
        if (t1 < 0.0) t1 = 0.0; else if (t1 > 1.0) t1 = 1.0;
        return t1 * t1 * (3.0 - 2.0 * t1);
    }

    /**
     * Scales the colour's existing alpha instead of replacing it: FLOURISH (alpha 255) at 0.5
     * gives 255 * 0.5 + 0.5 → 128, and a colour already at half alpha ends near a quarter. The >>>
     * shift reads alpha as unsigned.
     */
    static int withAlpha(int argb, double alpha01) {
        final double alpha = argb >>> 24;
        if (alpha01 < 0.0) alpha01 = 0.0; else if (alpha01 > 1.0) alpha01 = 1.0;
        return (argb & 0x00FF_FFFF) | (((int) (alpha * alpha01 + 0.5)) << 24);
    }
}
