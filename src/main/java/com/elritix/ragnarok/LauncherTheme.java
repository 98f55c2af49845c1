package com.elritix.ragnarok;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Makes the launcher an immersive full-screen black surface like the game itself, drawn into
 * the display cutout up to the screen edge.
 */
final class LauncherTheme {

    static final int BACKGROUND = 0xFF000000;

    private LauncherTheme() {
        // no instances
    }

    /**
     * Hands the whole window to the launcher art. Call before {@code setContentView} for the draw
     * to match without a jump.
     */
    static void applyWindow(final Activity activity) {
        final Window window = activity.getWindow();
        final View decor = window.getDecorView();

        // A black window background, so any area the content does not cover matches the art.
        window.setBackgroundDrawable(new ColorDrawable(BACKGROUND));
        WindowManager.LayoutParams attrs = window.getAttributes();
        // SHORT_EDGES lets the window draw into a cutout on the short edges of the screen.
        attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attrs);
        hideSystemBars(window);
        // Before Android 11, LegacyWindow fills the window.
        if (Build.VERSION.SDK_INT < 30) {
            LegacyWindow.fillWindow(window);
        }
        // The bars come back after a swipe or a dialog, so they are hidden again every time the
        // window regains focus.
        decor.getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override public void onWindowFocusChanged(boolean hasFocus) {
                        if (hasFocus) hideSystemBars(window);
                    }
                });
    }

    static void hideSystemBars(Window window) {
        if (Build.VERSION.SDK_INT < 30) {
            LegacyWindow.hideSystemBars(window);
            return;
        }
        WindowInsetsController controller =
                window.getDecorView().getWindowInsetsController();
        // Without a controller the bars stay as they are until the next focus gain tries again.
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        // A swipe shows the bars only briefly; they hide again by themselves.
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

}
