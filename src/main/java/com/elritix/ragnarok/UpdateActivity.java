package com.elritix.ragnarok;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The launcher's own update screen.
 *
 * <p>It offers the update, downloads the APK with live progress, verifies it,
 * obtains the install permission and hands the verified file to
 * PackageInstaller. Play Store builds are sent to the store instead. For a
 * mandatory update the only way past it is closing the app.
 *
 * <p>Cancelling a PackageInstaller confirmation does not delete the verified
 * file, so a retry installs the same file again. Control returns to the
 * launcher only after the install reports success.
 */
public class UpdateActivity extends Activity {

    private static final String TAG = "RagnarokUpdater";

    static final String ACTION_INSTALL_STATUS =
        "com.elritix.ragnarok.update.INSTALL_STATUS";

    static final String EXTRA_MANIFEST_JSON = "com.elritix.ragnarok.update.MANIFEST_JSON";

    static final String EXTRA_MANIFEST_URL = "com.elritix.ragnarok.update.MANIFEST_URL";

    static final String EXTRA_MANDATORY = "com.elritix.ragnarok.update.MANDATORY";

    static final String EXTRA_CHANNEL = "com.elritix.ragnarok.update.CHANNEL";

    static final String EXTRA_FROM_CACHE = "com.elritix.ragnarok.update.FROM_CACHE";

    static final String EXTRA_INSTALLED_VERSION_CODE =
        "com.elritix.ragnarok.update.INSTALLED_VERSION_CODE";

    static final String EXTRA_GAME_EXTRAS = "com.elritix.ragnarok.update.GAME_EXTRAS";

    /** A second external launch this soon after the first is ignored. */
    private static final long EXTERNAL_LAUNCH_GAP_MS = 1000;

    // -----------------------------------------------------------------------
    // Keys of the saved instance state.
    // -----------------------------------------------------------------------
    private static final String KEY_STATE = "update.state";

    private static final String KEY_RETRY = "update.retry";

    private static final String KEY_MESSAGE = "update.message";

    private static final String KEY_MESSAGE_IS_ERROR = "update.messageIsError";

    private static final String KEY_PERMISSION_REQUESTED = "update.permissionRequested";

    private static final String KEY_SESSION = "update.session";

    private static final String KEY_CONFIRM_SHOWN = "update.confirmShown";

    // -----------------------------------------------------------------------
    // What the screen is doing.
    // -----------------------------------------------------------------------
    private enum State {
        /** Showing an available update and waiting for the user. */
        OFFER,
        /** The APK is being downloaded. */
        DOWNLOADING,
        /** The download is complete and its bytes are being checked. */
        VERIFYING,
        /** Verified and waiting, because the screen was not on the front
         * when verification finished. */
        READY,
        /** Waiting for the install-permission setting to be granted. */
        NEEDS_PERMISSION,
        /** A PackageInstaller session owns the work. */
        INSTALLING,
        /** Installed; the launcher is about to restart. */
        INSTALLED,
        /** Something failed; the message says what, and if it allows trying
         * again. */
        FAILED,
        /** No usable update.json and no store to send the user to. */
        BROKEN,
        /** Leaving for the patch gate. */
        LEAVING,
    }

    /** What the current failure lets the user do about it. */
    private enum Retry { NONE, DOWNLOAD, INSTALL }

    private final Handler handler = new Handler(Looper.getMainLooper());

    // The model, rebuilt by onCreate().
    private UpdateStrings strings;

    private UpdateScreen screen;

    private PatchGate patchGate;

    /** The update's notes and its byte contract. */
    private UpdateManifest manifest;

    private boolean mandatory;

    private boolean playStore;

    /** The version code installed now. */
    private long installedVersionCode;

    /** The extras to hand the game, for the entries that start at the
     * launcher. Null means the game starts with the launcher's own defaults. */
    private Bundle gameExtras;

    // -----------------------------------------------------------------------
    // The screen's state; most of it is saved across recreation.
    // -----------------------------------------------------------------------
    private State state = State.OFFER;

    private Retry retry = Retry.NONE;

    private String message;

    private boolean messageIsError;

    /** Already sent to the system settings once. Decides between explaining
     * the permission and saying it was not granted. */
    private boolean permissionRequested;

    private int generation;

    private UpdateDownloader downloader;

    /** True once the download has reported progress, so the gauge replaces
     * the busy indicator. */
    private boolean progressKnown;

