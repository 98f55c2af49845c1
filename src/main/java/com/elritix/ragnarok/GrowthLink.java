/*
 * Turns a growth-window tap into a browser view or a share sheet once GrowthLinkRule has accepted
 * the link or text. Both paths end in start, which switches to the UI thread and calls
 * StayConnectedService.start before launching. If nothing could be launched, it calls
 * StayConnectedService.stop again.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Opens a tapped growth-window link or shares an invite text.
 */
final class GrowthLink {
    private static final String TAG = "RagnarokClient";

    private GrowthLink() {}

    /**
     * Opens the invite page or the server's wheel page in a browser; nothing opens for a
     * link that is not one of ours.
     */
    static void open(final Activity activity, String server, String url) {
        // Null means the rule refused the link, so no intent is built and no service is started.
        String page = GrowthLinkRule.pageFor(url, server);
        if (page == null) {
            Log.w(TAG, "growth: not a page of ours; nothing opened");
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        start(activity, view, "a page of the growth window", "No browser found");
    }

    /**
     * Presents the system share sheet for the given text, if it is fit to share.
     */
    static void share(final Activity activity, String text) {
        // The rule returns the text unchanged or null; nothing unaccepted reaches the share
        // intent.
        String cleanText = GrowthLinkRule.shareText(text);
        if (cleanText == null) {
            Log.w(TAG, "growth: no text to share");
            return;
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, cleanText);
        // The chooser presents the share sheet with this title, not a single default app.
        Intent chooser = Intent.createChooser(send, "Invite a friend");
        start(activity, chooser, "the share sheet", "No app to share with");
    }

    /** Runs the intent on the UI thread, with the stop path shared by both actions. */
    private static void start(final Activity activity, final Intent intent,
                              final String what, final String none) {
        // A null activity ends the call before the service is started.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The service is started before the activity is launched; on the failure paths
                // below it is stopped at once.
                StayConnectedService.start(activity, what);
                try {
                    activity.startActivity(intent);
                    Log.i(TAG, "growth: opened " + what);
                } catch (ActivityNotFoundException missing) {
                    // No app can handle it; stop the service again at once.
                    StayConnectedService.stop(activity, "no app for it");
                    Log.w(TAG, "growth: no app for " + what);
                    toast(activity, none);
                } catch (RuntimeException fault) {
                    StayConnectedService.stop(activity, "it did not open");
                    Log.w(TAG, "growth: " + what + " did not open ("
                        + fault.getClass().getSimpleName() + ")");
                }
            }
        });
    }

    private static void toast(Activity activity, String text) {
        try {
            // A failed toast is ignored, so the missing-app path never throws out of the Runnable.
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ignored) {
        }
    }
}
