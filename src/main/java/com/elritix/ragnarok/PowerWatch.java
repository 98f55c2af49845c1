package com.elritix.ragnarok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * Thermal status and Battery Saver, watched once per process and read through
 * {@link #state()}. The watching is never turned off.
 */
final class PowerWatch {

    private static final String TAG = "RagnarokClient";

    /** A bit {@link #state()} sets when Battery Saver is on, above the thermal status bits. */
    static final int POWER_SAVE = 0x100;

    private static boolean watching;
    private static volatile boolean powerSave;
    private static volatile int thermalStatus = PowerManager.THERMAL_STATUS_NONE;

    private PowerWatch() {
    }

    /** Start watching, once; only the first call does anything. */
    static void watch(Context context) {
        // The flag is plain static, not volatile, so the first-call-only rule assumes calls from
        // one thread.
        if (watching) return;
        watching = true;

        // The application context outlives any activity, as the never-removed listener and
        // receiver need.
        Context app = context.getApplicationContext();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (power == null) return;

        try {
            power.addThermalStatusListener(app.getMainExecutor(),
                    new PowerManager.OnThermalStatusChangedListener() {
                        @Override
                        public void onThermalStatusChanged(int status) {
                            // Logs only real changes; the status is stored either way.
                            if (status != thermalStatus) {
                                Log.i(TAG, "frame rate: thermal status " + thermalName(status));
                            }
                            thermalStatus = status;
                        }
                    });
        } catch (RuntimeException e) {
            Log.w(TAG, "frame rate: the thermal status cannot be watched", e);
        }

        // Read once up front, since the broadcast only reports later changes.
        setPowerSave(power.isPowerSaveMode());
        BroadcastReceiver battery = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The broadcast carries no state, so the current mode is queried again.
                setPowerSave(power.isPowerSaveMode());
            }
        };
        IntentFilter filter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // API 33 takes the export flag; earlier, the plain call is the only one.
                app.registerReceiver(battery, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(battery, filter);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "frame rate: Battery Saver cannot be watched", e);
        }
    }

    /**
     * Thermal status and Battery Saver packed together: the non-negative thermal status in
     * the low eight bits, the power-save flag at 0x100.
     */
    static int state() {
        int s = thermalStatus;
        // A negative status reads as 0 and only the low byte is kept, so it cannot reach the 0x100
        // flag; e.g. status 3 with saver on gives 0x103.
        return (s < 0 ? 0 : s & 0xFF) | (powerSave ? POWER_SAVE : 0);
    }

    private static void setPowerSave(boolean on) {
        if (on != powerSave) {
            Log.i(TAG, "frame rate: battery saver " + (on ? "on" : "off"));
        }
        powerSave = on;
    }

    private static final String[] THERMAL_NAMES = {
            "NONE", "LIGHT", "MODERATE", "SEVERE", "CRITICAL", "EMERGENCY", "SHUTDOWN"
    };

    private static String thermalName(int status) {
        // Statuses outside the table are logged by number alone.
        return status >= 0 && status < THERMAL_NAMES.length
                ? THERMAL_NAMES[status] + " (" + status + ")" : String.valueOf(status);
    }

}
