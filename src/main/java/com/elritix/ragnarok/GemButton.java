package com.elritix.ragnarok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

/**
 * The launcher's buttons.
 *
 * <p>The primary button is a green oval drawn from {@code button_green.png} as a
 * nine-slice, so it stretches to any width while its rounded ends stay round. If the
 * art is missing, an oval is drawn in its place. The quiet button is a pale pill drawn
 * in code.</p>
 *
 * <p>The caption is measured against the room the button gives it and shrinks, down
 * to a floor, until it fits between the paddings.</p>
 */
final class GemButton extends Button {

    /**
     * Kinds passed to the constructor; anything other than PRIMARY is drawn and sized as the quiet
     * button.
     */
    static final int PRIMARY = 0;
    static final int QUIET = 1;

    /**
     * Height of the drawn oval at unit 1; the view is taller by PAD at top and bottom, so at unit
     * 2 it asks for (104 + 20) * 2 = 248 px.
     */
    static final float PRIMARY_HEIGHT = 104f;

    /** Height of the quiet button at unit 1. */
    static final float QUIET_HEIGHT = 84f;

    /**
     * Full caption sizes in px at unit 1; the fitted size never drops below 60% of these.
     */
    private static final float PRIMARY_TEXT = 44f;
    private static final float QUIET_TEXT = 34f;
    /** Inset of the drawn oval from the view's edges. */
    static final float PAD = 10f;

    private final int kind;
    private final Paint image = GemstoneUi.imagePaint();
    private final Paint fill = GemstoneUi.fillPaint();
    /**
     * Multiplies each colour channel by 0xD2/0xFF, about 82%, to darken the art while pressed.
     */
    private final LightingColorFilter pressed = new LightingColorFilter(0xFFD2D2D2, 0x000000);
    private LinearGradient sheen;
    private int sheenHeight;

    private float unit = 1f;
    /**
     * Last text size handed to the superclass, or -1 when it must be worked out again; -1 never
     * equals a real size, so the next fit always applies.
     */
    private float fitted = -1f;

    GemButton(Context context, int kind) {
        super(context, null, 0, 0);
        this.kind = kind;
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setTypeface(GemstoneUi.serif(true));
        // Cream on the oval, dark brown on the quiet button.
        setTextColor(kind == PRIMARY ? GemstoneUi.LABEL : GemstoneUi.STRONG);
        // The skin is drawn in onDraw, so the widget's own background and
        // press animation are cleared.
        setBackground(null);
        setStateListAnimator(null);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setClickable(true);
        setFocusable(true);
        applyUnit();
    }

    /** Resize the button to the screen. */
    void setUnit(float f) {
        // Exact comparison is enough: only a new value needs the text size and paddings redone.
        if (f == unit) {
            return;
        }
        unit = f;
        applyUnit();
    }

    int preferredHeight() {
        return Math.round((kind == PRIMARY ? PRIMARY_HEIGHT + 2f * PAD : QUIET_HEIGHT) * unit);
    }

