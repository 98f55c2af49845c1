/*
 * Builds a list of selectable audio outputs and applies the one a caller requests, reporting each
 * outcome to the activity. refresh turns built-in, wired and USB outputs, plus Bluetooth SCO and
 * BLE communication devices from Android S on, into Routes keyed by hashed ids. request posts a
 * selection to the main looper, and apply either publishes plain input and output device ids or
 * hands a Bluetooth route to CommunicationRoute. That inner class takes over the audio mode, sets
 * the communication device, waits up to six seconds for it to become current and remembers a
 * device that failed. deviceGeneration counts device changes and is sent with the reported state.
 */
package com.elritix.ragnarok;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Enumerates every real endpoint once and owns mutually-exclusive Android routes. */
final class GameVoiceRoutes {
    /**
     * Id of the default entry, which refresh always places first in choices.
     */
    static final String SYSTEM = "system";
    /**
     * Only the first 24 sorted routes reach choices; routes keeps all of them, so a selected id
     * beyond the cap still applies.
     */
    private static final int MAX_ROUTES = 24;
    private static final int NO_INPUT = -1;
    // How long a selected communication device may take to become active.
    private static final long COMMUNICATION_TIMEOUT_MS = 6_000;

    private final RagnarokActivity activity;
    private final AudioManager audio;
    private final CommunicationRoute communication;
    /**
     * Request updates, device callbacks, communication device changes and the timeout all run on
     * this looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            if (added.length != 0) refresh(true);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            if (removed.length != 0) refresh(true);
        }
    };

    /**
     * Every enumerated route keyed by id, rebuilt wholesale by refresh.
     */
    private Map<String, Route> routes = new HashMap<>();
    /**
     * Flat id and label pairs; volatile so readers on other threads see the newest array once
     * refresh replaces it.
     */
    private volatile String[] choices = {SYSTEM, "System default"};
    private String selected = SYSTEM;
    private boolean active;
    /**
     * Number of the latest request; zero until the first one, and publish stays silent while it is
     * zero.
     */
    private int request;
    private int deviceGeneration;
    private boolean resumed;
    private boolean destroyed;

    GameVoiceRoutes(RagnarokActivity activity) {
        this.activity = activity;
        audio = activity.getSystemService(AudioManager.class);
        communication = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audio != null
                ? new CommunicationRoute()
                : null;
    }

    String[] choices() {
        return choices;
    }

