/*
 * Replaces the calling activity with RagnarokActivity, copying the caller's extras across, then
 * finishes the caller. Both launchers pass an options bundle with no animation and then override
 * the pending transition, so neither the new screen nor the closing one animates.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

final class GameLauncher {

	private GameLauncher() {
	}

	static void startGame(Activity activity, Bundle extras) {
		Intent intent = new Intent(activity, RagnarokActivity.class);
		if (extras != null)
			intent.putExtras(extras);
		activity.startActivity(intent, instantSwitch(activity));
		activity.finish();
		skipTransition(activity);
	}

	static void startDataPhase(Activity activity, Bundle extras) {
		Intent intent = new Intent(activity, RagnarokActivity.class);
		if (extras != null)
			intent.putExtras(extras);
		// This flag is the only difference from startGame. It is put after the extras are copied,
		// so it wins over any DATA_PHASE value they carry.
		intent.putExtra("com.elritix.ragnarok.DATA_PHASE", true);
		activity.startActivity(intent, instantSwitch(activity));
		activity.finish();
		skipTransition(activity);
	}

	/** Switches screens with no animation. */
	static Bundle instantSwitch(Context context) {
		// Resource id 0 for both the enter and exit animation means neither is played.
		return ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle();
	}

	// No transition for the finish() either; API 34 replaced
	// overridePendingTransition with overrideActivityTransition.
	@SuppressWarnings("deprecation")
	static void skipTransition(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
			activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
		} else {
			activity.overridePendingTransition(0, 0);
		}
	}

}
