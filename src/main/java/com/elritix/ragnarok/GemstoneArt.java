package com.elritix.ragnarok;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher's pictures, decoded once off the UI thread and kept in a static map
 * shared by every holder.
 *
 * <ul>
 *   <li>Every bitmap is prepared with {@link Bitmap#prepareToDraw()} once it is published,
 *       so the first frame that uses one does not pay for it.</li>
 *   <li>The map is static and outlives any one activity; it is cleared only when the last
 *       holder releases it.</li>
 * </ul>
 * <p>The worker only decodes and posts the result to the main thread, where it is published
 * and anything waiting on it is run.</p>
 */
final class GemstoneArt {

    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = "RagnarokLauncher";

    static final String LOGO = "logo.png";
    static final String PANEL = "panel.png";
    static final String BUTTON = "button_green.png";
    static final String BAR_FRAME = "progress_frame.png";
    static final String BAR_FILL = "progress_fill.png";
    static final String PORING = "poring.png";
    static final String CARD = "card_frame.png";
    static final String BACKGROUND = "background.jpg";

    private static final String[] NAMES = {
            LOGO, PANEL, BUTTON, BAR_FRAME, BAR_FILL, PORING, CARD, BACKGROUND
    };

    /**
     * Guards images, waiting, loading, loaded and holders, which the main thread and callers
     * share.
     */
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Filled only on the main thread in finishLoading; a missing or undecodable image just has no
     * entry, so get returns null for it.
     */
    private static final Map<String, Bitmap> images = new HashMap<>();
    private static final List<Runnable> waiting = new ArrayList<>();

    private static boolean loading;
    private static boolean loaded;
    private static int holders;

    private GemstoneArt() { }

    /**
     * Pin the art; each call needs a matching {@link #release}.
     * The first acquisition starts the decode; the rest are free.
     */
    static void acquire(Context context) {
        final AssetManager assets = context.getApplicationContext().getAssets();
        synchronized (LOCK) {
            // Counted even while a decode is under way, so finishLoading can tell someone still
            // wants the result.
            holders++;
            // At most one decode thread at a time; later callers only add a hold.
            if (loading || loaded) {
                return;
            }
            loading = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Display priority: the first frame may be waiting on these images.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                long begun = SystemClock.uptimeMillis();
                final Map<String, Bitmap> decoded = new HashMap<>();
                for (String name : NAMES) {
                    Bitmap bitmap = decode(assets, name);
                    if (bitmap != null) {
                        decoded.put(name, bitmap);
                    }
                }
                Log.i(TAG, "art: " + decoded.size() + " of " + NAMES.length + " images in "
                        + (SystemClock.uptimeMillis() - begun) + " ms");
                // Publishing happens on the main thread, so waiting runnables run there too.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        finishLoading(decoded);
                    }
                });
            }
        }, "GemstoneArt").start();
    }

    /** Release the pin. The map survives until the last holder lets go. */
    static void release() {
        synchronized (LOCK) {
            if (holders > 0) {
                holders--;
            }
            // While a decode is running nothing is cleared here; finishLoading then drops the
            // result if no holder is left.
            if (holders <= 0 && !loading) {
                images.clear();
                loaded = false;
            }
        }
    }

    static Bitmap get(String name) {
        synchronized (LOCK) {
            return images.get(name);
        }
    }

    static boolean isLoaded() {
        synchronized (LOCK) {
            return loaded;
        }
    }

    /**
     * Run {@code runnable} when the art is in place: at once if it already is, otherwise on the
     * main thread when the load finishes.
     */
    static void whenLoaded(Runnable runnable) {
        synchronized (LOCK) {
            // Queued runnables run later on the main thread; if already loaded, this one runs at
            // once on the caller's thread, outside the lock.
            if (!loaded) {
                waiting.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /** Hold the view's first frame until the art is there, for at most {@code limitMs}. */
    static void holdFirstFrame(View view, final long limitMs) {
        final long since = SystemClock.uptimeMillis();
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false cancels this frame; once the art is in or the limit has passed,
                // the listener removes itself and drawing goes ahead.
                if (isLoaded() || SystemClock.uptimeMillis() - since >= limitMs) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                return false;
            }
        });
    }

    private static void finishLoading(Map<String, Bitmap> decoded) {
        List<Runnable> ready;
        synchronized (LOCK) {
            loading = false;
            // Every holder let go during the decode, so the images are dropped and loaded stays
            // false; queued runnables stay queued.
            if (holders == 0) {
                return;
            }
            images.putAll(decoded);
            loaded = true;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        // Outside the lock, so preparing the bitmaps and running callbacks do not hold up other
        // threads.
        for (Bitmap bitmap : decoded.values()) {
            bitmap.prepareToDraw();
        }
        for (Runnable runnable : ready) {
            runnable.run();
        }
    }

    private static Bitmap decode(AssetManager assets, String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Pixels as drawn, on every device, whatever its dpi says.
        options.inScaled = false;
        // Full 32-bit colour with alpha, as the art is drawn with transparency.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream in = null;
        try {
            in = assets.open("ui/" + name, AssetManager.ACCESS_STREAMING);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                Log.w(TAG, "art: cannot decode ui/" + name);
            }
            return bitmap;
        } catch (IOException e) {
            Log.i(TAG, "art: no ui/" + name + " in the APK");
            return null;
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "art: out of memory decoding ui/" + name);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
