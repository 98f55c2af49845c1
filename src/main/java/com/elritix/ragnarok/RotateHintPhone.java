/*
 * Draws a phone illustration inside a given rectangle. It prefers an animated image when
 * animations are on, then a still image, and falls back to two drawn rounded rectangles until
 * either image exists. Each image is decoded at most once per cycle on a background thread, then
 * handed to the main thread through a handler. A result is kept only if the generation counter has
 * not moved since the request, so release() voids any decode still in flight. The class is also
 * the animated image's callback, turning its frame requests into handler posts and invalidations
 * of the owning view; prepare() opens a cycle and release() ends it.
 */
package com.elritix.ragnarok;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.IOException;

final class RotateHintPhone implements Drawable.Callback {
    /**
     * Logical size, in unscaled canvas units, given to every decoded image as its bounds; draw()
     * scales this space into the caller's rectangle.
     */
    private static final int WIDTH = 192;
    private static final int HEIGHT = 176;
    /**
     * Makes the decoder allocate a software bitmap instead of choosing the allocator itself.
     */
    private static final ImageDecoder.OnHeaderDecodedListener SOFTWARE = (decoder, info, source) ->
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);

    /**
     * Bound to the main looper, so published images and animation frames run on the thread where
     * draw() reads the fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View owner;
    /**
     * Token for posts from publish(), letting release() drop pending publishes without touching
     * frames the animation scheduled under its own token.
     */
    private final Object loads = new Object();
    private final Paint fallback = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Drawable landscape;
    private AnimatedImageDrawable motion;
    /**
     * Bumped only by release(); a load or pending publish carrying an older value is discarded.
     * Volatile because the loader thread reads it.
     */
    private volatile int generation;
    /**
     * Set before a load starts and cleared only by release(), so each asset is requested at most
     * once per cycle even when its decode fails.
     */
    private boolean triedLandscape;
    private boolean triedMotion;
    private boolean released;

    RotateHintPhone(View owner) {
        this.owner = owner;
    }

    void prepare(boolean animated) {
        released = false;
        requestImages(animated);
    }

    private void requestImages(boolean animated) {
        boolean needLandscape = !triedLandscape;
        boolean needMotion = animated && !triedMotion;
        if (!needLandscape && !needMotion) {
            return;
        }
        // Marked now, on the calling thread, so draw() calling this every frame starts no further
        // threads while this one runs.
        triedLandscape |= needLandscape;
        triedMotion |= needMotion;
        int generation = this.generation;
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The still image is decoded and published before the animated one is started, and
            // each decode first rechecks the generation.
            if (needLandscape && this.generation == generation) {
                publish(load("rotate_phone_landscape"), false, generation);
            }
            if (needMotion && this.generation == generation) {
                publish(load("rotate_phone"), true, generation);
            }
        }, "RotateHintPhone").start();
    }

    /**
     * Runs on the loader thread; a null image leaves the field unset, so draw() keeps its other
     * choice or the drawn fallback.
     */
    private void publish(Drawable decoded, boolean motionAsset, int generation) {
        if (decoded == null || this.generation != generation) {
            return;
        }
        handler.postAtTime(() -> {
            // Checked again on the main thread, because release() can run after this post was
            // queued.
            if (this.generation != generation) {
                return;
            }
            if (!motionAsset) {
                landscape = decoded;
            } else if (decoded instanceof AnimatedImageDrawable drawable) {
                motion = drawable;
                motion.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                motion.setCallback(this);
            }
            owner.postInvalidateOnAnimation();
        }, loads, SystemClock.uptimeMillis());
    }

    /**
     * Also re-requests images on every call, so turning animation on later starts the animated
     * load.
     */
    void draw(Canvas canvas, RectF bounds, float alpha, boolean animated) {
        if (released || bounds.isEmpty() || alpha <= 0f) {
            return;
        }
        requestImages(animated);
        Drawable drawable = animated ? motion : null;
        if (drawable != null) {
            if (!motion.isRunning()) {
                motion.start();
            }
        } else {
            if (motion != null && motion.isRunning()) {
                motion.stop();
            }
            drawable = landscape;
        }
        canvas.save();
        // Maps the 192 by 176 space into bounds. For a 400-wide bounds, x scale is 1.0833, so the
        // image spans 208 px starting 96 px in, leaving 96 px on the right: centred.
        canvas.translate(bounds.left + bounds.width() * 0.24f,
                bounds.top + bounds.height() * 0.08695652f);
        canvas.scale(bounds.width() * 0.0027083333f, bounds.height() * 0.005011293f);
        // Alpha above 1 is clamped; 0.5 gives Math.round(127.5) = 128.
        int opacity = Math.round(255f * Math.min(alpha, 1f));
        if (drawable != null) {
            if (drawable.getAlpha() != opacity) {
                drawable.setAlpha(opacity);
            }
            drawable.draw(canvas);
        } else {
            // Fallback drawn in the same 192 by 176 space: an outer rounded rectangle with an
            // inner one inset by 6 units.
            fallback.setColor(0xFF513A29);
            fallback.setAlpha(opacity);
            canvas.drawRoundRect(27f, 49f, 165f, 127f, 10f, 10f, fallback);
            fallback.setColor(0xFFA4CADC);
            fallback.setAlpha(opacity);
            canvas.drawRoundRect(33f, 55f, 159f, 121f, 6f, 6f, fallback);
        }
        canvas.restore();
    }

    /**
     * Looks the asset up by name among raw resources at run time; id 0 means absent and yields
     * null instead of an error.
     */
    private Drawable load(String name) {
        Resources resources = owner.getResources();
        int resource = resources.getIdentifier(name, "raw",
                owner.getContext().getPackageName());
        if (resource == 0) {
            return null;
        }
        try {
            Drawable decoded = ImageDecoder.decodeDrawable(
                    ImageDecoder.createSource(resources, resource), SOFTWARE);
            decoded.setBounds(0, 0, WIDTH, HEIGHT);
            return decoded;
        } catch (IOException | Resources.NotFoundException | OutOfMemoryError error) {
            Log.w("RotateHintPhone", "Cannot load " + name, error);
            return null;
        }
    }

    /**
     * Bumping generation and removing loads posts discards images still decoding or waiting to
     * publish; clearing the tried flags lets the next prepare() load both again.
     */
    void release() {
        released = true;
        generation++;
        handler.removeCallbacksAndMessages(loads);
        if (motion != null) {
            motion.setCallback(null);
            motion.stop();
            handler.removeCallbacksAndMessages(motion);
        }
        motion = null;
        landscape = null;
        triedMotion = false;
        triedLandscape = false;
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        owner.postInvalidateOnAnimation();
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable update, long when) {
        // The drawable is the token, matching the removals in unscheduleDrawable and release().
        handler.postAtTime(update, drawable, when);
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable update) {
        handler.removeCallbacks(update, drawable);
    }
}
