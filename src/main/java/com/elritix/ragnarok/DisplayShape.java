package com.elritix.ragnarok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells the native code what the window looks like: how big it is, how
 * its corners are rounded and where the cutouts are.
 *
 * Normally the corners and the cutouts are read from the window insets.
 * Corner radii need API 31 (Android 12).
 *
 * For testing, corner-radius=&lt;px&gt; and cutout=l,t,r,b in the launch
 * arguments replace what the system reports with made-up corners and a
 * made-up cutout.
 */
final class DisplayShape {

	private static final String TAG = "RagnarokClient";

	private static final String CORNER_RADIUS_ARGUMENT = "corner-radius=";
	private static final String CUTOUT_ARGUMENT = "cutout=";

	private static final int[] CORNER_POSITIONS = {
			0, // RoundedCorner.POSITION_TOP_LEFT
			1, // RoundedCorner.POSITION_TOP_RIGHT
			2, // RoundedCorner.POSITION_BOTTOM_RIGHT
			3, // RoundedCorner.POSITION_BOTTOM_LEFT
	};

	/**
	 * After a rotation the insets are read again at each of these delays,
	 * since the first reading can still show the old orientation. Readings
	 * that changed nothing are not sent again.
	 */
	private static final long[] ROTATION_REREAD_MS = {100, 500};

	/**
	 * The native method may not be registered yet when the shape is first
	 * known, so sending is retried for a while.
	 */
	private static final long RETRY_MS = 250;
	private static final int MAX_RETRIES = 40;

	private static final Handler handler = new Handler(Looper.getMainLooper());

	private static final Runnable retry = new Runnable() {
		@Override
		public void run() {
			send();
		}
	};

	private static int retries;
	private static int[] waiting;
	private static int[] sent;

	private DisplayShape() {
	}

