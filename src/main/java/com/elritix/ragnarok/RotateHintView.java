/*
 * Full-screen hint asking the user to rotate the device, drawn as a logo, a panel with title and
 * subtitle, a phone illustration and a continue button. The orientation sensor feeds
 * deviceOrientation; onDraw compares it with the display rotation, eases the whole content toward
 * the matching angle, and lays it out again with width and height swapped on quarter turns. The
 * hint fades once the device matches the layout after MIN_SHOW_MS, or on any tap, and dismisses
 * popup when fully faded. Attaching starts the sensor, the phone loader and the art; detaching
 * undoes all three.
 */
package com.elritix.ragnarok;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.PopupWindow;

final class RotateHintView extends View {
    /**
     * Shortest time, counted from attach, before the hint may fade on its own.
     */
    private static final long MIN_SHOW_MS = 2000L;
    /**
     * How long onDraw waits for a first sensor reading before showing the content upright.
     */
    private static final long ORIENTATION_WAIT_MS = 1000L;
    /**
     * Easing time constant: each frame covers elapsed/TURN_MS of the remaining angle, capped at
     * all of it.
     */
    private static final float TURN_MS = 140f;
    private static final long FADE_MS = 450L;
    /**
     * Length of the content's fade-in after it first appears; only used when animated.
     */
    private static final long CONTENT_FADE_MS = 200L;
    private static final int TITLE = 0xFF15338F;
    private static final int SUBTITLE = 0xFF4A3222;
    private static final int ON_GREEN = 0xFFFFFCF0;
    private static final int SPARKLE = 0xFFE3A21F;

    private final UpdateStrings strings;
    private final RotateHintArt art;
    private final RotateHintPhone phone;
    private final OrientationEventListener orientationListener;
    private final Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panel = new RectF();
    private final RectF logo = new RectF();
    private final RectF animation = new RectF();
    private final RectF button = new RectF();

    private StaticLayout title;
    private StaticLayout subtitle;
    private StaticLayout action;
    /**
     * Dismissed by onDraw once alpha reaches zero; when null the view just stops drawing.
     */
    PopupWindow popup;

    /**
     * Latest sensor reading in degrees, or ORIENTATION_UNKNOWN before the first reading or while
     * the device lies flat.
     */
    private volatile int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private long startTime;
    /**
     * -1 until the content first shows; afterwards also the zero point of the progress handed to
     * the art.
     */
    private long contentStart = -1L;
    /**
     * Current content rotation in degrees, eased toward -misalignment(); hitsButton uses it to map
     * touches back.
     */
    private float contentAngle;
    private long fadeStart = -1L;
    private long lastFrame;
    private boolean animated;
    private boolean buttonPressed;
    /**
     * Size of the unrotated content space: the view size, or swapped on quarter turns. layout()
     * also uses it as its cache key.
     */
    private float logicalWidth;
    private float logicalHeight;
    /**
     * Pixels per design unit, on a 408-unit base; set by layout().
     */
    private float unit;
    private float titleHalf;
    private float subtitleY;
    private float subtitleHalf;
    private float titleY;