    /**
     * Runs on the main looper; a new request number clears the failed mark, so a timed-out device
     * may be tried again, while repeating the same number keeps the mark.
     */
    void request(String route, boolean shouldRun, int targetRequest) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                // Only a new request lets a previously failed device be tried again.
                if (request != targetRequest && communication != null) communication.allowRetry();
                selected = route;
                active = shouldRun;
                request = targetRequest;
                apply();
            }
        });
    }

    void resume() {
        if (resumed || destroyed) return;
        resumed = true;
        if (audio != null) audio.registerAudioDeviceCallback(devices, main);
        if (communication != null) communication.observe(true);
        // Rebuilds the list without counting it as a device change.
        refresh(false);
    }

    void pause() {
        if (!resumed) return;
        resumed = false;
        // With resumed now false, apply releases any communication device and reports the route as
        // not applied before the listeners are removed.
        apply();
        if (communication != null) communication.observe(false);
        if (audio != null) audio.unregisterAudioDeviceCallback(devices);
    }

    void destroy() {
        // Pausing first releases everything; destroyed then makes queued requests and later resume
        // calls do nothing.
        pause();
        destroyed = true;
    }

    void focusChanged() {
        apply();
    }

    private void refresh(boolean devicesChanged) {
        if (!resumed || destroyed || audio == null) return;
        // Only additions and removals raise the generation; the refresh done by resume does not.
        if (devicesChanged) ++deviceGeneration;
        AudioDeviceInfo[] inputDevices = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
        AudioDeviceInfo[] outputDevices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        Map<String, Route> next = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (AudioDeviceInfo output : outputDevices) {
            String label = directLabel(output);
            if (label == null) continue;
            int input = matchingInput(output, inputDevices);
            // The route is still offered, but publishes -1 as its input id.
            if (input == NO_INPUT) label += " (output only)";
            addRoute(next, ambiguous, new Route(output, label, input, false));
        }
        if (communication != null) communication.addRoutes(next, ambiguous);

        List<Route> sorted = new ArrayList<>(next.values());
        // Case-insensitive label order with ties broken by id keeps the list order stable across
        // refreshes.
        sorted.sort(new Comparator<Route>() {
            @Override
            public int compare(Route left, Route right) {
                int labelComparison = left.label.compareToIgnoreCase(right.label);
                return labelComparison != 0 ? labelComparison : left.id.compareTo(right.id);
            }
        });
        int retained = Math.min(MAX_ROUTES, sorted.size());
        // One pair for System default plus one per kept route: 3 routes give 8 entries, 30 routes
        // give 50.
        String[] options = new String[(retained + 1) * 2];
        options[0] = SYSTEM;
        options[1] = "System default";
        for (int i = 0; i < retained; i++) {
            Route route = sorted.get(i);
            options[(i + 1) * 2] = route.id;
            options[(i + 1) * 2 + 1] = route.label;
        }
        Route previous = routes.get(selected);
        Route replacement = next.get(selected);
        // The earlier failure concerned another device if the selected route appeared, vanished or
        // now maps to a different device id, so the mark is cleared.
        if (communication != null && (
                previous == null
                        || replacement == null
                        || previous.device.getId() != replacement.device.getId())) {
            communication.allowRetry();
        }
        routes = next;
        choices = options;
        apply();
    }

    /**
     * Two different devices with the same id (same type, product name and address) make that id
     * ambiguous: both are dropped and any later route with it is ignored; the same device id seen
     * twice keeps the first route.
     */
    private static void addRoute(Map<String, Route> map, Set<String> ambiguous, Route route) {
        if (ambiguous.contains(route.id)) return;
        Route existing = map.putIfAbsent(route.id, route);
        if (existing == null || existing.device.getId() == route.device.getId()) return;
        map.remove(route.id);
        ambiguous.add(route.id);
    }

    private void apply() {
        Route route = routes.get(selected);
        // A route is applied only while requested to run, resumed, not destroyed and holding
        // window focus.
        boolean visible = active && resumed && !destroyed && activity.hasWindowFocus();
        // communication routes come only from CommunicationRoute.addRoutes, so communication is
        // non-null here.
        if (visible && route != null && route.communication) {
            communication.select(route);
            return;
        }
        // Every other outcome first gives back any communication device and audio mode taken
        // earlier.
        if (communication != null) communication.release();
        if (!visible) {
            publish(0, 0, false, false);
        } else if (SYSTEM.equals(selected)) {
            publish(0, 0, true, false);
        } else if (route == null) {
            publish(0, 0, false, false);
        } else {
            publish(route.input, route.device.getId(), true, false);
        }
    }

    private void publish(int input, int output, boolean applied, boolean exclusive) {
        // Zero when not applied, or applied to a specific direct device; otherwise, for System
        // default or an exclusive communication device, the current deviceGeneration.
        int ownedGeneration = !applied || !exclusive && !SYSTEM.equals(selected)
                ? 0
                : deviceGeneration;
        if (request != 0) {
            activity.reportVoiceRouteState(
                    request, input, output, applied, exclusive, ownedGeneration);
        }
    }

    /**
     * Other output types, including Bluetooth, are skipped here.
     */
    private static String directLabel(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "Phone earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Phone speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired headphones";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return displayName(device, "USB audio");
            default:
                return null;
        }
    }

    /**
     * Built-in outputs and wired headphones take the first built-in mic; others need exactly one
     * input of the same type (USB types interchangeable) with the same address when the output has
     * one, and two candidates give NO_INPUT.
     */
    private static int matchingInput(AudioDeviceInfo output, AudioDeviceInfo[] inputs) {
        int type = output.getType();
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                || type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
            for (AudioDeviceInfo input : inputs) {
                if (input.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) return input.getId();
            }
            return NO_INPUT;
        }
        String outputAddress = output.getAddress();
        int result = NO_INPUT;
        for (AudioDeviceInfo input : inputs) {
            boolean exactType = input.getType() == type;
            boolean compatibleUsb = (type == AudioDeviceInfo.TYPE_USB_HEADSET
                            || type == AudioDeviceInfo.TYPE_USB_DEVICE)
                    && (input.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                            || input.getType() == AudioDeviceInfo.TYPE_USB_DEVICE);
            if ((!exactType && !compatibleUsb)
                    || !outputAddress.isEmpty() && !outputAddress.equals(input.getAddress())) continue;
            if (result != NO_INPUT) return NO_INPUT;
            result = input.getId();
        }
        return result;
    }

    private static String displayName(AudioDeviceInfo device, String fallback) {
        CharSequence product = device.getProductName();
        // Control characters become spaces before trimming, so a blank name falls back.
        String label = product == null ? "" : product.toString().replaceAll("[\\p{Cntrl}]", " ").trim();
        if (label.isEmpty()) return fallback;
        // Cuts at 52 code points rather than chars, so a surrogate pair is never split.
        return label.substring(0, label.offsetByCodePoints(
                0,
                Math.min(52, label.codePointCount(0, label.length()))));
    }

    private static final class Route {
        final AudioDeviceInfo device;
        final String id;
        final String label;
        final int input;
        final boolean communication;

        Route(AudioDeviceInfo source, String label, int input, boolean communication) {
            this.device = source;
            this.label = label;
            this.input = input;
            this.communication = communication;
            int type = source.getType();
            // The built-in speaker and earpiece are identified without their product name.
            String identity = type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                            || type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    ? ""
                    : String.valueOf(source.getProductName());
            // The id omits the device id, so it stays the same while type, product name and
            // address do; a null product name becomes the text "null".
            this.id = routeId(type + "\n" + identity + "\n" + source.getAddress());
        }

        private static String routeId(String identity) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(identity.getBytes(StandardCharsets.UTF_8));
                StringBuilder id = new StringBuilder("android-");
                // The first 12 digest bytes give 24 lowercase hex digits after the prefix.
                for (int i = 0; i < 12; i++) {
                    id.append(Character.forDigit((digest[i] >>> 4) & 0x0f, 16));
                    id.append(Character.forDigit(digest[i] & 0x0f, 16));
                }
                return id.toString();
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("Android has no SHA-256 implementation", exception);
            }
        }
    }

    private final class CommunicationRoute {
        private final AudioManager.OnCommunicationDeviceChangedListener listener =
                new AudioManager.OnCommunicationDeviceChangedListener() {
            @Override
            public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                // With System default selected, any change of communication device counts as a
                // device change; apply then rechecks whether a selected target became current.
                if (SYSTEM.equals(selected)) ++deviceGeneration;
                apply();
            }
        };
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // target is read before release clears it, so the failed device is remembered and
                // select will not retry it until allowRetry.
                failed = target;
                release();
                publish(0, 0, false, false);
            }
        };

        private boolean ownsMode;
        private boolean pending;
        private int target;
        private int failed;

        void observe(boolean enabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            if (enabled) {
                audio.addOnCommunicationDeviceChangedListener(activity.getMainExecutor(), listener);
            } else {
                audio.removeOnCommunicationDeviceChangedListener(listener);
            }
        }

        void addRoutes(Map<String, Route> map, Set<String> ambiguous) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                int type = device.getType();
                // Only SCO and BLE headsets become communication routes, each with input id 0.
                if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        && type != AudioDeviceInfo.TYPE_BLE_HEADSET) continue;
                addRoute(
                        map,
                        ambiguous,
                        new Route(device, displayName(device, "Bluetooth headset"), 0, true));
            }
        }

        void allowRetry() {
            failed = 0;
        }

        void select(Route route) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            int desired = route.device.getId();
            // A different device: the old one and the mode are released first; nothing is tried if
            // this device failed before or the mode is not MODE_NORMAL, leaving target at zero.
            if (target != desired) {
                release();
                if (failed != desired && audio.getMode() == AudioManager.MODE_NORMAL) {
                    try {
                        // The mode is taken over here and restored by release().
                        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        ownsMode = true;
                        if (audio.setCommunicationDevice(route.device)) target = desired;
                    } catch (IllegalArgumentException | SecurityException exception) {
                        // Treated as a failed selection below.
                    }
                    // A refused or throwing selection marks the device failed and restores the
                    // mode.
                    if (target == 0) {
                        failed = desired;
                        release();
                    }
                }
            }
            // Exclusive only when the system reports this class's target as the current
            // communication device.
            AudioDeviceInfo current = target == 0
                    ? null
                    : audio.getCommunicationDevice();
            boolean exclusive = current != null && current.getId() == target;
            if (exclusive) {
                main.removeCallbacks(timeout);
                pending = false;
            } else if (target != 0 && !pending) {
                // Give up if the device does not become active in time.
                pending = true;
                // pending stops later passes from re-arming, so the six seconds count from the
                // first unconfirmed pass.
                main.postDelayed(timeout, COMMUNICATION_TIMEOUT_MS);
            }
            // Until the device is confirmed current, the route is reported as not applied.
            publish(0, 0, exclusive, exclusive);
        }

        void release() {
            main.removeCallbacks(timeout);
            pending = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && target != 0) {
                target = 0;
                audio.clearCommunicationDevice();
            }
            // The mode is restored only if this class set it.
            if (ownsMode) {
                ownsMode = false;
                audio.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }
}