    private void applyUnit() {
        // A new unit changes the full size, so the fitted size is stale.
        fitted = -1f;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (kind == PRIMARY ? PRIMARY_TEXT : QUIET_TEXT) * unit);
        // The side padding keeps the caption out of the pill's curved ends; the
        // primary button is also lifted a little off its bottom edge.
        int side = Math.round((kind == PRIMARY ? 70f : 34f) * unit);
        int below = kind == PRIMARY ? Math.round(3f * unit) : 0;
        setPadding(side, 0, side, below);
        if (kind == PRIMARY) {
            // The blur is kept at 1 px or more so the shadow stays soft on small screens.
            setShadowLayer(Math.max(1f, 1.5f * unit), 2f * unit, 3f * unit,
                    GemstoneUi.withAlpha(GemstoneUi.LABEL_SHADOW, 0.85));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Settle the text size before measuring, while the width the button
        // will be given is known.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Room for the caption is the offered width less the side paddings, which applyUnit
            // sizes from the unit.
            fit(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        }
        // Runs after fit so the superclass measures with the settled text size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** What the caption asks for at full size, plus the room that keeps it clear of the rim. */
    int preferredWidth() {
        // A copy, so measuring at full size leaves the view's own paint at its fitted size.
        Paint paint = new Paint(getPaint());
        paint.setTextSize((kind == PRIMARY ? PRIMARY_TEXT : QUIET_TEXT) * unit);
        CharSequence text = getText();
        return Math.round(paint.measureText(text, 0, text.length()))
                + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Scales the size down in proportion to the overflow. Example: full 44, width 300, run 400
     * gives 33; a run of 1000 would give 13.2, so the 26.4 floor wins and the caption ends in an
     * ellipsis.
     */
    private void fit(int width) {
        float full = (kind == PRIMARY ? PRIMARY_TEXT : QUIET_TEXT) * unit;
        float size = full;
        CharSequence text = getText();
        // A zero width or an empty caption keeps the full size.
        if (width > 0 && text.length() > 0) {
            Paint paint = new Paint(getPaint());
            paint.setTextSize(size);
            float run = paint.measureText(text, 0, text.length());
            if (run > width) {
                size = Math.max(full * 0.6f, size * width / run);
            }
        }
        // Setting the size only on a change avoids asking for another layout from inside
        // onMeasure.
        if (size != fitted) {
            fitted = size;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // New words measure differently, so the next measure fits again.
        fitted = -1f;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The skin depends on pressed and enabled state but is not a Drawable, so the view must
        // redraw itself.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Undo the scroll offset so the skin covers the view itself.
        canvas.translate(getScrollX(), getScrollY());
        if (kind == PRIMARY) {
            drawPrimary(canvas);
        } else {
            drawQuiet(canvas);
        }
        canvas.restore();
        // The caption goes over the skin.
        super.onDraw(canvas);
        // The glints go last of all, over the caption.
        if (kind == PRIMARY && isEnabled()) {
            canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            drawGlints(canvas);
            canvas.restore();
        }
    }

    private void drawPrimary(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        Bitmap art = GemstoneArt.get(GemstoneArt.BUTTON);
        boolean active = isPressed();

        if (art != null) {
            image.setColorFilter(active ? pressed : null);
            image.setAlpha(isEnabled() ? 0xFF : 0x8C);
            // 62 is passed through to the nine-slice drawing along with the unit.
            GemstoneUi.drawNineSlice(canvas, art, 0f, 0f, width, height, GemstoneUi.BUTTON_BORDER, unit, image);
            return;
        }

        // The art is missing; lay an oval down so there is still a button.
        float inset = PAD * unit;
        // The fallback oval layers are outset by 5 and 2 and inset by 3 units from the PAD inset,
        // with radii shifted to match so each stays a full pill.
        float bottom = height - inset;
        float radius = (bottom - inset) / 2f;
        GemstoneUi.fillRounded(canvas, inset - 5f * unit, inset - 5f * unit, width - inset + 5f * unit,
                bottom + 5f * unit, radius + 5f * unit, 0xFFA87A2C, fill);
        GemstoneUi.fillRounded(canvas, inset - 2f * unit, inset - 2f * unit, width - inset + 2f * unit,
                bottom + 2f * unit, radius + 2f * unit, 0xFFEED27A, fill);
        GemstoneUi.fillRounded(canvas, inset + 3f * unit, inset + 3f * unit, width - inset - 3f * unit,
                bottom - 3f * unit, radius - 3f * unit, active ? 0xFF1B6A32 : 0xFF28894A, fill);
        // A faint highlight across the upper quarter, between the centres of the two round ends.
        GemstoneUi.fillRounded(canvas, inset + radius, inset + 7f * unit, width - inset - radius,
                inset + 7f * unit + (bottom - inset) / 4f,
                (bottom - inset) / 8f, 0x1CFFFFFF, fill);
    }

    private void drawQuiet(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        boolean active = isPressed();

        // A shadow, a rim, and a lighter face inset by the stroke.
        float stroke = Math.max(1.5f, 3f * unit);

        // The shadow band is the lower 2 units showing beneath the rim, which ends 2 units higher.
        GemstoneUi.fillRounded(canvas, 0, 2f * unit, width, height, radius, 0x2A3A2010, fill);
        float bottom = height - 2f * unit;
        GemstoneUi.fillRounded(canvas, 0, 0, width, bottom, radius,
                isEnabled() ? 0xFFC9A467 : 0xFFD8C7A8, fill);

        // The gradient spans the view's height, so it is rebuilt only when that height changes.
        if (sheen == null || sheenHeight != getHeight()) {
            sheenHeight = getHeight();
            sheen = new LinearGradient(0, 0, 0, height, 0xFFFDF7EA, 0xFFF0DFBF, Shader.TileMode.CLAMP);
        }
        if (active) {
            GemstoneUi.fillRounded(canvas, stroke, stroke, width - stroke, bottom - stroke,
                    radius - stroke, 0xFFE9D4AC, fill);
        } else {
            // The shared paint's shader is cleared afterwards so later solid fills are not painted
            // with the gradient.
            fill.setShader(sheen);
            fill.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(stroke, stroke, width - stroke, bottom - stroke,
                    radius - stroke, radius - stroke, fill);
            fill.setShader(null);
        }
    }

    /**
     * Two sparkles on the primary button, one either side of the caption, each
     * on its own beat so they never flash together. Driven by the clock.
     */
    private void drawGlints(Canvas canvas) {
        CharSequence text = getText();
        if (text.length() == 0) {
            return;
        }
        // Measured with the view's paint, so the caption's fitted size is used.
        float label = getPaint().measureText(text, 0, text.length());
        float width = getWidth();
        float height = getHeight();
        // Free width on each side of a centred caption.
        float left = (width - label) / 2f;
        if (left < 60f * unit) {
            // Too little room beside the caption for a sparkle.
            return;
        }
        double seconds = GemstoneUi.now();
        for (int i = 0; i < 2; i++) {
            // The two sparkles are 2.6 radians apart on the same 3.1 rad/s wave, so their peaks
            // come at different times.
            double phase = 0.5 + 0.5 * Math.sin(seconds * 3.1 + i * 2.6);
            float x = i == 0 ? left * 0.55f + 4f * unit : width - left * 0.55f - 4f * unit;
            float y = height * (i == 0 ? 0.38f : 0.62f);
            float reach = (float) (8.0 + 4.0 * phase) * unit;
            GemstoneUi.drawSparkle(canvas, x, y, reach, GemstoneUi.withAlpha(0xFFFFF6C8, 0.45 + 0.55 * phase), fill);
        }
        // About 30 frames a second.
        postInvalidateDelayed(33);
    }
}
