/*
 * Opens the web page for an item in an external app. ItemLinkRule.pageFor maps the wiki path and
 * item id to a URL, and a null result stops with a logged warning. The launch runs on the UI
 * thread: StayConnectedService is started first and stopped again if no app handles the view
 * intent or the launch throws.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

final class ItemLink {
    private ItemLink() {}

    private static final String TAG = "RagnarokClient";

    private static final String HOST = "ratemyragnarok.com";

    /**
     * logItem only decides whether the item id appears in the success log. A null activity returns
     * silently.
     */
    static void open(Activity activity, String wikiPath, int itemId, boolean logItem) {
        if (activity == null) {
            return;
        }

        String page = ItemLinkRule.pageFor(wikiPath, itemId);
        if (page == null) {
            Log.w(TAG, "item link: not a page of " + HOST + " for this item; nothing opened");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The service starts before the launch, and each failure branch below stops it
                // again.
                StayConnectedService.start(activity, "item page");
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
                    Log.i(TAG, "item link: opened " + HOST + (logItem ? " for item " + itemId : ""));
                } catch (ActivityNotFoundException e) {
                    StayConnectedService.stop(activity, "no browser");
                    Log.w(TAG, "item link: no app can open " + HOST);
                    toast(activity, "No browser to open " + HOST);
                } catch (RuntimeException e) {
                    StayConnectedService.stop(activity, "the item page did not open");
                    Log.w(TAG, "item link: the page could not be opened (" + e.getClass().getSimpleName() + ")");
                }
            }
        });
    }

    /**
     * Failures while showing the toast are swallowed, so they cannot escape the UI-thread
     * Runnable.
     */
    private static void toast(Activity activity, String text) {
        try {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ignored) {
        }
    }
}
