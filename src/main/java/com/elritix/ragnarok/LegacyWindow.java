package com.elritix.ragnarok;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

// Window, system-bar, inset and soft-keyboard helpers built on the older platform APIs: the
// immersive bar flags, the content fill under the bars, insets under a display cutout, and the
// keyboard overlap.
final class LegacyWindow {

	/**
	 * The sticky flag lets a swipe show the bars only transiently; the two LAYOUT flags keep the
	 * content laid out as if the bars were gone, so showing or hiding them does not resize it.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	// The status- and navigation-bar transient bits of the window's system UI visibility, set
	// while the user has swiped the hidden bars back into view.
	static final int TRANSIENT_BARS = 0x0C000000;
	/**
	 * Delay before the hide flags are set again after a transient reveal.
	 */
	static final long REHIDE_TRANSIENT_MS = 100L;
	/**
	 * An overlap of at most this percent of barPad is read as bars, not a keyboard.
	 */
	static final int KEYBOARD_MIN_PERCENT = 15;

	private LegacyWindow() {}

	// The activity's default display.
	static Display display(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay();
	}

	// The full display size in pixels. getRealMetrics reports the whole panel, bars included.
	static Rect bounds(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	// Sticky-immersive: sets every immersive flag on the decor view. Returns whether any of those
	// flags was missing before, i.e. whether there was anything to hide.
	static boolean hideSystemBars(Window window) {
		View decorView = window.getDecorView();
		int current = decorView.getSystemUiVisibility();
		decorView.setSystemUiVisibility(current | IMMERSIVE);
		// Bars are "present" unless every hide bit is already set.
		return (current & IMMERSIVE) != IMMERSIVE;
	}

	// When the bars were swiped into view, clear the hide flags and re-assert them shortly after.
	// Returns whether any transient bar was showing.
	static boolean rehideTransient(Window window) {
		final View decorView = window.getDecorView();
		// getWindowSystemUiVisibility reports the window-wide state, where the transient bits
		// appear; the view's own flags never carry them.
		if ((decorView.getWindowSystemUiVisibility() & TRANSIENT_BARS) == 0) return false;
		// Clearing and later re-setting the hide bits makes the system see a change; setting bits
		// that are already on would do nothing.
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
				& ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
		// Posted on the decor view, so the re-hide runs on the UI thread after the delay.
		decorView.postDelayed(new Runnable() { public void run() { hideSystemBars(window); } },
				REHIDE_TRANSIENT_MS);
		return true;
	}

	// The stable (non-transient) bar insets: the top bar alone first, then the left, right and
	// bottom bars, each as left, top, right, bottom.
	static int[][] stableBars(WindowInsets insets) {
		return new int[][] {
				{ 0, insets.getStableInsetTop(), 0, 0 },
				{ insets.getStableInsetLeft(), 0, insets.getStableInsetRight(),
						insets.getStableInsetBottom() } };
	}

	// Lets the content's parent lay out under the system bars instead of fitting inside them.
	static void fillWindow(Window window) {
		View content = window.findViewById(android.R.id.content);
		if (content != null && content.getParent() instanceof View) {
			((View) content.getParent()).setFitsSystemWindows(false);
		}
	}

	// The usable area's insets: the larger of the system-window insets and the display cutout's
	// safe insets on each side.
	static Insets safeInsets(WindowInsets insets) {
		Insets windowInsets = insets.getSystemWindowInsets();
		DisplayCutout cutout = insets.getDisplayCutout();
		return cutout == null ? windowInsets : Insets.max(windowInsets, Insets.of(
				cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
				cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
	}

	// Whether the system bars reach past the display cutout on any edge.
	static boolean systemBarsShown(WindowInsets insets) {
		DisplayCutout cutout = insets.getDisplayCutout();
		int[] bars = { insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom() };
		// With no cutout every safe inset is 0, so any nonzero bar inset counts as shown.
		int[] safe = cutout == null ? new int[4] : new int[] {
				cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
				cutout.getSafeInsetRight(), cutout.getSafeInsetBottom() };
		return barsBeyondCutout(bars, safe);
	}

	/**
	 * Both arrays hold left, top, right, bottom and need at least four entries.
	 */
	static boolean barsBeyondCutout(int[] bars, int[] safe) {
		// True when any edge's bar inset exceeds the cutout's safe inset on that edge.
		for (int edge = 0; edge < 4; edge++) if (bars[edge] > safe[edge]) return true;
		return false;
	}

	/**
	 * Sets the window up so the keyboard overlap can be read from the visible area.
	 */
	static void measureKeyboard(Window window) {
		// Fullscreen window; the soft input starts hidden and resizes the window when shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	// How far the keyboard reaches up from the bottom, or 0 when the overlap is no more than
	// KEYBOARD_MIN_PERCENT of barPad and so is not read as a keyboard.
	static int keyboardBottom(int height, int visibleBottom, int barPad) {
		// Example: height 2000, visibleBottom 1400, barPad 100 gives steal 600 > 15, so 600.
		int steal = height - visibleBottom;
		// The long cast keeps barPad * 15 from overflowing int; barPad of 0 or less always gives
		// 0.
		return barPad > 0 && steal > barPad * (long) KEYBOARD_MIN_PERCENT / 100 ? steal : 0;
	}
}
