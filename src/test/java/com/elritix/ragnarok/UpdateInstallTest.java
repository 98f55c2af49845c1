/*
 * Follows an offered update from the launcher through UpdateActivity: pressing Update, downloading
 * the APK from Loopback, verifying it and installing it through a PackageInstaller session. setUp
 * takes a certificate and key from Loopback's keystore and records that certificate as the
 * installed app's signer. APKs that signed() produces with the same key therefore pass the signer
 * check. Each failure test changes one thing and expects that mismatch's message: the served path,
 * the APK bytes, the manifest's versionCode, the package, or the installed signer.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import com.android.apksig.ApkSigner;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The update screen's download, verification and install, from the launcher's offer on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkVerifierHost.PreadApks.class, ApkVerifierHost.FrameworkSigningInfo.class})
public class UpdateInstallTest {
    // Expected texts are the English strings, matching the screen's language in these tests.
    private static final UpdateStrings ENGLISH = UpdateStrings.forLocale(Locale.ENGLISH);

    private Loopback server;
    private Context app;
    private X509Certificate certificate;
    private PrivateKey key;

    @Before
    public void setUp() throws Exception {
        server = new Loopback();
        app = RuntimeEnvironment.getApplication();
        SigningGate.genuine();
        // Uses the keystore's first alias for both the certificate and its private key.
        KeyStore store = Loopback.keys();
        String alias = store.aliases().nextElement();
        certificate = (X509Certificate) store.getCertificate(alias);
        key = (PrivateKey) store.getKey(alias, Loopback.PASSWORD);
        // The installed app is recorded as signed by the same certificate that signs the update
        // APKs.
        installedSigner(certificate.getEncoded());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Loopback.restoreAssets();
        SigningGate.unchecked();
    }

    private void installedSigner(byte[] certificate) {
        // Replaces the installed package's signing info, so verification compares the update
        // against this certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                new SigningInfo(2, List.of(new Signature(certificate)), List.of(this.certificate.getPublicKey()), null);
    }

    /** An APK that the build made, signed with the test's key (APK Signature Scheme v2). */
    private byte[] signed(String built) throws Exception {
        // The signed copy is written under target with a signed- prefix, next to the built input.
        File out = new File("target/signed-" + built);
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("test", key, List.of(certificate)).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(new File("target/" + built)).setOutputApk(out)
                .setMinSdkVersion(24).build().sign();
        return Files.readAllBytes(out.toPath());
    }

    private static String manifest(long versionCode, String apk, byte[] content) throws Exception {
        // size and sha256 are derived from the given bytes, so a manifest built before the bytes
        // change no longer matches them.
        return "{\"schema\":1,\"packageName\":\"com.elritix.ragnarok\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"1.7\",\"apk\":{\"url\":\"" + apk + "\",\"size\":" + content.length
                + ",\"sha256\":\"" + UpdateDownloader.hex(MessageDigest.getInstance("SHA-256").digest(content)) + "\"}}";
    }

    /** The update screen that the launcher opened for this update.json, with Update pressed. */
    private ActivityController<UpdateActivity> download(String json) throws Exception {
        server.answer("/update.json", 200, json);
        ActivityController<UpdateActivity> screen =
                Robolectric.buildActivity(UpdateActivity.class, UpdateCheckTest.launch(server, "optional")).setup();
        UpdateCheckTest.click(screen.get(), ENGLISH.update);
        return screen;
    }

    private static String shows(ActivityController<UpdateActivity> screen, String text) throws Exception {
        // Polls until the text is on screen; returning null keeps the wait going.
        return Loopback.await(() -> UpdateCheckTest.texts(screen.get()).contains(text) ? text : null);
    }

    // Depth-first search of the view tree for the first PoringBar; null if there is none.
    private static PoringBar bar(View view) {
        if (view instanceof PoringBar) return (PoringBar) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            PoringBar found = bar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aResumedDownloadIsVerifiedAndInstalledThroughAPackageInstallerSession() throws Exception {
        byte[] apk = signed("update-7.apk");
        // Half the APK is stored as the partial file, as if an earlier download had stopped there.
        int kept = apk.length / 2;
        File part = UpdateDownloader.partFile(app, 7);
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(apk, kept));
        // The latch holds the response open so progress can be read mid-download; it is released
        // after the Range header is checked.
        server.file("/app.apk", apk).hold = new CountDownLatch(1);

        ActivityController<UpdateActivity> screen = download(manifest(7, "app.apk", apk));
        PoringBar bar = bar(screen.get().getWindow().getDecorView());
        AccessibilityNodeInfo.RangeInfo progress = Loopback.await(() -> {
            AccessibilityNodeInfo info = bar.createAccessibilityNodeInfo();
            return info.getRangeInfo() != null && info.getRangeInfo().getCurrent() > 0 ? info.getRangeInfo() : null;
        });
        // Progress starts at the kept share, computed the same way; a kept half gives 50.
        assertEquals(kept * 100 / apk.length, (int) progress.getCurrent());
        assertNotNull(shows(screen, ENGLISH.downloading));
        Loopback.Request request = server.next();
        while (!request.path.equals("/app.apk")) request = server.next();
        // The resumed request asks for everything from the kept length onward.
        assertEquals("bytes=" + kept + "-", request.headers.get("Range").get(0));
        server.hold.countDown();

        // Verified; the install permission is asked for first.
        assertNotNull(shows(screen, ENGLISH.permissionExplain));
        UpdateCheckTest.click(screen.get(), ENGLISH.openSettings);
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // Permission is granted, then pause and resume make the screen check again and go on to
        // install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.pause().resume();

        // Robolectric commits the session at once and sends its status intent without the status
        // that the system fills in; the test adds it.
        Intent back = Loopback.await(() -> shadowOf(screen.get()).getNextStartedActivity());
        back.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // The status intent carries the screen's own action, so newIntent hands it to the screen's
        // install handling.
        assertEquals(UpdateActivity.ACTION_INSTALL_STATUS, back.getAction());
        screen.newIntent(back);
        assertTrue(UpdateCheckTest.texts(screen.get()).contains(ENGLISH.installed));
        // Two seconds after the success message, the screen starts the launcher again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(UpdateCheckTest.opens(shadowOf(screen.get()).getNextStartedActivity(), LauncherActivity.class));
    }

    @Test
    public void aFailedOrDamagedDownloadOffersARetry() throws Exception {
        byte[] apk = signed("update-7.apk");
        // gone.apk is not served, so the download fails with 404 and offers a retry.
        ActivityController<UpdateActivity> missing = download(manifest(7, "gone.apk", apk));
        assertNotNull(shows(missing, ENGLISH.httpFailed(404)));
        assertTrue(UpdateCheckTest.texts(missing.get()).contains(ENGLISH.retry));

        String json = manifest(7, "app.apk", apk);
        // The last byte is changed after the manifest's hash was computed, so verification reports
        // the download damaged.
        apk[apk.length - 1]++;
        server.file("/app.apk", apk);
        ActivityController<UpdateActivity> damaged = download(json);
        assertNotNull(shows(damaged, ENGLISH.damaged));
        assertTrue(UpdateCheckTest.texts(damaged.get()).contains(ENGLISH.retry));
    }

    @Test
    public void verificationRefusesAnotherPackageAnotherVersionAndAForeignSigner() throws Exception {
        // other-7.apk is a different package, served under its own path.
        byte[] other = signed("other-7.apk");
        server.file("/other.apk", other);
        // Each case downloads to its own file, update-<versionCode>.apk: Robolectric keeps an APK
        // that it has read by its path.
        assertNotNull(shows(download(manifest(9, "other.apk", other)), ENGLISH.wrongPackage));

        byte[] apk = signed("update-7.apk");
        server.file("/app.apk", apk);
        // The manifest claims version 8 while the APK is version 7.
        assertNotNull(shows(download(manifest(8, "app.apk", apk)), ENGLISH.wrongVersion));

        // With a different installed signer, the update's certificate no longer matches.
        installedSigner("another release certificate".getBytes());
        assertNotNull(shows(download(manifest(7, "app.apk", apk)), ENGLISH.wrongSignature));
    }
}
