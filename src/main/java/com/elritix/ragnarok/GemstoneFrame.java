/*
 * Lays out and paints a fixed-design screen: a background scene, a logo, and a bordered panel that
 * holds the child view, all scaled by one unit. The unit comes from the window size minus the
 * system-bar and cutout insets. onApplyWindowInsets stores those insets and asks for a new layout.
 * onMeasure calls place to set the unit, the orientation and the logo and panel rectangles, then
 * measures the content and a small bobbing sprite. onLayout and onDraw read those same rectangles,
 * so place must run during measurement before either of them uses the values.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

final class GemstoneFrame extends ViewGroup {
    /**
     * A content view that implements this is passed the current unit and orientation from
     * onMeasure, but only when either value differs from what it was last given.
     */
    interface Scalable {
        void setUnit(float value, boolean portrait);
    }

    /**
     * Landscape design coordinates on a 1920 by 1080 canvas. They are multiplied by unit and the
     * canvas is centred in the safe area.
     */
    private static final float CANVAS_W = 1920f;
    private static final float CANVAS_H = 1080f;
    private static final float PANEL_X = 419f;
    private static final float PANEL_Y = 240f;
    private static final float PANEL_W = 1082f;
    private static final float PANEL_H = 822f;
    private static final float LOGO_X = 640f;
    private static final float LOGO_W = 640f;
    private static final float LOGO_H = 235f;
    private static final float INSET_SIDE = 58f;
    private static final float INSET_TOP = 20f;
    private static final float INSET_BOTTOM = 30f;
    /**
     * Portrait design space: unit makes a 1080 by 1760 area fit, and the width then stretches to
     * the real aspect ratio (virtualW in place).
     */
    private static final float PORTRAIT_W = 1080f;
    private static final float PORTRAIT_H = 1760f;
    private static final float PORTRAIT_TOP = 40f;
    private static final float PORTRAIT_LOGO_W = 760f;
    private static final float PORTRAIT_LOGO_H = 314f;
    private static final float PORTRAIT_PANEL_MAX_W = 1200f;
    // Focal-x for portrait cover crops: 1.0 = right, 0.5 = centre.
    private static final float PORTRAIT_FOCUS_X = 1f;
    private static final float EDGE_PORING_W = 56f;
    private static final float PORTRAIT_SIDE = 44f;
    private static final float PORTRAIT_BOTTOM = 42f;
    private static final float PORTRAIT_LOGO_GAP = 24f;

    private final View content;
    private final EdgePoring edgePoring;
    private final Paint image = GemstoneUi.imagePaint();
    private final Paint fill = GemstoneUi.fillPaint();
    private final Paint logoText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF logo = new RectF();
    private final RectF panel = new RectF();
    private LinearGradient sky;
    private int skyHeight;
    private Insets safe = Insets.NONE;
    private float unit = 1f;
    private boolean portrait;
    private boolean compactPortrait;
    /**
     * These start at 0 and false. Because unit is always positive after place, the first measure
     * always notifies a Scalable content view.
     */
    private float toldUnit;
    private boolean toldPortrait;

    GemstoneFrame(Context context, View content) {
        super(context);
        this.content = content;
        setWillNotDraw(false);
        addView(content);
        edgePoring = new EdgePoring(context);
        addView(edgePoring);
        logoText.setTextAlign(Paint.Align.CENTER);
        logoText.setTypeface(GemstoneUi.serif(true));
        // Until art has loaded, both views draw fallbacks or nothing, so the load callback
        // repaints them.
        GemstoneArt.whenLoaded(new Runnable() {
            @Override
            public void run() {
                invalidate();
                edgePoring.invalidate();
            }
        });
    }

    void setCompactPortrait(boolean compact) {
        if (compact == compactPortrait) return;
        compactPortrait = compact;
        // A layout pass is needed because the compact flag changes how onMeasure sizes the panel.
        requestLayout();
    }

    float unit() { return unit; }
    boolean isPortrait() { return portrait; }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        final Insets next;
        if (Build.VERSION.SDK_INT >= 30) {
            next = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        } else {
            // Before API 30 the typed insets query is unavailable, so LegacyWindow supplies the
            // safe insets.
            next = LegacyWindow.safeInsets(insets);
        }
        // Only a real change triggers layout. The insets are returned unconsumed, so the children
        // still receive them.
        if (!next.equals(safe)) {
            safe = next;
            requestLayout();
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthMeasure, int heightMeasure) {
        int width = MeasureSpec.getSize(widthMeasure);
        int height = MeasureSpec.getSize(heightMeasure);
        setMeasuredDimension(width, height);
        // This must come before the Scalable check and the content sizing below, because both read
        // unit, portrait and panel.
        place(width, height);
        if (content instanceof Scalable && (unit != toldUnit || portrait != toldPortrait)) {
            toldUnit = unit;
            toldPortrait = portrait;
            ((Scalable) content).setUnit(unit, portrait);
        }
        // Content is inset INSET_SIDE on each side, INSET_TOP above and INSET_BOTTOM below;
        // clamped at 0 so a tiny panel never yields a negative spec.
        int contentWidth = Math.max(0, Math.round(panel.width() - INSET_SIDE * 2f * unit));
        int contentHeight = Math.max(0, Math.round(panel.height() - (INSET_TOP + INSET_BOTTOM) * unit));
        // In compact portrait mode, a first AT_MOST pass finds the content's natural height. The
        // panel then shrinks to that height and the logo and panel are centred together, and the
        // EXACTLY pass below fixes the final size.
        if (portrait && compactPortrait) {
            content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
            contentHeight = Math.min(contentHeight, content.getMeasuredHeight());
            centre(height, contentHeight + (INSET_TOP + INSET_BOTTOM) * unit);
        }
        content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        int poringWidth = Math.round(EDGE_PORING_W * unit);
        // Poring art height plus bob room above and below.
        int poringHeight = Math.round(57.146667f * unit);
        edgePoring.measure(MeasureSpec.makeMeasureSpec(poringWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(poringHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentLeft = Math.round(panel.left + INSET_SIDE * unit);
        int contentTop = Math.round(panel.top + INSET_TOP * unit);
        content.layout(contentLeft, contentTop,
                contentLeft + content.getMeasuredWidth(), contentTop + content.getMeasuredHeight());
        int w = edgePoring.getMeasuredWidth(), h = edgePoring.getMeasuredHeight();
        int cx = Math.round(panel.centerX() - w / 2f);
        // The sprite's bottom sits 23.46 units below the panel top, so most of its 57.15-unit
        // height pokes above the panel's top edge, centred horizontally.
        int bottomY = Math.round(panel.top + 23.458668f * unit);
        edgePoring.layout(cx, bottomY - h, cx + w, bottomY);
    }

    private void place(int width, int height) {
        float left = safe.left;
        float top = safe.top;
        // Clamped to 1 so the unit divisions never divide by zero when the insets fill the view.
        float areaWidth = Math.max(1, width - safe.left - safe.right);
        float areaHeight = Math.max(1, height - safe.top - safe.bottom);
        portrait = areaWidth < areaHeight;
        if (!portrait) {
            // Example: a 2400 by 1080 area gives unit min(1.25, 1) = 1 and originX 240, so the
            // panel spans x 659 to 1741 and y 240 to 1062.
            unit = Math.min(areaWidth / CANVAS_W, areaHeight / CANVAS_H);
            float originX = left + (areaWidth - CANVAS_W * unit) / 2f;
            float originY = top + (areaHeight - CANVAS_H * unit) / 2f;
            logo.set(originX + LOGO_X * unit, originY,
                    originX + (LOGO_X + LOGO_W) * unit, originY + LOGO_H * unit);
            panel.set(originX + PANEL_X * unit, originY + PANEL_Y * unit,
                    originX + (PANEL_X + PANEL_W) * unit,
                    originY + (PANEL_Y + PANEL_H) * unit);
            return;
        }
        // Example: a 1080 by 2400 area gives unit min(1, 1.36) = 1 and virtualW 1080, so the logo
        // starts at x 160.
        unit = Math.min(areaWidth / PORTRAIT_W, areaHeight / PORTRAIT_H);
        float virtualW = areaWidth / unit;
        float logoX = (virtualW - PORTRAIT_LOGO_W) / 2f;
        logo.set(left + logoX * unit, top + PORTRAIT_TOP * unit,
                left + (logoX + PORTRAIT_LOGO_W) * unit, top + (PORTRAIT_TOP + PORTRAIT_LOGO_H) * unit);
        // The panel keeps PORTRAIT_SIDE margins and caps at 1200 units, a cap that only applies
        // once virtualW exceeds 1288. In the example above, panelW is 992 at x 44, its top is 40 +
        // 314 + 24 = 378, and its bottom is 2400 - 42 = 2358.
        float panelW = Math.min(virtualW - PORTRAIT_SIDE * 2f, PORTRAIT_PANEL_MAX_W);
        float panelX = (virtualW - panelW) / 2f;
        panel.set(left + panelX * unit, top + (PORTRAIT_TOP + PORTRAIT_LOGO_H + PORTRAIT_LOGO_GAP) * unit,
                left + (panelX + panelW) * unit, top + (areaHeight / unit - PORTRAIT_BOTTOM) * unit);
    }

    private void centre(int height, float contentHeight) {
        // The current logo-to-panel gap is kept. The logo, the gap and the panel of the given
        // height are centred in the safe height, but never placed above PORTRAIT_TOP.
        float gap = panel.top - logo.bottom;
        float contentTotal = logo.height() + gap + contentHeight;
        float targetTop = Math.max(safe.top + PORTRAIT_TOP * unit,
                safe.top + (height - safe.top - safe.bottom - contentTotal) / 2f);
        logo.offset(0f, targetTop - logo.top);
        panel.set(panel.left, logo.bottom + gap, panel.right, logo.bottom + gap + contentHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawScene(canvas);
        drawLogo(canvas);
        drawPanel(canvas);
    }

    private void drawScene(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        Bitmap art = GemstoneArt.get("background.jpg");
        if (art != null) {
            // Portrait crops keep the right edge of the background, while landscape crops keep the
            // centre.
            float focusX = portrait ? PORTRAIT_FOCUS_X : 0.5f;
            GemstoneUi.drawCover(canvas, art, 0, 0, width, height, focusX, 0.5f, image);
            return;
        }
        // The fallback gradient is rebuilt only when the height changes. Its two stops at 0.6 give
        // a hard horizon between sky and ground.
        if (sky == null || skyHeight != height) {
            skyHeight = height;
            sky = new LinearGradient(0, 0, 0, height,
                    new int[]{0xff63afe6, 0xffcfe9f8, 0xffb5dc8c, 0xff5f9e44},
                    new float[]{0f, .6f, .6f, 1f}, Shader.TileMode.CLAMP);
        }
        fill.setShader(sky);
        canvas.drawRect(0, 0, width, height, fill);
        // The fill paint is shared with drawPanel's solid fallbacks, so the shader must be cleared
        // here.
        fill.setShader(null);
    }

    private void drawLogo(Canvas canvas) {
        Bitmap art = GemstoneArt.get("logo.png");
        if (art != null) {
            GemstoneUi.drawFit(canvas, art, logo.left, logo.top, logo.right, logo.bottom, image);
            return;
        }
        // Measuring scale against the design logo width keeps the fallback text size and shadow
        // proportional to the logo box.
        float scale = logo.width() / (portrait ? PORTRAIT_LOGO_W : LOGO_W);
        logoText.setShadowLayer(10f * scale, 0f, 3f * scale, 0xcc15338f);
        logoText.setColor(0xffffffff);
        logoText.setTextSize(104f * scale);
        canvas.drawText("ElriTix", logo.centerX(), logo.centerY() + 36f * scale, logoText);
    }

    private void drawPanel(Canvas canvas) {
        Bitmap art = GemstoneArt.get("panel.png");
        if (art != null) {
            // Nine-slice art extends PANEL_PAD units past the panel on every side to leave room
            // for its painted border.
            float grow = GemstoneUi.PANEL_PAD * unit;
            GemstoneUi.drawNineSlice(canvas, art,
                    panel.left - grow, panel.top - grow,
                    panel.right + grow, panel.bottom + grow,
                    GemstoneUi.PANEL_BORDER, unit, image);
            return;
        }
        // The fallback border is three stacked rounded rectangles: a dark rim 5 units out, a light
        // trim 2 units out, and a parchment face inset 4 units.
        float outer = 5f * unit;
        GemstoneUi.fillRounded(canvas, panel.left - outer, panel.top - outer, panel.right + outer,
                panel.bottom + outer, 27f * unit, 0xffa87a2c, fill);
        float trim = 2f * unit;
        GemstoneUi.fillRounded(canvas, panel.left - trim, panel.top - trim, panel.right + trim,
                panel.bottom + trim, 24f * unit, 0xffe9c877, fill);
        float edge = 4f * unit;
        GemstoneUi.fillRounded(canvas, panel.left + edge, panel.top + edge, panel.right - edge,
                panel.bottom - edge, 18f * unit, GemstoneUi.PARCHMENT, fill);
    }

    private static final class EdgePoring extends View {
        static final float ASPECT = 0.91333336f;
        static final float BOB_ROOM = 3f;
        private final Paint image = GemstoneUi.imagePaint();
        private final RectF where = new RectF();

        EdgePoring(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap art = GemstoneArt.get("poring.png");
            if (art == null) return;
            float width = getWidth();
            // The parent sizes this view to EDGE_PORING_W units wide, so dividing the width back
            // out recovers the frame's unit.
            float widthUnit = width / EDGE_PORING_W;
            float artHeight = width * art.getHeight() / art.getWidth();
            // The vertical offset follows GemstoneUi.wave at the current time, scaled by 2.5
            // units. BOB_ROOM reserves 3 units at the bottom so the motion stays inside the view.
            float bob = (float) (GemstoneUi.wave(GemstoneUi.now(), 2.7318196987737333) * 2.5 * widthUnit);
            float bottom = getHeight() - BOB_ROOM * widthUnit - bob;
            where.set(0f, bottom - artHeight, width, bottom);
            canvas.drawBitmap(art, null, where, image);
            // Redraw at roughly 30 fps.
            postInvalidateDelayed(33L);
        }
    }
}