	/* Re-reads the shape whenever the display turns. Gives the listener, which the activity
	 * unregisters when it is destroyed. */
	static DisplayManager.DisplayListener watch(Activity activity) {
		DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		if (manager == null)
			return null;
		DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {

			private int rotation = -1;

			@Override
			public void onDisplayChanged(int displayId) {
				if (activity.isDestroyed()) {
					manager.unregisterDisplayListener(this);
					return;
				}
				Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
						? activity.getDisplay() : LegacyWindow.display(activity);
				if (display == null || display.getDisplayId() != displayId
						|| display.getRotation() == rotation)
					return;
				rotation = display.getRotation();
				for (long delay : ROTATION_REREAD_MS)
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							reread(activity);
						}
					}, delay);
			}

			@Override
			public void onDisplayAdded(int displayId) {
			}

			@Override
			public void onDisplayRemoved(int displayId) {
			}
		};
		manager.registerDisplayListener(listener, handler);
		return listener;
	}

	private static void reread(Activity activity) {
		if (activity.isDestroyed())
			return;
		View decorView = activity.getWindow().getDecorView();
		WindowInsets insets = decorView.getRootWindowInsets();
		if (insets != null)
			report(activity, insets, decorView.getWidth(), decorView.getHeight());
	}

	/**
	 * Does nothing until the view has a size, so a reading taken before layout never replaces a
	 * real one.
	 */
	static void report(Activity activity, WindowInsets insets, int width, int height) {
		if (width <= 0 || height <= 0)
			return;

		/* { width, height,
		 *   tlRadius, tlX, tlY,
		 *   trRadius, trX, trY,
		 *   brRadius, brX, brY,
		 *   blRadius, blX, blY,
		 *   cutoutCount,
		 *   l, t, r, b, ... } */
		int[] corners = new int[12];
		// Stays empty when neither the test arguments nor the system report a cutout, which sends
		// a count of zero.
		List<Rect> cutout = new ArrayList<Rect>();

		String arguments = launchArguments(activity);

		int testCornerRadius = parseInt(argument(arguments, CORNER_RADIUS_ARGUMENT), -1);
		Rect testCutout = parseRect(argument(arguments, CUTOUT_ARGUMENT));

		// Either test argument alone switches to the simulated shape; then the system corners and
		// cutout are not read at all, and a missing radius becomes zero.
		if (testCornerRadius >= 0 || testCutout != null) {
			simulate(activity, width, height, Math.max(0, testCornerRadius),
					testCutout, corners, cutout);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				readCorners(insets, corners);
			DisplayCutout notch = insets.getDisplayCutout();
			if (notch != null)
				cutout.addAll(notch.getBoundingRects());
		}

		// Two sizes, four corners of three ints, one count, then four ints per cutout rect. Two
		// cutouts give 2 + 12 + 1 + 8 = 23 ints.
		int length = 2 + 12 + 1 + cutout.size() * 4;
		int[] payload = new int[length];
		payload[0] = width;
		payload[1] = height;
		System.arraycopy(corners, 0, payload, 2, 12);
		payload[14] = cutout.size();
		int offset = 15;
		for (Rect rect : cutout) {
			payload[offset++] = rect.left;
			payload[offset++] = rect.top;
			payload[offset++] = rect.right;
			payload[offset++] = rect.bottom;
		}

		// A repeat of the last sent shape is dropped only when nothing is pending; a pending shape
		// is always replaced by the newer one.
		if (Arrays.equals(payload, sent) && waiting == null)
			return;
		waiting = payload;
		// A new shape restarts the retry budget and cancels the old shape's retry, so the old shape
		// is never sent after a newer one arrives.
		handler.removeCallbacks(retry);
		retries = 0;
		send();
	}

	private static void send() {
		if (waiting == null)
			return;
		try {
			// An UnsatisfiedLinkError means the native method is not registered yet. The shape
			// then stays in waiting and is tried again.
			RagnarokActivity.nativeSetDisplayShape(waiting);
		} catch (UnsatisfiedLinkError e) {
			// Up to 40 retries 250 ms apart, about ten seconds, then the shape is given up and
			// only logged.
			if (++retries <= MAX_RETRIES)
				handler.postDelayed(retry, RETRY_MS);
			else
				Log.w(TAG, "display shape: the native code never took it");
			return;
		}
		Log.i(TAG, "display shape: " + Arrays.toString(waiting));
		// Only a shape the native code accepted counts as sent, so a dropped shape is sent again
		// by the next report.
		sent = waiting;
		waiting = null;
	}

	/* Only called on Android 12 and newer - getRoundedCorner is missing
	 * before it. */
	private static void readCorners(WindowInsets insets, int[] corners) {
		for (int index = 0; index < CORNER_POSITIONS.length; index++) {
			RoundedCorner corner = insets.getRoundedCorner(CORNER_POSITIONS[index]);
			// Corners with no radius keep zeros in all three slots, which marks that corner as
			// square.
			if (corner == null || corner.getRadius() <= 0)
				continue;
			Point position = corner.getCenter();
			// Slot index*3 holds the radius, and the next two slots hold the centre of the
			// corner's circle in window pixels.
			corners[index * 3] = corner.getRadius();
			corners[index * 3 + 1] = position.x;
			corners[index * 3 + 2] = position.y;
		}
	}

	/**
	 * Fills in the test corners and the test cutout. The cutout is given
	 * for the unrotated display and is turned with the display's current
	 * rotation.
	 */
	private static void simulate(Activity activity, int width, int height, int radius,
			Rect centerCutout, int[] corners, List<Rect> cutout) {
		if (radius > 0) {
			// The centre of each circle lies one radius in from both edges. A 1080x2400 window
			// with radius 40 has its bottom-right centre at (1040, 2360).
			int[][] positions = {
					{ radius,         radius },           // top-left
					{ width - radius, radius },           // top-right
					{ width - radius, height - radius },  // bottom-right
					{ radius,         height - radius },  // bottom-left
			};
			for (int index = 0; index < positions.length; index++) {
				corners[index * 3] = radius;
				corners[index * 3 + 1] = positions[index][0];
				corners[index * 3 + 2] = positions[index][1];
			}
		}

		if (centerCutout == null)
			return;

		Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? activity.getDisplay() : LegacyWindow.display(activity);
		// With no display, the cutout is taken as unrotated.
		int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;
		boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// In landscape the window's width and height are swapped back to get the unrotated sizes
		// the cutout was given in.
		int portraitWidth = landscape ? height : width;
		int portraitHeight = landscape ? width : height;

		Rect rect = new Rect();
		switch (rotation) {
		case Surface.ROTATION_90:
			// A cutout at left 100, right 200 in a 1080 wide portrait display lands at top 880,
			// bottom 980 after a 90-degree turn.
			rect.set(centerCutout.top, portraitWidth - centerCutout.right,
					centerCutout.bottom, portraitWidth - centerCutout.left);
			break;
		case Surface.ROTATION_180:
			rect.set(portraitWidth - centerCutout.right, portraitHeight - centerCutout.bottom,
					portraitWidth - centerCutout.left, portraitHeight - centerCutout.top);
			break;
		case Surface.ROTATION_270:
			rect.set(portraitHeight - centerCutout.bottom, centerCutout.left,
					portraitHeight - centerCutout.top, centerCutout.right);
			break;
		default:
			rect.set(centerCutout);
			break;
		}

		cutout.add(rect);
	}


	/* -- the test arguments -- */

	private static String launchArguments(Activity activity) {
		Intent intent = activity.getIntent();
		// The test arguments come from the "args" string extra. A missing intent or extra reads as
		// no arguments.
		String arguments = intent != null ? intent.getStringExtra("args") : null;
		return arguments != null ? arguments : "";
	}

	private static String argument(String arguments, String name) {
		// Arguments are separated by whitespace, and the first token with the prefix wins.
		for (String token : arguments.trim().split("\\s+"))
			if (token.startsWith(name))
				return token.substring(name.length());
		return null;
	}

	private static int parseInt(String value, int fallback) {
		try {
			return value != null ? Integer.parseInt(value.trim()) : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static Rect parseRect(String value) {
		if (value == null)
			return null;
		String[] parts = value.split(",");
		if (parts.length != 4)
			return null;
		int[] sides = new int[4];
		for (int index = 0; index < 4; index++) {
			// MIN_VALUE marks an unparsable side, so a side that really is Integer.MIN_VALUE is
			// rejected too.
			sides[index] = parseInt(parts[index], Integer.MIN_VALUE);
			if (sides[index] == Integer.MIN_VALUE)
				return null;
		}
		Rect rect = new Rect(sides[0], sides[1], sides[2], sides[3]);
		// An empty or inverted rect such as 10,10,5,20 is treated as no test cutout.
		return rect.isEmpty() ? null : rect;
	}
}