    // -----------------------------------------------------------------------
    // Install session bookkeeping; the session id and confirmShown are saved.
    // -----------------------------------------------------------------------
    private boolean resumed;

    private int sessionId = -1;

    private final Set<Integer> abandonedSessions = new HashSet<>();

    private long sessionSince;

    private boolean confirmShown;

    /**
     * Starts one full gap in the past so the first launch always passes: with uptime 0, 0 -
     * (-1000) = 1000 is not below the gap.
     */
    private long lastExternalLaunch = -EXTERNAL_LAUNCH_GAP_MS;

    private final Runnable restartLater = new Runnable() {
        @Override public void run() {
            restart();
        }
    };

    /**
     * Fails the install when its session has vanished without a status, or
     * has not asked for confirmation within {@link #CONFIRM_TIMEOUT_MS}.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // The watchdog only acts while installing and on the front; a confirmation dialog on
            // top pauses the screen and stops it.
            if (state != State.INSTALLING || !resumed) return;
            // A session gone without a status means no status will come, so waiting longer would
            // hang the screen.
            if (sessionId >= 0 && !UpdateInstaller.sessionExists(UpdateActivity.this, sessionId)) {
                Log.w(TAG, "install session " + sessionId + " ended without a status");
                enter(State.FAILED, strings.installCancelled, true, Retry.INSTALL);
                return;
            }
            // Once confirmShown is true the timeout no longer applies, because the user may take
            // any time to answer the system dialog.
            if (sessionId >= 0 && !confirmShown
                    && SystemClock.uptimeMillis() - sessionSince > CONFIRM_TIMEOUT_MS) {
                Log.w(TAG, "install session " + sessionId + " never asked for confirmation");
                enter(State.FAILED, strings.installNotStarted, true, Retry.INSTALL);
                return;
            }
            // Reposts itself every WATCH_MS until one of the exits above or onPause() removes it.
            handler.postDelayed(this, WATCH_MS);
        }
    };

    private static final long CONFIRM_TIMEOUT_MS = 15_000;

    private static final long WATCH_MS = 1_500;

    private static final long RESTART_DELAY_MS = 1_200;

    private boolean holdsArt;

    /**
     * Opens the update screen in place of the calling activity.
     */
    static void start(Activity from, UpdateCheckResult result, Bundle gameExtras) {
        Intent intent = new Intent(from, UpdateActivity.class);
        intent.putExtra(EXTRA_MANIFEST_JSON, result.manifest.json);
        intent.putExtra(EXTRA_MANIFEST_URL, result.manifest.manifestUrl);
        intent.putExtra(EXTRA_MANDATORY, result.mandatory);
        intent.putExtra(EXTRA_CHANNEL, result.channel.name());
        intent.putExtra(EXTRA_FROM_CACHE, result.fromCache);
        intent.putExtra(EXTRA_INSTALLED_VERSION_CODE, result.installedVersionCode);
        if (gameExtras != null) intent.putExtra(EXTRA_GAME_EXTRAS, gameExtras);
        if (from.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape switches with no animation; finish() comes before skipTransition() so the
            // closing transition is suppressed as well.
            from.startActivity(intent, GameLauncher.instantSwitch(from));
            from.finish();
            GameLauncher.skipTransition(from);
        } else {
            // Portrait fades between the two screens.
            from.startActivity(intent, ActivityOptions.makeCustomAnimation(
                from, android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
            from.finish();
        }
    }

    @Override protected void onCreate(Bundle saved) {
        // Runs before super.onCreate(), ahead of any other setup.
        SignatureGuard.leaveUnlessAllowed(this);
        CrashReporter.installHandler(this);
        super.onCreate(saved);

        LauncherTheme.applyWindow(this);
        GemstoneArt.acquire(this);
        // Marks that this instance holds the art, so onDestroy() releases it exactly once.
        holdsArt = true;
        strings = UpdateStrings.forLocale(UpdateChecker.deviceLocale(this));

        Intent launched = getIntent();
        gameExtras = launched.getBundleExtra(EXTRA_GAME_EXTRAS);
        patchGate = new PatchGate(this, gameExtras, false);
        playStore = UpdateCheckResult.Channel.PLAY_STORE.name()
            .equals(launched.getStringExtra(EXTRA_CHANNEL));
        installedVersionCode = UpdateChecker.installedVersionCode(this);
        manifest = parseManifest(launched);
        // Mandatory if the caller said so or the manifest requires it for the installed version;
        // either alone is enough.
        mandatory = launched.getBooleanExtra(EXTRA_MANDATORY, false)
            || (manifest != null && manifest.isMandatoryFor(installedVersionCode));
        Log.i(TAG, "update screen: "
            + (manifest != null ? "version " + manifest.versionCode : "no usable update.json")
            + ", installed " + installedVersionCode
            + (mandatory ? ", mandatory" : ", optional")
            + (playStore ? ", Play Store" : ", APK")
            + (launched.getBooleanExtra(EXTRA_FROM_CACHE, false) ? ", from cache" : ""));

        screen = new UpdateScreen(this, strings);
        setContentView(screen.root);
        GemstoneArt.holdFirstFrame(screen.root, 500);
        bindButtons();
        registerBack();
        showRelease();

        // The order matters: a broken manifest outranks saved state, saved state outranks a status
        // intent, and only a fresh start checks whether the update is already installed.
        if (manifest == null && !playStore) {
            // No usable update.json, so there is nothing to download.
            enter(State.BROKEN, strings.manifestBroken, true, Retry.NONE);
        } else if (saved != null) {
            restore(saved);
        } else if (isInstallStatus(launched)) {
            // A cold start begun by the install status itself.
            state = State.INSTALLING;
            sessionSince = SystemClock.uptimeMillis();
            onInstallStatus(launched);
        } else if (manifest != null && installedVersionCode >= manifest.versionCode) {
            // The update is already installed.
            restart();
            // restart() finishes this screen, so render() is skipped.
            return;
        }
        render();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The status of a session started by this screen arrives here while
        // it is running.
        if (isInstallStatus(intent)) onInstallStatus(intent);
    }

    @Override protected void onStart() {
        super.onStart();
        patchGate.onStart();
    }

    @Override protected void onStop() {
        patchGate.onStop();
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;

        // These states were waiting only for the screen to be on the front, so coming back
        // continues the install.
        if (state == State.READY || state == State.NEEDS_PERMISSION) {
            // The states that were waiting for the screen to be on the front.
            continueInstall();
        } else if (state == State.INSTALLING) {
            watch();
        }
    }

    @Override protected void onPause() {
        // The watchdog only runs while the screen is on the front; onResume()
        // starts it again.
        resumed = false;
        // Removing the callback alone is not enough on its own for an already-running post, so
        // resumed is cleared first and the watchdog checks it.
        handler.removeCallbacks(watchdog);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Cancels pending work and bumps the generation, so background results posted after
        // destruction are dropped.
        cancelWork();
        if (patchGate != null) patchGate.cancel();
        if (holdsArt) {
            holdsArt = false;
            GemstoneArt.release();
        }
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(KEY_STATE, state.name());
        out.putString(KEY_RETRY, retry.name());
        out.putString(KEY_MESSAGE, message);
        out.putBoolean(KEY_MESSAGE_IS_ERROR, messageIsError);
        out.putBoolean(KEY_PERMISSION_REQUESTED, permissionRequested);
        out.putInt(KEY_SESSION, sessionId);
        out.putBoolean(KEY_CONFIRM_SHOWN, confirmShown);
    }

    @Override public void onBackPressed() {
        onBack();
    }

    // -----------------------------------------------------------------------
    // Re-creation
    // -----------------------------------------------------------------------

    private void restore(Bundle saved) {
        State was = State.OFFER;
        Retry wasRetry = Retry.NONE;
        try {
            // An unknown saved name falls back to OFFER and no retry rather than failing the
            // restore.
            was = State.valueOf(saved.getString(KEY_STATE, State.OFFER.name()));
            wasRetry = Retry.valueOf(saved.getString(KEY_RETRY, Retry.NONE.name()));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unknown saved update state", e);
        }
        permissionRequested = saved.getBoolean(KEY_PERMISSION_REQUESTED);
        String shownMessage = saved.getString(KEY_MESSAGE);
        Log.i(TAG, "restoring the update screen in state " + was);

        // Only the states listed below are resumed; transient work from the old instance cannot
        // be, so it is started again or reported.
        switch (was) {
            case DOWNLOADING:
            case VERIFYING:
                // The downloader callback and the verification thread were
                // owned by the previous instance and are gone.
                startDownload();
                break;
            case INSTALLING:
                // The session id survives recreation, so the status matched against it can still
                // be recognised; the confirmation timer starts afresh.
                sessionId = saved.getInt(KEY_SESSION, -1);
                confirmShown = saved.getBoolean(KEY_CONFIRM_SHOWN);
                sessionSince = SystemClock.uptimeMillis();
                // Without a known session id the install cannot be followed, so it is shown as
                // cancelled with an install retry.
                if (sessionId < 0) {
                    enter(State.FAILED, strings.installCancelled, true, Retry.INSTALL);
                } else {
                    // The session's status arrives as a new intent and
                    // corrects the message.
                    enter(State.INSTALLING, shownMessage, false, Retry.NONE);
                }
                break;
            case INSTALLED:
                enter(State.INSTALLED, strings.installed, false, Retry.NONE);
                // The restart delay restarts in full, since the old instance's pending restart was
                // removed with it.
                handler.postDelayed(restartLater, RESTART_DELAY_MS);
                break;
            case FAILED:
                enter(State.FAILED, shownMessage, true, wasRetry);
                break;
            case READY:
            case NEEDS_PERMISSION:
                // onResume() continues the install.
                enter(was, shownMessage, saved.getBoolean(KEY_MESSAGE_IS_ERROR), Retry.NONE);
                break;
            case LEAVING:
                // Leaving is repeated so the patch gate of this instance takes over.
                leave();
                break;
            default:
                // OFFER, BROKEN.
                render();
                break;
        }
    }

    private UpdateManifest parseManifest(Intent intent) {
        String json = intent.getStringExtra(EXTRA_MANIFEST_JSON);
        if (json == null) return null;
        try {
            UpdateManifest parsed = UpdateManifest.parse(
                json, intent.getStringExtra(EXTRA_MANIFEST_URL), UpdateChecker.deviceLocale(this));
            // A missing package name is accepted; only a name that differs from this app's rejects
            // the manifest.
            if (parsed.packageName != null && !parsed.packageName.equals(getPackageName())) {
                Log.e(TAG, "update.json is for " + parsed.packageName);
                return null;
            }
            return parsed;
        } catch (UpdateException | RuntimeException e) {
            Log.e(TAG, "cannot read update.json: " + e.getMessage());
            return null;
        }
    }

    private static boolean isInstallStatus(Intent intent) {
        return ACTION_INSTALL_STATUS.equals(intent.getAction())
            // An intent relaunched from history is an old status, not a new one.
            && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    // -----------------------------------------------------------------------
    // The screen
    // -----------------------------------------------------------------------

    private void showRelease() {
        screen.title.setText(mandatory ? strings.titleRequired : strings.titleAvailable);
        String installed = strings.version(UpdateInstaller.installedVersionName(this),
            installedVersionCode);
        String available = manifest != null
            ? strings.version(manifest.versionName, manifest.versionCode)
            : null;
        screen.versions.setText(strings.versions(installed, available));
        String notes = manifest != null && manifest.releaseNotes != null
            ? manifest.releaseNotes.trim()
            : "";
        screen.showNotes(notes, strings.noNotes);
    }

    private void bindButtons() {
        screen.primary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onPrimary();
            }
        });
        screen.secondary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Retries after the user came back from the settings.
                if (state == State.NEEDS_PERMISSION) continueInstall();
            }
        });
        screen.leave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // For a mandatory update the leave button closes the app and removes its task; it
                // never goes on to the game.
                if (mandatory) exit();
                else later();
            }
        });
    }

    private void registerBack() {
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                    @Override public void onBackInvoked() {
                        onBack();
                    }
                });
        }
    }

    private void onBack() {
        // Ignored while already leaving or restarting, so back cannot interrupt either.
        if (state == State.INSTALLED || state == State.LEAVING) return;
        if (mandatory) {
            // A mandatory update has no way past it; back only hides the app.
            moveTaskToBack(true);
        } else {
            later();
        }
    }

    private void onPrimary() {
        switch (state) {
            case OFFER:
                if (playStore) openStore();
                else startDownload();
                break;
            case FAILED:
                if (retry == Retry.DOWNLOAD) startDownload();
                else if (retry == Retry.INSTALL) continueInstall();
                break;
            case NEEDS_PERMISSION:
                openInstallSettings();
                break;
            case BROKEN:
                if (mandatory) restart();
                else later();
                break;
            default:
                // The other states have no use for the button.
                break;
        }
    }

    /** Goes on to the patches and the game. The cache is unaffected. */
    private void later() {
        // Guards against starting the patch gate twice.
        if (state == State.LEAVING) return;
        leave();
    }

    private void leave() {
        cancelWork();
        enter(State.LEAVING, strings.checkingPatches, false, Retry.NONE);
        patchGate.proceed();
    }

    private void exit() {
        cancelWork();
        finishAndRemoveTask();
    }

    private void restart() {
        cancelWork();
        Intent gate = new Intent(this, LauncherActivity.class);
        // The game extras go back to the launcher so the entry keeps its original parameters.
        if (gameExtras != null) gate.putExtras(gameExtras);
        startActivity(gate, GameLauncher.instantSwitch(this));
        finish();
        GameLauncher.skipTransition(this);
    }

    private void cancelWork() {
        generation++;
        handler.removeCallbacks(watchdog);
        // Removing restartLater also stops a scheduled restart after a successful install.
        handler.removeCallbacks(restartLater);
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }

    // -----------------------------------------------------------------------
    // Downloading
    // -----------------------------------------------------------------------

    /**
     * Downloads the manifest's APK into the cache.
     */
    private void startDownload() {
        if (manifest == null) return;
        // Repeated taps or a restore must not start a second download or interrupt an install.
        if (state == State.DOWNLOADING || state == State.VERIFYING
                || state == State.INSTALLING) {
            // A download or install is already running.
            return;
        }
        cancelWork();
        // The previous verified file no longer counts once a new download begins.
        verifiedApk = null;
        progressKnown = false;
        enter(State.DOWNLOADING, strings.connecting, false, Retry.NONE);

        downloader = new UpdateDownloader(this, manifest, new UpdateDownloader.Listener() {
            @Override public void onProgress(long bytes, long total, long bytesPerSecond) {
                if (state != State.DOWNLOADING) return;
                if (!progressKnown) {
                    progressKnown = true;
                    // "Connecting..." was about waiting, not about the file,
                    // and would contradict the gauge for the rest of the run.
                    if (strings.connecting.equals(message)) {
                        message = strings.downloading;
                        screen.status.setText(message);
                    }
                }
                screen.showProgress(strings, bytes, total, bytesPerSecond);
            }

            @Override public void onVerifying() {
                // The download is complete; its bytes are being checked.
                enter(State.VERIFYING, strings.verifying, false, Retry.NONE);
            }

            @Override public void onRetrying() {
                // A retried download starts its gauge afresh, so the busy indicator shows until
                // progress comes again.
                progressKnown = false;
                enter(State.DOWNLOADING, strings.redownloading, false, Retry.NONE);
            }

            @Override public void onDownloaded(File file) {
                downloader = null;
                verify(file);
            }

            @Override public void onFailed(UpdateDownloader.Failure failure) {
                downloader = null;
                enter(State.FAILED, describe(failure), true, Retry.DOWNLOAD);
            }
        });
        downloader.start();
    }

    /**
     * Checks the downloaded APK against the manifest and the installed version
     * off the main thread, then continues to the install.
     */
    private void verify(File apk) {
        // Taking a new token makes any older background result stale; cancelWork() bumps the same
        // counter, so a result posted after a cancel or a new start is dropped.
        final int token = ++generation;
        enter(State.VERIFYING, strings.verifying, false, Retry.NONE);
        // The worker thread gets the application context and copies of the fields, so it never
        // touches the activity or reads fields the main thread may change.
        final Context context = getApplicationContext();
        final UpdateManifest expected = manifest;
        final long installed = installedVersionCode;
        new Thread(new Runnable() {
            @Override public void run() {
                UpdateInstaller.Rejection rejected = null;
                try {
                    UpdateInstaller.verify(context, apk, expected, installed);
                } catch (UpdateInstaller.Rejection rejection) {
                    rejected = rejection;
                    // A rejected file is useless: keeping it would make every
                    // retry re-verify and re-reject it.
                    Log.e(TAG, "refusing the update: " + rejection.getMessage());
                    // Deleted on the worker thread before the result is posted, so a retry never
                    // finds the rejected file.
                    if (!apk.delete()) Log.w(TAG, "cannot delete " + apk);
                }
                final UpdateInstaller.Rejection result = rejected;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Stale result: the work was cancelled or replaced while this thread ran,
                        // so it must not change the screen.
                        if (token != generation) return;
                        if (result != null) {
                            enter(State.FAILED, describe(result), true, Retry.DOWNLOAD);
                            return;
                        }
                        verifiedApk = apk;
                        continueInstall();
                    }
                });
            }
        }, "update-verify").start();
    }

    /** The file that passed {@link #verify}. */
    private File verifiedApk;

    /** Installs only a file that has already passed {@link #verify}. */
    private void continueInstall() {
        // Installs only from the front; otherwise onResume() continues.
        if (!resumed) {
            enter(State.READY, strings.downloadComplete, false, Retry.NONE);
            return;
        }
        if (!UpdateInstaller.canInstall(this)) {
            // The user has to grant the install permission in the system
            // settings.
            enter(State.NEEDS_PERMISSION,
                permissionRequested ? strings.permissionDenied : strings.permissionExplain,
                permissionRequested, Retry.NONE);
            return;
        }
        File apk = verifiedApk;
        // The file may have been removed from the cache since it was verified; only then is it
        // downloaded again.
        if (apk == null || !apk.isFile()) {
            // No verified APK on disk: download it again.
            verifiedApk = null;
            startDownload();
            return;
        }
        beginInstall();
    }

    private void openInstallSettings() {
        // Ignores a double tap that would open the settings twice.
        if (!externalLaunchAllowed()) return;
        // Set before the launch, so the next message says the permission was not granted rather
        // than explaining it again.
        permissionRequested = true;
        try {
            startActivity(UpdateInstaller.settingsIntent(this));
        } catch (ActivityNotFoundException | SecurityException e) {
            // Some builds do not ship the page.
            Log.e(TAG, "cannot open the install permission settings", e);
            enter(State.NEEDS_PERMISSION, strings.settingsMissing, true, Retry.NONE);
        }
    }

    // -----------------------------------------------------------------------
    // Installing
    // -----------------------------------------------------------------------

    private void beginInstall() {
        // Guards against a second session while one is already running.
        if (state == State.INSTALLING) return;
        final int token = ++generation;
        final File apk = verifiedApk;
        final Context context = getApplicationContext();
        final Intent callback = statusIntent();
        try {
            // Sessions left over from earlier attempts are abandoned and remembered, so their late
            // statuses can be ignored in onInstallStatus().
            abandonedSessions.addAll(UpdateInstaller.abandonOwnSessions(this));
        } catch (RuntimeException e) {
            // Not fatal; the new session is still told apart by its id.
            Log.w(TAG, "cannot list the old install sessions", e);
        }
        // Reset before the new session starts, so the watchdog and onInstallStatus() treat any id
        // as unknown until install() or its status supplies one.
        sessionId = -1;
        sessionSince = SystemClock.uptimeMillis();
        confirmShown = false;
        enter(State.INSTALLING, strings.installing, false, Retry.NONE);
        new Thread(new Runnable() {
            @Override public void run() {
                int id = -1;
                Exception failure = null;
                try {
                    id = UpdateInstaller.install(context, apk, callback);
                } catch (IOException | RuntimeException e) {
                    failure = e;
                }
                final Exception result = failure;
                final int session = id;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (token != generation) return;
                        if (result != null) {
                            Log.e(TAG, "cannot start the install session", result);
                            enter(State.FAILED,
                                outOfSpace(result) ? strings.installStorage : strings.installStartFailed,
                                true, Retry.INSTALL);
                            return;
                        }
                        // The status intent can arrive before this post runs and set sessionId
                        // first; that value wins.
                        if (sessionId < 0) sessionId = session; // otherwise the callback already did
                        sessionSince = SystemClock.uptimeMillis();
                        watch();
                    }
                });
            }
        }, "update-install").start();
    }

    private static boolean outOfSpace(Exception failure) {
        String message = failure.getMessage();
        // Only an IOException whose message mentions space counts; for example "No space left on
        // device" matches.
        return failure instanceof IOException
            && message != null
            && message.toLowerCase(Locale.ROOT).contains("space");
    }

    private Intent statusIntent() {
        Intent launched = getIntent();
        Intent callback = new Intent(this, UpdateActivity.class);
        callback.setAction(ACTION_INSTALL_STATUS);
        // Carries everything the screen needs, in case it has to be created
        // again from the status alone.
        callback.putExtra(EXTRA_MANIFEST_JSON, launched.getStringExtra(EXTRA_MANIFEST_JSON));
        callback.putExtra(EXTRA_MANIFEST_URL, launched.getStringExtra(EXTRA_MANIFEST_URL));
        callback.putExtra(EXTRA_MANDATORY, mandatory);
        callback.putExtra(EXTRA_CHANNEL, launched.getStringExtra(EXTRA_CHANNEL));
        callback.putExtra(EXTRA_FROM_CACHE, launched.getBooleanExtra(EXTRA_FROM_CACHE, false));
        callback.putExtra(EXTRA_INSTALLED_VERSION_CODE, installedVersionCode);
        if (gameExtras != null) callback.putExtra(EXTRA_GAME_EXTRAS, gameExtras);
        // SINGLE_TOP with CLEAR_TOP delivers the status to the running instance instead of
        // stacking a second screen.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // A running screen receives the status through onNewIntent().
        callback.addFlags(flags);
        return callback;
    }

    private void onInstallStatus(Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        int result = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        Log.i(TAG, "install session " + result + " status " + status + ": "
            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        // Checked before the id comparison, because an abandoned id would otherwise be adopted as
        // the current session while sessionId is still -1.
        if (abandonedSessions.contains(result)) {
            // A late status of a session abandoned by beginInstall().
            Log.i(TAG, "ignoring the status of abandoned session " + result);
            return;
        }
        // A late status of an older session must not tear down this screen's
        // own install.
        if (result >= 0 && sessionId >= 0 && result != sessionId) {
            Log.w(TAG, "ignoring the status of old session " + result
                + "; the current one is " + sessionId);
            return;
        }
        // FAILED is accepted too, so a status that arrives after the watchdog gave up can still
        // report success or the real failure.
        if (state != State.INSTALLING && state != State.FAILED) {
            // A status is only owed to a screen that asked for one.
            Log.w(TAG, "ignoring an install status in state " + state);
            return;
        }
        // Adopting the id here covers a status that arrives before beginInstall()'s post has
        // stored it.
        if (result >= 0) sessionId = result;

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS: {
                enter(State.INSTALLED, strings.installed, false, Retry.NONE);
                handler.postDelayed(restartLater, RESTART_DELAY_MS);
                break;
            }
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // Pending user action is not a result; the session waits for the system
                // confirmation.
                confirm(intent);
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // The confirmation was dismissed. The verified APK in the
                // cache is still there, so the retry does not pay for it.
                enter(State.FAILED, strings.installCancelled, true, Retry.INSTALL);
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                enter(State.FAILED, strings.installBlocked, true, Retry.INSTALL);
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                enter(State.FAILED, strings.installConflict, true, Retry.INSTALL);
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                enter(State.FAILED, strings.installStorage, true, Retry.INSTALL);
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                // An incompatible package would fail the same way again, so no retry is offered.
                enter(State.FAILED, strings.installIncompatible, true, Retry.NONE);
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                // The file itself is bad; a retry has to download it again.
                discardDownload();
                enter(State.FAILED, strings.installInvalid, true, Retry.DOWNLOAD);
                break;
            case PackageInstaller.STATUS_FAILURE:
            default:
                enter(State.FAILED, strings.installFailed, true, Retry.INSTALL);
                break;
        }
    }

    /** Shows the system's own confirmation and records that one is up. */
    private void confirm(Intent intent) {
        Intent confirm = null;
        try {
            confirm = UpdateInstaller.confirmIntent(intent);
        } catch (RuntimeException e) {
            // An unreadable confirmation is reported as a failed install.
            Log.e(TAG, "unreadable install confirmation", e);
        }
        if (confirm == null) {
            enter(State.FAILED, strings.installFailed, true, Retry.INSTALL);
            return;
        }
        try {
            startActivity(confirm);
            // Recorded only after startActivity() succeeds, so the watchdog timeout still applies
            // if the dialog never showed.
            confirmShown = true;
            enter(State.INSTALLING, strings.confirmInstall, false, Retry.NONE);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "cannot show the install confirmation", e);
            enter(State.FAILED, strings.installFailed, true, Retry.INSTALL);
        }
    }

    /** Polls the install session while this screen is on the front. */
    private void watch() {
        // Removing first keeps a single pending watchdog however often watch() is called.
        handler.removeCallbacks(watchdog);
        if (state == State.INSTALLING && resumed) {
            handler.postDelayed(watchdog, WATCH_MS);
        }
    }

    /** Drops the verified file after a decision that will not use it. */
    private void discardDownload() {
        File apk = verifiedApk;
        // Falls back to the cache path for this version when no verified file is held, for example
        // after recreation.
        if (apk == null && manifest != null) {
            // Without a verified file at hand, only the cache location is known.
            apk = UpdateDownloader.apkFile(this, manifest.versionCode);
        }
        verifiedApk = null;
        if (apk != null && apk.isFile() && !apk.delete()) {
            Log.w(TAG, "cannot delete " + apk);
        }
    }

    // -----------------------------------------------------------------------
    // The Play Store entry
    // -----------------------------------------------------------------------

    private boolean externalLaunchAllowed() {
        long now = SystemClock.uptimeMillis();
        if (now - lastExternalLaunch < EXTERNAL_LAUNCH_GAP_MS) return false;
        lastExternalLaunch = now;
        return true;
    }

    private void openStore() {
        if (!externalLaunchAllowed()) return;
        // Play Store builds leave the install to the store.
        String packageName = getPackageName();
        Intent store = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + packageName));
        // Restricted to the store app; without it the web listing is tried next.
        store.setPackage("com.android.vending");
        try {
            startActivity(store);
            return;
        } catch (ActivityNotFoundException e) {
            // Not every device has the Play Store app.
            Log.w(TAG, "no Play Store app; opening the web listing");
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "cannot open the Play Store listing", e);
            // Returning to OFFER keeps the update button so the user can try again.
            enter(State.OFFER, strings.storeFailed, true, Retry.NONE);
        }
    }

    // -----------------------------------------------------------------------
    // Presentation
    // -----------------------------------------------------------------------

    private String describe(UpdateDownloader.Failure failure) {
        switch (failure.kind) {
            case NETWORK:
                return strings.noInternet;
            case STORAGE:
                return strings.notEnoughStorage(failure.neededBytes, failure.freeBytes);
            case HTTP:
                return strings.httpFailed(failure.httpCode);
            case CORRUPT:
                return strings.damaged;
            default:
                return strings.downloadFailed;
        }
    }

    private String describe(UpdateInstaller.Rejection failure) {
        switch (failure.reason) {
            case PACKAGE:
                return strings.wrongPackage;
            case VERSION:
                return strings.wrongVersion;
            case NOT_NEWER:
                return strings.notNewer;
            case SIGNATURE:
                return strings.wrongSignature;
            default:
                return strings.invalidApk;
        }
    }

    private void enter(State next, String shownMessage, boolean error, Retry nextRetry) {
        state = next;
        message = shownMessage;
        messageIsError = error;
        retry = nextRetry;
        render();
    }

    private void render() {
        String note = "";
        // For a mandatory APK update the note reads the mandatory notice, a space, then the
        // install notice; the trim drops the space when one part is empty.
        if (mandatory) note = strings.mandatoryNotice;
        if (state != State.BROKEN && state != State.INSTALLED) {
            note = (note + " " + (playStore ? strings.playNotice : strings.installNotice)).trim();
        }
        if (state == State.LEAVING) note = ""; // we are already going
        screen.notice.setText(note);
        screen.notice.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

        boolean working = state == State.DOWNLOADING || state == State.VERIFYING
            || state == State.INSTALLING || state == State.LEAVING;
        screen.showWorking(working);
        // The busy indicator is shown for every working phase except a download that has reported
        // progress.
        if (working && !(state == State.DOWNLOADING && progressKnown)) {
            // Every phase but a live download has no fraction to show.
            screen.showBusy();
        }
        screen.showStatus(message, messageIsError);
        screen.title.setExcited(state == State.INSTALLED);

        String primary = null;
        String secondary = null;
        switch (state) {
            case OFFER:
                primary = strings.update;
                break;
            case FAILED:
                if (retry != Retry.NONE) primary = strings.retry;
                break;
            case NEEDS_PERMISSION:
                primary = strings.openSettings;
                if (permissionRequested) secondary = strings.retry;
                break;
            case BROKEN:
                // A mandatory broken update offers restarting the check; an optional one offers
                // going on to the game.
                primary = mandatory ? strings.retry : strings.continueToGame;
                break;
            default:
                // Every other state only waits.
                break;
        }
        UpdateScreen.show(screen.primary, primary);
        UpdateScreen.show(screen.secondary, secondary);

        // An optional update may always be closed; a mandatory one may only be
        // closed by closing the app.
        boolean canLeave = state != State.INSTALLED && state != State.LEAVING
            && (mandatory || state != State.BROKEN);
        String leaveLabel = null;
        if (canLeave) leaveLabel = mandatory ? strings.exit : strings.later;
        UpdateScreen.show(screen.leave, leaveLabel);

        // Keeps the screen on while work is running.
        if (working) {
            // The flag follows the working states exactly, so it is cleared as soon as work ends
            // or fails.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
