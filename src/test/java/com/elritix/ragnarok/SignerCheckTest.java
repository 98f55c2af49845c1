/*
 * Checks each verdict of SignerCheck.check using certificates that the test supplies through its
 * own Source, with no real package manager involved. Source's modern and legacy answers either
 * return a Certificates or throw the NameNotFoundException or Error they were given. That lets a
 * test make the newer lookup fail, vanish at runtime or come back empty. The expected details are
 * SHA-256 digests in UpdateDownloader.hex form, computed here the same way, so each assertion
 * compares the digest that check reports against one made independently.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;

/** SignerCheck's verdicts, from certificates made here and handed in by the test's own Source. */
public class SignerCheckTest {
    /**
     * Three distinct byte arrays act as certificates; only their SHA-256 digests matter, so
     * different contents give different identities.
     */
    static final byte[] OURS = "DER of the test's own release certificate".getBytes(StandardCharsets.UTF_8);
    static final byte[] NEXT = "DER of the test's rotated certificate".getBytes(StandardCharsets.UTF_8);
    static final byte[] OTHER = "DER of somebody else's certificate".getBytes(StandardCharsets.UTF_8);

    /**
     * signers is the package's current signer list and lineage its rotation history; a null
     * lineage stands for no history at all.
     */
    static SignerCheck.Certificates certificates(byte[][] signers, byte[][] lineage) {
        return new SignerCheck.Certificates(signers, lineage);
    }

    /** modern and legacy answer as given; an Error or exception given is thrown. */
    static SignerCheck.Source source(Object modern, Object legacy) {
        return new SignerCheck.Source() {
            public SignerCheck.Certificates modern() throws PackageManager.NameNotFoundException {
                return answer(modern);
            }

            public SignerCheck.Certificates legacy() throws PackageManager.NameNotFoundException {
                return answer(legacy);
            }

            // A NameNotFoundException is rethrown with its own type and an Error as an Error, so
            // check sees the same failure kinds a real lookup can raise; null passes through as an
            // empty answer.
            private SignerCheck.Certificates answer(Object given) throws PackageManager.NameNotFoundException {
                if (given instanceof PackageManager.NameNotFoundException) throw (PackageManager.NameNotFoundException) given;
                if (given instanceof Error) throw (Error) given;
                return (SignerCheck.Certificates) given;
            }
        };
    }

    /**
     * Uses the same hex encoding that check's expected digest is given in, so both sides compare
     * as equal strings.
     */
    static String digest(byte[] certificate) throws Exception {
        return UpdateDownloader.hex(MessageDigest.getInstance("SHA-256").digest(certificate));
    }

    @Test
    public void eachVerdictFromTheCertificates() throws Exception {
        String ours = digest(OURS);
        // GENUINE although OTHER is listed first: any signer matching the expected digest
        // suffices, and detail names that matching digest.
        SignerCheck.Result genuine = SignerCheck.check(source(certificates(new byte[][] {OTHER, OURS}, null), null), ours);
        assertEquals(SignerCheck.Verdict.GENUINE, genuine.verdict);
        assertEquals(ours, genuine.detail);
        assertTrue(genuine.verdict.allowsStart());

        // The current signer NEXT does not match, but OURS appears in the lineage, so the verdict
        // is ROTATED and detail carries NEXT's digest, not the old one.
        SignerCheck.Result rotated = SignerCheck.check(
                source(certificates(new byte[][] {NEXT}, new byte[][] {OURS, NEXT}), null), ours);
        assertEquals(SignerCheck.Verdict.ROTATED, rotated.verdict);
        assertEquals(digest(NEXT), rotated.detail);
        assertTrue(rotated.verdict.allowsStart());

        // OURS is in neither list, so the verdict is FOREIGN, and detail reports the foreign
        // signer's digest for diagnosis.
        SignerCheck.Result foreign = SignerCheck.check(source(certificates(new byte[][] {OTHER}, new byte[][] {OTHER}), null), ours);
        assertEquals(SignerCheck.Verdict.FOREIGN, foreign.verdict);
        assertEquals(digest(OTHER), foreign.detail);
        assertFalse(foreign.verdict.allowsStart());

        // A null entry in the signer list gives UNREADABLE rather than FOREIGN, and it blocks the
        // start.
        SignerCheck.Result none = SignerCheck.check(source(certificates(new byte[][] {null}, null), null), ours);
        assertEquals(SignerCheck.Verdict.UNREADABLE, none.verdict);
        assertFalse(none.verdict.allowsStart());
    }

    @Test
    public void theOlderListIsReadWhenTheNewOneGivesNothingOrCannotRun() throws Exception {
        String ours = digest(OURS);
        SignerCheck.Certificates legacy = certificates(new byte[][] {OURS}, null);
        // A NoSuchMethodError from the newer lookup sends check to the legacy list, which holds
        // OURS.
        assertEquals(SignerCheck.Verdict.GENUINE,
                SignerCheck.check(source(new NoSuchMethodError("getSigningInfo"), legacy), ours).verdict);
        // An empty (null) answer from the newer lookup also falls back to the legacy list.
        assertEquals(SignerCheck.Verdict.GENUINE, SignerCheck.check(source(null, legacy), ours).verdict);
        // A new list that names a signer is not second-guessed by the older one.
        assertEquals(SignerCheck.Verdict.FOREIGN,
                SignerCheck.check(source(certificates(new byte[][] {OTHER}, null), legacy), ours).verdict);

        // A missing package is not a reason to fall back: the verdict is UNREADABLE even though
        // legacy would match, and the exception's message is kept in detail.
        SignerCheck.Result missing = SignerCheck.check(source(new PackageManager.NameNotFoundException("gone"), legacy), ours);
        assertEquals(SignerCheck.Verdict.UNREADABLE, missing.verdict);
        assertTrue(missing.detail, missing.detail.contains("gone"));
    }

    @Test
    public void noCertificateMadeHereMatchesTheReleaseDigest() {
        // The one-argument check compares against the app's built-in release digest, which neither
        // OURS nor NEXT produces, so even the lineage gives FOREIGN.
        SignerCheck.Result result = SignerCheck.check(source(certificates(new byte[][] {OURS}, new byte[][] {NEXT}), null));
        assertEquals(SignerCheck.Verdict.FOREIGN, result.verdict);
    }
}