    RotateHintView(Context context) {
        super(context);
        strings = UpdateStrings.forLocale(StartLanguage.effective(context));
        art = new RotateHintArt(context);
        phone = new RotateHintPhone(this);
        setContentDescription(strings.rotateTitle + ". " + strings.rotateSubtitle
                + ". " + strings.rotateContinue);
        setClickable(true);
        orientationListener = new OrientationEventListener(context,
                SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Example: 40 to 50 degrees rounds 0 to 1 (0.44 and 0.56), so it repaints; 50 to
                // 120 both round to 1 and do not.
                int previous = deviceOrientation;
                deviceOrientation = degrees;
                // Repaint only when the reading moves to another quarter turn or is lost.
                if (previous != OrientationEventListener.ORIENTATION_UNKNOWN
                        && degrees != OrientationEventListener.ORIENTATION_UNKNOWN
                        && Math.round(previous / 90f) == Math.round(degrees / 90f)) {
                    return;
                }
                postInvalidateOnAnimation();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both clocks start here, so MIN_SHOW_MS and ORIENTATION_WAIT_MS count from attach and the
        // first frame's elapsed time is small.
        startTime = lastFrame = SystemClock.uptimeMillis();
        // Read once per attach. When off, the turn snaps, the fade is instant and redraws are only
        // scheduled for the next deadline.
        animated = ValueAnimator.areAnimatorsEnabled();
        phone.prepare(animated);
        art.attach(this::postInvalidateOnAnimation);
        // Without the sensor the hint stays upright and fades after MIN_SHOW_MS.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        orientationListener.disable();
        phone.release();
        art.detach();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed. The press state only changes how the button looks; lifting the
        // finger anywhere counts as a click and starts the fade.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                buttonPressed = hitsButton(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                buttonPressed = false;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                buttonPressed = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        beginFade(SystemClock.uptimeMillis());
        invalidate();
        return true;
    }

    /**
     * Undoes the rotation about the view centre, then shifts into the logical space where button
     * lives. With contentAngle -90 on a 1000 by 600 view (logical 600 by 1000), a touch at (800,
     * 300) gives cx 300, cy 0, cos 0, sin -1, so local (300, 800).
     */
    private boolean hitsButton(float x, float y) {
        float cx = x - getWidth() * 0.5f;
        float cy = y - getHeight() * 0.5f;
        double angle = Math.toRadians(contentAngle);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        float localX = (float) (cx * cos + cy * sin) + logicalWidth * 0.5f;
        float localY = (float) (cy * cos - cx * sin) + logicalHeight * 0.5f;
        return button.contains(localX, localY);
    }

    private void beginFade(long now) {
        // Only the first trigger counts, so later ones do not restart the fade.
        if (fadeStart < 0L) {
            fadeStart = now;
        }
    }

    // Gravity compared against the layout's reference angle: 0, 90, 180 or 270.
    private int misalignment() {
        int device = deviceOrientation;
        Display display = getDisplay();
        if (device == OrientationEventListener.ORIENTATION_UNKNOWN || display == null) {
            // An unknown reading or a missing display counts as aligned, keeping the content
            // upright.
            return 0;
        }
        int layout = switch (display.getRotation()) {
            case Surface.ROTATION_0 -> 0;
            case Surface.ROTATION_90 -> 90;
            case Surface.ROTATION_180 -> 180;
            case Surface.ROTATION_270 -> 270;
            default -> 0;
        };
        // Example: sensor 80 at ROTATION_90 gives 170, which rounds to quarter 2, so 180; sensor
        // 350 at ROTATION_0 rounds 3.89 to 4, which % 4 folds to 0.
        int turn = (device + layout) % 360;
        return Math.round(turn / 90f) % 4 * 90;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Capped at 100 ms, so after a stall one frame covers at most 100/140 of the remaining
        // turn.
        float elapsed = Math.min(100f, now - lastFrame);
        lastFrame = now;

        int mis = misalignment();
        float target = -mis;
        // The content appears at the first sensor reading or after ORIENTATION_WAIT_MS, already at
        // the target, so it does not sweep in from 0.
        if (contentStart < 0L && (deviceOrientation != OrientationEventListener.ORIENTATION_UNKNOWN
                || now - startTime >= ORIENTATION_WAIT_MS)) {
            contentStart = now;
            contentAngle = target;
        }
        float remaining = shortestTurn(contentAngle, target);
        if (!animated || Math.abs(remaining) < 0.5f) {
            contentAngle = target;
        } else {
            // Example: 20 ms since the last frame covers 20/140 of the rest, so 90 degrees
            // remaining moves about 12.9.
            contentAngle += remaining * Math.min(1f, elapsed / TURN_MS);
        }

        // The automatic fade needs both alignment and MIN_SHOW_MS; a device turned away keeps the
        // hint up until it matches again.
        if (mis == 0 && now - startTime >= MIN_SHOW_MS) {
            beginFade(now);
        }
        int alpha;
        if (fadeStart < 0L) {
            alpha = 255;
        } else if (animated) {
            // Linear over FADE_MS; 225 ms in gives 225*255/450 = 127, leaving alpha 128.
            int fadeElapsed = (int) ((now - fadeStart) * 255L / FADE_MS);
            alpha = 255 - fadeElapsed;
        } else {
            alpha = 0;
        }
        // Once faded, nothing is drawn and no further frame is posted, which ends the redraw loop.
        if (alpha <= 0) {
            if (popup != null) {
                popup.dismiss();
            }
            return;
        }

        int dialogWidth = getWidth();
        int dialogHeight = getHeight();
        // One layer fades everything drawn below; -1 marks that no layer was saved.
        int layer = alpha < 255
                ? canvas.saveLayerAlpha(0, 0, dialogWidth, dialogHeight, alpha)
                : -1;
        if (contentStart < 0L) {
            // Before the content starts, only the background scene is drawn at the full view size,
            // without a panel.
            art.drawScene(canvas, dialogWidth, dialogHeight, null, 0L, false);
        } else {
            boolean quarter = mis == 90 || mis == 270;
            // On a quarter turn the content is laid out in the swapped size, so it fills the
            // screen once rotated.
            layout(quarter ? dialogHeight : dialogWidth, quarter ? dialogWidth : dialogHeight);
            drawHint(canvas, dialogWidth, dialogHeight, now - contentStart, target);
        }
        if (layer >= 0) {
            canvas.restoreToCount(layer);
        }

        // Animated mode redraws every frame. Otherwise one delayed redraw is set for when the
        // orientation wait or the minimum show time ends, at least 1 ms ahead; sensor changes post
        // their own redraws.
        if (animated) {
            postInvalidateOnAnimation();
        } else if (contentStart < 0L) {
            postInvalidateDelayed(Math.max(1L, startTime + ORIENTATION_WAIT_MS - now));
        } else if (mis == 0 && fadeStart < 0L) {
            postInvalidateDelayed(Math.max(1L, startTime + MIN_SHOW_MS - now));
        }
    }

    private void layout(float width, float height) {
        // Returns early when the size is unchanged, since a rebuild creates three text layouts.
        if (width == logicalWidth && height == logicalHeight) {
            return;
        }
        logicalWidth = width;
        logicalHeight = height;
        // Design base is the width, but at most 3/4 of the height: 1080 by 1920 gives min(1080,
        // 1440) = 1080, so unit ≈ 2.65.
        float shortSide = Math.min(width, 0.75f * height);
        unit = shortSide / 408f;
        float panelWidth = shortSide * 0.91f;
        float logoSize = shortSide * 0.70f;
        float logoHeight = logoSize * 0.35f;
        float badgeWidth = shortSide * 0.765f;
        title = text(strings.rotateTitle, panelWidth - 54f * unit, 29f * unit,
                TITLE, true, false);
        subtitle = text(strings.rotateSubtitle, shortSide * 0.57f, 17f * unit,
                SUBTITLE, false, false);
        action = text(strings.rotateContinue, badgeWidth - 37f * unit, 21f * unit,
                ON_GREEN, true, true);
        titleHalf = widestLine(title) * 0.5f;
        subtitleHalf = widestLine(subtitle) * 0.5f;
        float x = 31f * unit;
        float gap = 7f * unit;
        float animationHeight = 0.5366667f * logoSize;
        // At least 46 units tall, taller when the action text wraps.
        float buttonHeight = Math.max(46f * unit, action.getHeight() + 10f * unit);
        float panelHeight = 2f * x + title.getHeight() + 8.5f * unit + subtitle.getHeight()
                + animationHeight + buttonHeight;
        float content = logoHeight + gap + panelHeight;
        float top;
        // Portrait puts the top near 23.1% of the height but lifts it so the content plus a
        // 14-unit margin fits, never above 0; landscape centres vertically.
        if (width < height) {
            float upper = 0.231f * height;
            float lower = height - content - 14f * unit;
            top = Math.max(0f, Math.min(upper, lower));
        } else {
            top = Math.max(0f, (height - content) * 0.5f);
        }
        float centerX = width * 0.5f;
        logo.set(centerX - logoSize * 0.5f, top, centerX + logoSize * 0.5f,
                top + logoHeight);
        panel.set(centerX - panelWidth * 0.5f, logo.bottom + gap, centerX + panelWidth * 0.5f,
                logo.bottom + gap + panelHeight);
        titleY = panel.top + x;
        subtitleY = titleY + title.getHeight() + 8.5f * unit;
        animation.set(logo.left, subtitleY + subtitle.getHeight(), logo.right,
                subtitleY + subtitle.getHeight() + animationHeight);
        button.set(centerX - badgeWidth * 0.5f, animation.bottom,
                centerX + badgeWidth * 0.5f, animation.bottom + buttonHeight);
    }

    private StaticLayout text(
            String value,
            float width,
            float size,
            int color,
            boolean title,
            boolean onButton) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(GemstoneUi.serif(title));
        paint.setTextLocale(strings.locale);
        paint.setColor(color);
        paint.setTextSize(size);
        // Button text gets a shadow and shrinks to fit one line, but not below 72%; text measuring
        // 300 in a width of 240 gets size × 0.8, and anything narrower wraps.
        if (onButton) {
            paint.setShadowLayer(1.15f * unit, 0.75f * unit, 1.65f * unit, GemstoneUi.LABEL_SHADOW);
            float measured = paint.measureText(value);
            if (measured > width) {
                paint.setTextSize(Math.max(size * 0.72f, size * width / measured));
            }
        }
        return StaticLayout.Builder
                .obtain(value, 0, value.length(), paint, Math.max(1, (int) width))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .build();
    }

