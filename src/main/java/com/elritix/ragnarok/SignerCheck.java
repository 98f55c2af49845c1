/*
 * Judges the signing certificates that SignatureGuard reads from the package manager. Each
 * certificate (DER, as Signature.toByteArray() gives it) is hashed with SHA-256 and compared with
 * the release certificate's digest: a signer that matches is GENUINE, a match only in the rotation
 * history is ROTATED, certificates that match nowhere are FOREIGN, and none at all is UNREADABLE.
 */
package com.elritix.ragnarok;

import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class SignerCheck {

    /**
     * SHA-256 of the release signing certificate, lower-case hex. It is the maker's and is not in
     * this repository, so no certificate matches it and a build made here is FOREIGN.
     */
    static final String RELEASE_DIGEST = "";

    private SignerCheck() {
    }

    /** Where the certificates come from: the current signing info, or the older signature list. */
    interface Source {
        Certificates modern() throws PackageManager.NameNotFoundException;

        Certificates legacy() throws PackageManager.NameNotFoundException;
    }

    /** The signers' certificates and, for a single signer, its rotation history (or null). */
    static final class Certificates {
        final byte[][] signers;
        final byte[][] lineage;

        Certificates(byte[][] signers, byte[][] lineage) {
            this.signers = signers;
            this.lineage = lineage;
        }
    }

    enum Verdict {
        GENUINE, ROTATED, FOREIGN, UNREADABLE;

        boolean allowsStart() {
            return this == GENUINE || this == ROTATED;
        }
    }

    /** The verdict, with the signer's hex digest or the reason nothing could be read. */
    static final class Result {
        final Verdict verdict;
        final String detail;

        Result(Verdict verdict, String detail) {
            this.verdict = verdict;
            this.detail = detail;
        }
    }

    static Result check(Source source) {
        return check(source, RELEASE_DIGEST);
    }

    /** The check against the given digest; the app passes only the release digest. */
    static Result check(Source source, String releaseDigest) {
        Certificates certificates;
        try {
            // modern() needs API 28; on an older device it fails to link and legacy() is tried.
            certificates = source.modern();
        } catch (PackageManager.NameNotFoundException e) {
            return new Result(Verdict.UNREADABLE, "the package is not found: " + e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            certificates = null;
        }
        if (first(certificates) == null) {
            try {
                certificates = source.legacy();
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                return new Result(Verdict.UNREADABLE, "the signatures could not be read: " + e);
            }
        }
        byte[] signer = first(certificates);
        if (signer == null) {
            return new Result(Verdict.UNREADABLE, "the package manager gave none");
        }
        String detail = sha256(signer);
        for (byte[] certificate : certificates.signers) {
            String digest = certificate != null ? sha256(certificate) : null;
            if (releaseDigest.equals(digest)) {
                return new Result(Verdict.GENUINE, digest);
            }
        }
        if (certificates.lineage != null) {
            for (byte[] certificate : certificates.lineage) {
                if (certificate != null && sha256(certificate).equals(releaseDigest)) {
                    return new Result(Verdict.ROTATED, detail);
                }
            }
        }
        return new Result(Verdict.FOREIGN, detail);
    }

    /** The first signer certificate present, or null when there is none. */
    private static byte[] first(Certificates certificates) {
        if (certificates == null || certificates.signers == null) return null;
        for (byte[] certificate : certificates.signers) {
            if (certificate != null && certificate.length > 0) return certificate;
        }
        return null;
    }

    private static String sha256(byte[] certificate) {
        try {
            return UpdateDownloader.hex(MessageDigest.getInstance("SHA-256").digest(certificate));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
