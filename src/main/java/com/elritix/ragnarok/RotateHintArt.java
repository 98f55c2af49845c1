/*
 * Draws an animated login scene: a background image or sky gradient, eight falling petal sprites,
 * a logo that bobs and gets a periodic glint sweep, a frosted panel over a blurred backdrop, and a
 * nine-sliced button. attach starts a worker thread that decodes the sprites, the logo mask and a
 * blurred copy of the background, then posts them to the main thread. Every attach and detach
 * bumps a generation counter, and stale loads and callbacks compare their ticket against it and
 * drop out. Shared art is acquired from GemstoneArt on attach and released on detach, and every
 * draw method falls back to flat shapes or text when its bitmap is absent. drawScene must run
 * before drawPanel in each frame, because it records the scene size that drawCover uses.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

final class RotateHintArt {
    private static final String[] SPRITES = {
            "login_petal_0.png", "login_petal_1.png", "login_petal_2.png",
            "login_petal_3.png", "login_leaf.png"
    };
    /**
     * Maps each of the eight petals to an entry of SPRITES; SIZE, PERIOD, OFFSET and EDGE are
     * indexed by the same petal, so all five arrays must keep the same length.
     */
    private static final int[] SPRITE = {0, 1, 2, 3, 4, 4, 3, 0};
    /**
     * Petal size in units of 1/390 of the shorter scene side, so a 390 px short side gives petal 0
     * a 17 px square.
     */
    private static final int[] SIZE = {17, 18, 14, 16, 16, 20, 15, 15};
    /**
     * Milliseconds for one full fall; OFFSET shifts each petal's clock so the petals start at
     * different points of their cycle.
     */
    private static final int[] PERIOD = {14000, 17000, 17000, 15000, 17000, 16000, 15000, 14000};
    private static final int[] OFFSET = {1600, 6900, 13600, 11300, 7900, 2700, 4000, 12700};
    /**
     * Added to the interpolated horizontal fraction of the scene width before mirroring.
     */
    private static final float[] EDGE = {.002f, .009f, .006f, .002f, .006f, -.008f, 0f, .005f};
    // phase, horizontal, vertical, rotation, horizontal flip, opacity.
    private static final float[][] FALL = {
            {0f, .24f, -.08f, -30f, .48f, 0f},
            {.15f, .33f, .10f, 35f, 1f, .83f},
            {.24f, .17f, .21f, 87f, .40f, .76f},
            {.31f, .05f, .29f, 147f, -.67f, .58f},
            {.35f, .01f, .35f, 176f, -.84f, .58f},
            {.51f, .002f, .55f, 216f, .45f, .65f},
            {.70f, .005f, .76f, 288f, 1f, .67f},
            {.82f, .09f, .90f, 331f, .62f, .78f},
            {.94f, .23f, 1.02f, 387f, -.74f, .4f},
            {1f, .29f, 1.09f, 410f, -.91f, 0f}
    };

    /**
     * Application context, so the worker thread never holds on to an activity.
     */
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint image = GemstoneUi.imagePaint();
    private final Paint fill = GemstoneUi.fillPaint();
    /**
     * Carries the shine-through-mask shader built in setLogoMask; detach clears it so the mask
     * bitmap is let go.
     */
    private final Paint glint = GemstoneUi.imagePaint();
    /**
     * Gets a 1.25 saturation boost in the constructor, applied to the blurred backdrop behind the
     * panel.
     */
    private final Paint glass = GemstoneUi.imagePaint();
    private final Matrix sweep = new Matrix();
    /**
     * Scratch rectangle shared by petals, logo, panel and button; no value in it outlives a single
     * draw call.
     */
    private final RectF rect = new RectF();
    /**
     * Last glass rectangle, kept so glassClip is rebuilt only when the panel moves or resizes.
     */
    private final RectF glassBounds = new RectF();
    private final Path glassClip = new Path();
    private final Skin panelSkin = new Skin();
    private final Skin buttonSkin = new Skin();
    /**
     * Multiplies each colour channel by 0xd9/0xff, about 0.85, to darken a pressed button.
     */
    private final LightingColorFilter pressedTint =
            new LightingColorFilter(0xffd9d9d9, 0);
    private final Paint logoFallback = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Null until a load finishes; it is only ever assigned on the main thread.
     */
    private Details details;
    private Runnable invalidate;
    private LinearGradient sky;
    private LinearGradient shine;
    private float skyHeight;
    private float sceneWidth;
    private float sceneHeight;
    /**
     * Volatile because the worker thread reads it to stop early once attach or detach has moved it
     * past its ticket.
     */
    private volatile int generation;
    private boolean attached;

    RotateHintArt(Context context) {
        app = context.getApplicationContext();
        ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(1.25f);
        glass.setColorFilter(new ColorMatrixColorFilter(saturation));
        logoFallback.setTextAlign(Paint.Align.CENTER);
        logoFallback.setTypeface(Typeface.create("serif", Typeface.BOLD));
    }

    /**
     * The callback is replaced even when already attached, but a second attach does not start
     * another load or acquire the art twice.
     */
    void attach(Runnable invalidate) {
        this.invalidate = invalidate;
        if (attached) return;
        attached = true;
        int ticket = ++generation;
        GemstoneArt.acquire(app);
        // The weak reference lets this object be collected while the shared-art callback is still
        // pending.
        GemstoneArt.whenLoaded(whenSharedArtIsReady(
                new WeakReference<>(this), ticket));
        new Thread(new Runnable() {
            @Override public void run() { loadDetails(ticket); }
        }, "RotateHintArt").start();
    }

    /**
     * Static so the returned runnable captures only the weak reference and the ticket, not the
     * enclosing instance.
     */
    private static Runnable whenSharedArtIsReady(
            final WeakReference<RotateHintArt> screen, final int ticket) {
        return new Runnable() {
            @Override public void run() {
                RotateHintArt current = screen.get();
                if (current != null && current.generation == ticket) {
                    current.redraw();
                }
            }
        };
    }

    /**
     * Runs on the worker thread; the sprite loop and the blur step stop as soon as the generation
     * changes. An OutOfMemoryError leaves the remaining fields null, but the partial result is
     * still posted.
     */
    private void loadDetails(final int ticket) {
        final Details loaded = new Details();
        try {
            AssetManager assets = app.getAssets();
            loaded.mask = decode(assets, "login_logo_mask.png", 1);
            for (int i = 0; i < SPRITES.length && generation == ticket; i++) {
                loaded.sprites[i] = decode(assets, SPRITES[i], 1);
            }
            if (generation == ticket) loaded.blur = blurredScene(assets);
        } catch (OutOfMemoryError error) {
            Log.w("RagnarokLauncher", "Rotate hint detail unavailable on this device");
        }
        main.post(new Runnable() {
            @Override public void run() {
                // A detach or re-attach since this load started makes the result stale, so it is
                // discarded.
                if (generation != ticket) return;
                details = loaded;
                // The shine exists only once a mask has loaded, which is what drawLogo tests
                // before sweeping.
                if (loaded.mask != null) setLogoMask(loaded.mask);
                redraw();
            }
        });
    }

    /**
     * Bumping the generation discards any load or shared-art callback still in flight.
     */
    void detach() {
        if (!attached) return;
        attached = false;
        ++generation;
        invalidate = null;
        details = null;
        shine = null;
        glint.setShader(null);
        panelSkin.clear();
        buttonSkin.clear();
        GemstoneArt.release();
    }

    private void redraw() {
        Runnable callback = invalidate;
        if (callback != null) callback.run();
    }

    /**
     * inScaled is false so assets keep their pixel size; a sample above 1 shrinks each side by
     * that factor. A missing asset logs and returns null.
     */
    private static Bitmap decode(AssetManager assets, String name, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = sample;
        try (InputStream input = assets.open("ui/" + name,
                AssetManager.ACCESS_STREAMING)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException missing) {
            Log.w("RagnarokLauncher", "Rotate hint missing ui/" + name);
            return null;
        }
    }

    // Separable 1-4-6-4-1 blur: horizontal pass, then vertical pass.
    private static Bitmap blurredScene(AssetManager assets) {
        // Sampling by 16 keeps the blur cheap, roughly 1/16 of each side, and the panel stretches
        // the result anyway.
        Bitmap source = decode(assets, "background.jpg", 16);
        if (source == null) return null;
        int width = source.getWidth();
        int height = source.getHeight();
        int[] input = new int[width * height];
        int[] temporary = new int[input.length];
        source.getPixels(input, 0, width, 0, 0, width, height);
        // Horizontal pass: the offset is the row start, the stride is 1 and the coordinate is
        // clamped to the row width.
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                temporary[y * width + x] = blurPixel(
                        input, y * width, x, 1, width);
            }
        }
        // Vertical pass over the horizontal result: the offset is the column, the stride is one
        // row, and it is clamped to the height.
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                input[y * width + x] = blurPixel(
                        temporary, x, y, width, height);
            }
        }
        return Bitmap.createBitmap(input, width, height,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * The weights sum to 16, so shifting each channel right by 4 normalises it; a flat channel of
     * 200 stays 200*16>>4 = 200. Alpha is dropped and the result is always opaque.
     */
    private static int blurPixel(
            int[] source, int offset, int coordinate, int stride, int limit) {
        final int[] weight = {1, 4, 6, 4, 1};
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int tap = -2; tap <= 2; ++tap) {
            // Clamping repeats the edge pixel past the border, so corners are not darkened.
            int sampled = Math.max(0, Math.min(limit - 1, coordinate + tap));
            int color = source[offset + sampled * stride];
            int value = weight[tap + 2];
            red += (color >> 16 & 0xff) * value;
            green += (color >> 8 & 0xff) * value;
            blue += (color & 0xff) * value;
        }
        return 0xff000000 | red >> 4 << 16
                | green >> 4 << 8 | blue >> 4;
    }

    /**
     * Stores the scene size for drawCover and drawPetal, and drawPanel reuses it later in the same
     * frame.
     */
    void drawScene(Canvas canvas, float width, float height,
                   RectF occupiedUpper, long now, boolean animate) {
        sceneWidth = width;
        sceneHeight = height;
        Bitmap background = GemstoneArt.get("background.jpg");
        if (background != null) {
            drawCover(canvas, background, image);
        } else if (width > 0f && height > 0f) {
            // The gradient depends only on height, so it is rebuilt only when the height changes.
            if (sky == null || skyHeight != height) {
                skyHeight = height;
                sky = new LinearGradient(0, 0, 0, height,
                        0xff74b5e5, 0xffb6ce9e, Shader.TileMode.CLAMP);
            }
            fill.setColor(0xffffffff);
            fill.setShader(sky);
            canvas.drawRect(0, 0, width, height, fill);
            fill.setShader(null);
        }
        // Petals appear only after details have loaded; clipOutRect keeps them out of the occupied
        // region.
        if (animate && details != null) {
            int restore = canvas.save();
            if (occupiedUpper != null) canvas.clipOutRect(occupiedUpper);
            for (int i = 0; i < SPRITE.length; ++i) drawPetal(canvas, i, now);
            canvas.restoreToCount(restore);
        }
    }

    private void drawCover(Canvas canvas, Bitmap bitmap, Paint paint) {
        // Passes a horizontal anchor of 1 when the scene is portrait and .5 otherwise, with a
        // vertical anchor of .5.
        GemstoneUi.drawCover(canvas, bitmap, 0, 0, sceneWidth, sceneHeight,
                sceneWidth < sceneHeight ? 1f : .5f, .5f, paint);
    }

    /**
     * At now=0, petal 0 has moment 1600 and phase 1600/14000 ≈ .114. That is below FALL[1][0] =
     * .15, so it uses keyframes 0 to 1 with local ≈ .762. Its horizontal fraction is then .002 +
     * .24 + .09*.762 ≈ .311.
     */
    private void drawPetal(Canvas canvas, int index, long now) {
        Bitmap bitmap = details.sprites[SPRITE[index]];
        if (bitmap == null) return;
        long moment = now + OFFSET[index];
        int duration = PERIOD[index];
        float phase = (moment % duration) / (float) duration;
        // The scan stops at the last segment, so a phase of exactly 1 still lands in the final
        // pair.
        int stage = 1;
        while (stage < FALL.length - 1 && phase > FALL[stage][0]) ++stage;
        float[] from = FALL[stage - 1];
        float[] to = FALL[stage];
        // Progress within the current keyframe pair, from 0 to 1.
        float local = (phase - from[0]) / (to[0] - from[0]);
        float base = Math.min(sceneWidth, sceneHeight);
        // Scales the petal to the shorter side so it keeps its look in both orientations.
        float size = base * SIZE[index] / 390f;
        float original = EDGE[index] + mix(from[1], to[1], local);
        // Adding half the size turns the left-edge position into the sprite's centre.
        float offset = original * sceneWidth + size * 0.5f;
        // Odd petals are mirrored to the other side of the scene.
        float x = (index & 1) != 0 ? sceneWidth - offset : offset;
        float y = mix(from[2], to[2], local) * sceneHeight + size * 0.5f;
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(mix(from[3], to[3], local));
        // A negative factor mirrors the sprite, and values near zero show it edge-on, so passing
        // through zero reads as a flip.
        canvas.scale(mix(from[4], to[4], local), 1f);
        rect.set(-size * 0.5f, -size * 0.5f, size * 0.5f, size * 0.5f);
        // Opacity is 0 at the first and last keyframes, so the wrap from bottom to top is
        // invisible.
        image.setAlpha(Math.round(255f * mix(from[5], to[5], local)));
        canvas.drawBitmap(bitmap, null, rect, image);
        // The image paint is shared with the background and logo draws, so its alpha must be
        // reset.
        image.setAlpha(255);
        canvas.restoreToCount(save);
    }

    /**
     * reach is the mask's extent along the gradient direction, so the gradient spans the whole
     * mask centred on it, and the bright band sits between stops .36 and .66. DST_IN keeps the
     * gradient only where the mask is opaque.
     */
    private void setLogoMask(Bitmap mask) {
        float width = mask.getWidth();
        float height = mask.getHeight();
        float cos = 0.927184f;
        float sin = 0.374607f;
        float reach = width * cos + height * sin;
        shine = new LinearGradient((width - reach * cos) * .5f,
                (height - reach * sin) * .5f,
                (width + reach * cos) * .5f,
                (height + reach * sin) * .5f,
                new int[]{0x00fff5b2, 0x6bfff5b2, 0x99fffbea, 0x00fffbea},
                new float[]{.36f, .48f, .51f, .66f}, Shader.TileMode.CLAMP);
        BitmapShader maskShader = new BitmapShader(mask, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        glint.setShader(new ComposeShader(shine, maskShader, PorterDuff.Mode.DST_IN));
    }

    /**
     * The logo bobs with a 4400 ms period and an amplitude of 1.1% of the slot width, moving up
     * first. At now=1100 it is raised by .011*width.
     */
    void drawLogo(Canvas canvas, RectF slot, long now, boolean animate) {
        if (slot.isEmpty()) return;
        Bitmap logo = GemstoneArt.get("logo.png");
        float breathe = animate
                ? -(float) Math.sin(
                (now % 4400) * (Math.PI * 2) / 4400) * slot.width() * .011f
                : 0f;
        // Without the logo bitmap, the text is centred vertically using its ascent and descent.
        if (logo == null) {
            logoFallback.setColor(0xfffcf4da);
            logoFallback.setTextSize(slot.width() * .18f);
            logoFallback.setShadowLayer(2f, 0f, 2f, 0xff463014);
            canvas.drawText("Lumenbrook", slot.centerX(),
                    slot.centerY() - (logoFallback.ascent()
                            + logoFallback.descent()) * .5f + breathe,
                    logoFallback);
            return;
        }
        // Fits the logo inside the slot while keeping its aspect ratio.
        float scale = Math.min(slot.width() / logo.getWidth(),
                slot.height() / logo.getHeight());
        float width = logo.getWidth() * scale;
        float height = logo.getHeight() * scale;
        float x = slot.centerX() - width * 0.5f;
        float y = slot.centerY() - height * 0.5f + breathe;
        rect.set(x, y, x + width, y + height);
        canvas.drawBitmap(logo, null, rect, image);
        // shine is set only after details holding a mask have been stored, and detach clears both,
        // so details.mask is non-null below.
        if (!animate || shine == null) return;
        // A 5500 ms cycle shifted by 3200 ms; the glint shows only for the first 24%, about 1320
        // ms.
        float cycle = ((now + 3200) % 5500) / 5500f;
        if (cycle >= 0.24f) return;
        Bitmap mask = details.mask;
        float progress = Math.min(1f, cycle / 0.22f);
        float offset = mix(-1.05f, 1.05f, progress);
        // Fades in over the first .04, eases from 1 to .85 until .22, then falls linearly to 0 at
        // .24; cycle .23 gives .01*.85/.02 = .425.
        float opacity = cycle < .04f ? cycle / .04f
                : cycle < .22f ? mix(1f, .85f, (cycle - .04f) / .18f)
                : (.24f - cycle) * .85f / .02f;
        // Slides the shine from 1.05 mask widths left to 1.05 right, so the band starts and ends
        // fully off the mask.
        sweep.setTranslate(offset * mask.getWidth(), 0f);
        shine.setLocalMatrix(sweep);
        glint.setAlpha(Math.round(255f * opacity));
        int save = canvas.save();
        canvas.translate(x, y);
        // Maps mask pixel coordinates onto the drawn logo rectangle, including its bob.
        canvas.scale(width / mask.getWidth(), height / mask.getHeight());
        canvas.drawRect(0, 0, mask.getWidth(), mask.getHeight(), glint);
        canvas.restoreToCount(save);
    }

    /**
     * Sizes are relative to a width that is 91% of scale; a 364 px panel gives scale 400, an inset
     * of 10.2 and a corner of 15.2.
     */
    void drawPanel(Canvas canvas, RectF panel) {
        if (panel.isEmpty()) return;
        float scale = panel.width() / 0.91f;
        float inset = 0.0255f * scale;
        float corner = 0.038f * scale;
        rect.set(panel);
        rect.inset(inset, inset);
        if (!glassBounds.equals(rect)) {
            glassBounds.set(rect);
            glassClip.rewind();
            glassClip.addRoundRect(rect, corner, corner, Path.Direction.CW);
        }
        int restore = canvas.save();
        canvas.clipPath(glassClip);
        // The blur is drawn to cover the whole scene and clipped to the glass, so it lines up with
        // the background behind the panel.
        if (details != null && details.blur != null) {
            drawCover(canvas, details.blur, glass);
        }
        // Translucent warm wash over the blur, clipped to the same rounded glass.
        fill.setColor(0x4dfbeed9);
        canvas.drawRoundRect(rect, corner, corner, fill);
        canvas.restoreToCount(restore);
        Bitmap skin = GemstoneArt.get("panel.png");
        if (skin != null) {
            panelSkin.draw(canvas, skin, panel, GemstoneUi.PANEL_BORDER, 0.086f * scale, 184, null);
        } else {
            // Without the skin, an outer frame colour and an inner cream fill are drawn, inset by
            // the same amount as the glass.
            GemstoneUi.fillRounded(canvas, panel.left, panel.top,
                    panel.right, panel.bottom, corner, 0xffbc8c49, fill);
            GemstoneUi.fillRounded(canvas, rect.left, rect.top,
                    rect.right, rect.bottom, corner, 0xfff7ead2, fill);
        }
    }

    void drawButton(Canvas canvas, RectF button, boolean pressed) {
        if (button.isEmpty()) return;
        Bitmap skin = GemstoneArt.get("button_green.png");
        if (skin == null) {
            float radius = button.height() * 0.5f;
            GemstoneUi.fillRounded(canvas, button.left, button.top,
                    button.right, button.bottom, radius,
                    pressed ? 0xff356b25 : 0xff43842c, fill);
            return;
        }
        // The skin extends beyond the button by 9.615% of its height on every side; a 52 px button
        // gives an outset of 5 and a corner of 31.
        float outset = button.height() * .09615f;
        rect.set(button);
        rect.inset(-outset, -outset);
        buttonSkin.draw(canvas, skin, rect, GemstoneUi.BUTTON_BORDER, button.height() * .59615f,
                255, pressed ? pressedTint : null);
    }

    /**
     * Linear interpolation; amounts outside 0 to 1 extrapolate.
     */
    private static float mix(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /**
     * Filled on the worker thread and handed over whole by a main-thread post; any entry is null
     * if its asset was missing or memory ran out.
     */
    private static final class Details {
        final Bitmap[] sprites = new Bitmap[SPRITES.length];
        Bitmap mask;
        Bitmap blur;
    }

    /**
     * Caches a nine-slice rendering of the source at the target size, with the longest side capped
     * at MAX_SIDE, and redraws it only when the source, size or corner changes.
     */
    private static final class Skin {
        private static final int MAX_SIDE = 768;
        private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint paint = GemstoneUi.imagePaint();
        private Bitmap source;
        private Bitmap texture;
        private int width;
        private int height;
        private float corner;

        void draw(Canvas canvas, Bitmap source, RectF bounds, int slice,
                  float destinationCorner, int alpha,
                  LightingColorFilter filter) {
            // Bounds of 1536 by 400 give a factor of .5 and a 768 by 200 texture, which drawBitmap
            // stretches back up.
            float factor = Math.min(1f,
                    MAX_SIDE / Math.max(bounds.width(), bounds.height()));
            int outputWidth = Math.max(1, Math.round(bounds.width() * factor));
            int outputHeight = Math.max(1, Math.round(bounds.height() * factor));
            float scaledCorner = destinationCorner * factor;
            if (this.source != source || width != outputWidth
                    || height != outputHeight || corner != scaledCorner) {
                this.source = source;
                width = outputWidth;
                height = outputHeight;
                corner = scaledCorner;
                // Cleared before allocation so that an OutOfMemoryError leaves it null and the raw
                // source is drawn stretched instead.
                texture = null;
                try {
                    texture = Bitmap.createBitmap(outputWidth, outputHeight,
                            Bitmap.Config.ARGB_8888);
                    GemstoneUi.drawNineSlice(new Canvas(texture), source,
                            0, 0, outputWidth, outputHeight, slice,
                            scaledCorner / slice, tilePaint);
                    texture.prepareToDraw();
                } catch (OutOfMemoryError memory) {
                    texture = null;
                    Log.w("RagnarokLauncher", "Rotate hint uses source skin on this device");
                }
            }
            paint.setAlpha(alpha);
            paint.setColorFilter(filter);
            canvas.drawBitmap(texture != null ? texture : source, null,
                    bounds, paint);
        }

        /**
         * Drops both bitmap references; the next draw rebuilds because the source no longer
         * matches.
         */
        void clear() {
            texture = null;
            source = null;
        }
    }
}
