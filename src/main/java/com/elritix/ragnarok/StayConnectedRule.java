package com.elritix.ragnarok;

// The decisions behind "stay connected", kept free of platform types.
final class StayConnectedRule {

    private StayConnectedRule() {
    }

    // resuming this activity ends a stay
    static final String GAME_ACTIVITY = "com.elritix.ragnarok.RagnarokActivity";

    // how long a stay lasts away from the game
    static final long LIMIT_MS = 10 * 60 * 1000L;

    // a little longer than the limit, so the lock outlasts it
    static final long WAKE_LOCK_MS = LIMIT_MS + 5_000L;

    // the special use foreground service type
    static final int TYPE_SPECIAL_USE = 0x40000000;

    // below API level 34 no type is given
    static int foregroundType(int sdk) {
        // Types go with the three-argument startForeground only from API level 34; zero passes no
        // type.
        return sdk >= 34 ? TYPE_SPECIAL_USE : 0;
    }

    // only for a live session, when the activity is not finishing and no
    // stay is already running
    static boolean startsWhenLeaving(
            boolean playing, boolean closing, boolean starting) {
        // starting is true while a stay is already being watched for, so a second leave does not
        // start another.
        return playing && !closing && !starting;
    }

    // start with startService rather than startForegroundService
    static final boolean START_PLAIN = true;

    // how often the service checks the game's session
    static final long SESSION_CHECK_MS = 5_000L;

    static boolean endsStay(String activity) {
        return GAME_ACTIVITY.equals(activity);
    }

    static boolean expired(long leftAt, long now) {
        // Inclusive: exactly LIMIT_MS after leaving counts as expired.
        return now - leftAt >= LIMIT_MS;
    }
}
