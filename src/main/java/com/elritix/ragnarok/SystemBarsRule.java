/*
 * Pure helpers for system bars: a backoff schedule for re-hiding bars that keep reappearing, the
 * per-edge touch bands that count as edge swipes, and a hit test against those bands.
 */
package com.elritix.ragnarok;

final class SystemBarsRule {
    static final int SWIPE_START_DP = 24;
    static final long TRANSIENT_HIDE_MS = 3_000;
    static final long EDGE_LOG_MS = 60_000;
    static final int QUICK_FORCED_REHIDES = 3;

    private static final long[] RETRY_MS = {2_000, 5_000, 10_000, 30_000};

    private SystemBarsRule() {}

    /**
     * The first three re-hides are immediate. After that the delays are 2 s, 5 s and 10 s, then 30
     * s for every later one; for example, count 4 gives index 1, which is 5000.
     */
    static long forcedRehideDelay(int rehideCount) {
        if (rehideCount < QUICK_FORCED_REHIDES) return 0;
        return RETRY_MS[Math.min(Math.max(rehideCount - QUICK_FORCED_REHIDES, 0),
                RETRY_MS.length - 1)];
    }

    // Edge arrays are ordered left, top, right, bottom.
    static int[] swipeEdges(int surfaceSlop, int[] systemBars, int[] systemGestures, int[] mandatory) {
        int slop = Math.max(surfaceSlop, 0);
        int[] edges = new int[4];
        for (int i = 0; i < edges.length; i++) {
            // Left, right and bottom get a band only when a bar or gesture inset is nonzero there;
            // top always gets one. A band is the widest of the bar inset, the gesture inset, and
            // the mandatory inset plus slop. For example, 0, 48 and 30 + 24 give 54.
            if (i != 1 && systemBars[i] <= 0 && systemGestures[i] <= 0) continue;
            edges[i] = Math.max(Math.max(systemBars[i], systemGestures[i]),
                    Math.max(mandatory[i], 0) + slop);
        }
        return edges;
    }

    static boolean edgeHit(int[] edges, int width, int height, float x, float y) {
        // An edge of 0 is disabled. Right and bottom bands are measured inward from width and
        // height.
        if (width <= 0 || height <= 0) return false;
        return (edges[0] > 0 && x < edges[0])
                || (edges[1] > 0 && y < edges[1])
                || (edges[2] > 0 && x >= width - edges[2])
                || (edges[3] > 0 && y >= height - edges[3]);
    }
}
