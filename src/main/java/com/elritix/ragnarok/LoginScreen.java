/*
 * Static helpers for the login screen: the display's largest rounded-corner radius as a fraction
 * of the window's shorter side, the app's version name with an empty fallback, and opening a page
 * through an ACTION_VIEW intent on the UI thread.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.RoundedCorner;

/** The login screen's small helpers: the display's corner radius, the version name and opening pages. */
final class LoginScreen {
    private static final String TAG = "RagnarokLogin";

    /**
     * All four corner positions are queried, and the largest radius wins.
     */
    private static final int[] CORNERS = {
            RoundedCorner.POSITION_TOP_LEFT,
            RoundedCorner.POSITION_TOP_RIGHT,
            RoundedCorner.POSITION_BOTTOM_RIGHT,
            RoundedCorner.POSITION_BOTTOM_LEFT
    };

    private LoginScreen() {}

    /** The largest rounded-corner radius as a share of the window's shorter side, or 0. */
    static float cornerShare(Activity activity) {
        // The rounded-corner query needs API 31, so below that the answer is always 0.
        if (Build.VERSION.SDK_INT < 31) return 0f;
        Display display = activity.getDisplay();
        if (display == null) return 0f;
        int radius = 0;
        for (int corner : CORNERS) {
            RoundedCorner c = display.getRoundedCorner(corner);
            if (c != null) radius = Math.max(radius, c.getRadius());
        }
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        int shortSide = Math.min(bounds.width(), bounds.height());
        // A 120 px radius on a 1080 x 2400 window gives 120 / 1080, about 0.111. No rounded corner
        // or an empty window gives 0.
        return radius <= 0 || shortSide <= 0 ? 0f : radius / (float) shortSide;
    }

    /** The app's versionName, or "" if there is none. */
    static String versionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // The package info's versionName can be null, so callers always get a string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static final String CHANGELOG_URL = "https://launcher.example/changelog/";

    static void openChangelog(Activity activity) {
        openPage(activity, CHANGELOG_URL);
    }

    /** Opens the page in a browser; with no browser the tap is only logged. */
    static void openPage(Activity activity, final String url) {
        // Posted to the UI thread, so callers on any thread can use it.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // The log names the page by comparing the URL with CHANGELOG_URL; every other
                    // URL is logged as the account page.
                    Log.i(TAG, CHANGELOG_URL.equals(url)
                            ? "changelog opened" : "account page opened");
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "no browser can open the selected page");
                }
            }
        });
    }
}
