/*
 * Covers the activity's window with a RotateHintView held in a non-focusable PopupWindow anchored
 * at the decor view's top-left, then lets the popup's window extend into the display cutout. The
 * work is posted to the decor view and retried every 50 ms until the decor has a window token,
 * because a popup cannot be shown before then. The retries stop once the activity is finishing or
 * destroyed.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/** Shows the rotate hint as a full-window popup over the activity. */
final class RotateHint {
    private RotateHint() {}

    static void show(final Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Not attached yet: try again shortly.
                if (decor.getWindowToken() == null) {
                    decor.postDelayed(this, 50);
                    return;
                }
                Rect window;
                // The window bounds come from WindowMetrics on API 30 and above, and from
                // LegacyWindow below that.
                if (Build.VERSION.SDK_INT >= 30) {
                    window = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
                } else {
                    window = LegacyWindow.bounds(activity);
                }
                final RotateHintView view = new RotateHintView(activity);
                PopupWindow popup = new PopupWindow(view, window.width(), window.height(), false);
                // No animation, background or clipping, and laid out in screen coordinates, so the
                // popup covers the whole window from 0,0 and takes touches itself.
                popup.setAnimationStyle(0);
                popup.setBackgroundDrawable(null);
                popup.setClippingEnabled(false);
                popup.setIsLaidOutInScreen(true);
                popup.setTouchable(true);
                popup.setOutsideTouchable(false);
                view.popup = popup;
                popup.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
                // Let the popup reach into the display cutout.
                View root = view.getRootView();
                ViewGroup.LayoutParams p = root.getLayoutParams();
                // After showing, the root's WindowManager params are changed in place and
                // reapplied; ALWAYS needs API 30, so older systems get SHORT_EDGES.
                if (p instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p;
                    lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    activity.getWindowManager().updateViewLayout(root, lp);
                }
            }
        });
    }
}
