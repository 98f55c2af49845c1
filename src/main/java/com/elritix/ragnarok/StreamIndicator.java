/*
 * Polls the engine's count of stream fetches every 100 ms on the main looper. It shows a small,
 * non-touchable popup once fetching has gone on for at least 250 ms, and hides it after 700 ms
 * without fetches. start keeps no reference to the indicator: it lives only through the posted
 * poll, which stops once the activity is destroyed.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

final class StreamIndicator {

    private static final long POLL_MS = 100;

    // how long the streaming must have been going on before it is shown, and
    // how long it must have been quiet before it is taken away
    private static final long SHOW_DELAY_MS = 250;
    private static final long HIDE_DELAY_MS = 700;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PopupWindow popup;
    /**
     * -1 means no run of fetching is in progress.
     */
    private long activeSince = -1;
    private long lastActive;

    private StreamIndicator(Activity activity) {
        this.activity = activity;
    }

    static void start(Activity activity) {
        var indicator = new StreamIndicator(activity);
        indicator.handler.postDelayed(indicator.poll, POLL_MS);
    }

    // the engine's count of fetches in progress
    static int fetches() {
        // 0 until the native library is linked, so early polls never show the popup.
        try {
            return RagnarokActivity.nativeStreamFetches();
        } catch (UnsatisfiedLinkError notLoadedYet) {
            // the engine library is not loaded yet
            return 0;
        }
    }

    static long streamedBytes() {
        try {
            return RagnarokActivity.nativeStreamedBytes();
        } catch (UnsatisfiedLinkError notLoadedYet) {
            return 0;
        }
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (activity.isDestroyed()) {
                dismiss();
                return;
            }
            update(SystemClock.uptimeMillis());
            handler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Example: fetches start at 1000; the poll at 1300 sees 300 ms of fetching, which is at least
     * 250, and shows. If the last fetch is seen at 2000, the first poll at 2700 or later
     * dismisses.
     */
    private void update(long now) {
        if (fetches() > 0) {
            if (activeSince < 0) {
                activeSince = now;
            }
            lastActive = now;
            // If show returns early for lack of a window token, popup stays null and the next poll
            // tries again.
            if (popup == null && now - activeSince >= SHOW_DELAY_MS) {
                show();
            }
        }
        else {
            activeSince = -1;
            if (popup != null && now - lastActive >= HIDE_DELAY_MS) {
                dismiss();
            }
        }
    }

    private void show() {
        View anchor = activity.getWindow().getDecorView();
        // without a window token the decor is not attached yet
        if (anchor.getWindowToken() == null) {
            return;
        }

        Rect screen;
        // getCurrentWindowMetrics exists only from API level 30.
        if (Build.VERSION.SDK_INT >= 30) {
            screen = activity.getWindowManager()
                    .getCurrentWindowMetrics().getBounds();
        }
        else {
            screen = LegacyWindow.bounds(activity);
        }

        // Sized from the shorter screen side. The byte count is read once, at the time the popup
        // is shown.
        var content = new StreamIndicatorView(
                activity, Math.min(screen.width(), screen.height()),
                streamedBytes());
        // a fixed size, taken from the view
        popup = new PopupWindow(content,
                content.pillWidth(), content.pillHeight(), false);
        popup.setAnimationStyle(0);
        popup.setBackgroundDrawable(null);
        popup.setClippingEnabled(false);
        // it never takes touches
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);

        // Offset from the bottom by 16 percent of screen height: 384 px on a 2400 px screen.
        popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (screen.height() * 0.16f));
    }

    private void dismiss() {
        if (popup == null) {
            return;
        }
        popup.dismiss();
        popup = null;
    }
}