    /**
     * Folds the difference into -180..180; Java's % keeps the dividend's sign, hence both
     * corrections. From 0 to -270: -270 stays after %, then +360 gives 90.
     */
    private static float shortestTurn(float from, float to) {
        float delta = (to - from) % 360f;
        if (delta > 180f) {
            delta -= 360f;
        }
        if (delta < -180f) {
            delta += 360f;
        }
        return delta;
    }

    /**
     * A layout's width is its wrap width, so the widest drawn line is measured for the ornaments
     * instead.
     */
    private static float widestLine(StaticLayout layout) {
        float widest = 0f;
        for (int line = 0; line < layout.getLineCount(); line++) {
            widest = Math.max(widest, layout.getLineWidth(line));
        }
        return widest;
    }

    private void drawHint(
            Canvas canvas,
            int screenWidth,
            int screenHeight,
            long progress,
            float target) {
        float centerX = logicalWidth * 0.5f;
        float centerY = logicalHeight * 0.5f;
        // While still turning, the scene is first painted unrotated at screen size, so the corners
        // the rotated scene leaves bare are filled.
        if (Math.abs(shortestTurn(contentAngle, target)) >= 0.5f) {
            art.drawScene(canvas, screenWidth, screenHeight, null, progress, false);
        }

        int save = canvas.save();
        // Rotates about the screen centre, with the logical space's centre placed there.
        canvas.translate(screenWidth * 0.5f, screenHeight * 0.5f);
        canvas.rotate(contentAngle);
        canvas.translate(-centerX, -centerY);

        art.drawScene(canvas, logicalWidth, logicalHeight, panel, progress, animated);
        // Fades the content in after it first shows; 50 ms in gives 255*50/200 = 63.
        int contentAlpha = animated && progress < CONTENT_FADE_MS
                ? (int) (255L * progress / CONTENT_FADE_MS) : 255;
        // The layer covers logo and panel with a 10-unit margin.
        int layer = contentAlpha < 255
                ? canvas.saveLayerAlpha(panel.left - 10f * unit, logo.top - 10f * unit,
                panel.right + 10f * unit, panel.bottom + 10f * unit, contentAlpha)
                : -1;
        art.drawLogo(canvas, logo, progress, animated);
        art.drawPanel(canvas, panel);
        drawText(canvas, title, centerX, titleY);
        drawText(canvas, subtitle, centerX, subtitleY);
        drawOrnaments(canvas, centerX);
        // The phone draws at full alpha; fading comes from the enclosing layers.
        phone.draw(canvas, animation, 1f, animated);
        art.drawButton(canvas, button, buttonPressed);
        // The label moves down one unit while the button is pressed.
        drawText(canvas, action, centerX,
                button.centerY() - action.getHeight() * 0.5f + (buttonPressed ? unit : 0f));
        if (layer >= 0) {
            canvas.restoreToCount(layer);
        }
        canvas.restoreToCount(save);
    }

    private void drawOrnaments(Canvas canvas, float centerX) {
        float panelHalf = panel.width() * 0.5f;
        // Sparkles sit 13 units beyond the widest title line but stay 19 units inside the panel's
        // half-width.
        float titleSparkle = Math.min(panelHalf - 19f * unit, titleHalf + 13f * unit);
        float titleMid = titleY + title.getHeight() * 0.5f;
        GemstoneUi.drawSparkle(canvas, centerX - titleSparkle, titleMid,
                6.3f * unit, SPARKLE, detailPaint);
        GemstoneUi.drawSparkle(canvas, centerX + titleSparkle, titleMid,
                6.3f * unit, SPARKLE, detailPaint);
        GemstoneUi.drawFlourish(canvas,
                centerX - subtitleHalf, centerX + subtitleHalf,
                subtitleY + subtitle.getHeight() * 0.5f,
                90f * unit,
                panel.left + 20f * unit, panel.right - 20f * unit,
                0.55f * unit, detailPaint);
    }

    private static void drawText(Canvas canvas, StaticLayout text, float centerX, float top) {
        int save = canvas.save();
        // Centres by the layout width; lines are centre-aligned within it.
        canvas.translate(centerX - text.getWidth() * 0.5f, top);
        text.draw(canvas);
        canvas.restoreToCount(save);
    }
}
