package com.elritix.ragnarok;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether an {@code update.json} may be trusted, verifying it against
 * keys compiled into the app.
 * <p>
 * Signatures are ECDSA over SHA-256 ({@code SHA256withECDSA}). Every entry of
 * {@link #ACCEPTED_KEYS} is a P-256 public key in SubjectPublicKeyInfo form,
 * base64-encoded. {@code update.json.sig} holds one base64 signature per line;
 * the file is accepted when any line verifies under any of the keys.
 */
final class UpdateSignature {

    /** Appended to the update.json URL to find its signature file. */
    static final String SUFFIX = ".sig";

    /** Largest {@code update.json.sig} that is accepted. */
    static final int MAX_FILE_BYTES = 4096;

    enum Policy {
        /** Do not check. */
        OFF,
        /** Verify a shipped signature, accept {@code update.json} without one. */
        OPTIONAL,
        /** Only a signed {@code update.json} is accepted. */
        REQUIRED
    }

    /** What to do with this build's update.json check; see {@link Policy}. */
    static final Policy DEFAULT_POLICY = Policy.OPTIONAL;

    /** Base64 SubjectPublicKeyInfo of every key this app trusts. */
    static final String[] ACCEPTED_KEYS = {
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELZ2P3G6MYzwkPi7s94suix9pQvGKv7Zlv6uSiL7h7smc7ZagOZy58acXmPyt5gm76wEJPfRI5f43Al6wwX8Eww==",
    };

    /** Group order of P-256, used to recognise a P-256 key. */
    private static final BigInteger P256_ORDER =
            new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);

    private UpdateSignature() {
    }

    /** A policy name, or null when {@code value} names none. Trimmed, case-insensitive. */
    static Policy parsePolicy(String value) {
        if (value == null) return null;
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "off":
                return Policy.OFF;
            case "optional":
                return Policy.OPTIONAL;
            case "required":
                return Policy.REQUIRED;
            default:
                return null;
        }
    }

    /**
     * The {@code .sig} URL belonging to {@code updateJsonUrl}.
     * <p>
     * The suffix goes before any query or fragment.
     */
    static String signatureUrl(String updateJsonUrl) {
        int end = updateJsonUrl.length();
        int query = updateJsonUrl.indexOf('?');
        if (query >= 0) end = query;
        int fragment = updateJsonUrl.indexOf('#');
        // Only a '#' that comes before any '?' moves the cut, because a '#' later on is inside the
        // fragment. For example "a/update.json?v=2#x" becomes "a/update.json.sig?v=2#x".
        if (fragment >= 0 && fragment < end) end = fragment;
        return updateJsonUrl.substring(0, end) + SUFFIX + updateJsonUrl.substring(end);
    }

    /** Settles one update.json check under {@code policy} and this app's keys. */
    static Check check(Policy policy, byte[] updateJson, byte[] signature) {
        return check(policy, updateJson, signature, Keys.ACCEPTED);
    }

    /**
     * Settles one update.json check: {@code updateJson} must verify under any of
     * {@code keys}.
     * <p>
     * Any line that verifies under any key accepts the file. An empty
     * {@code keys} rejects a shipped signature, under {@link Policy#OPTIONAL} too.
     */
    static Check check(Policy policy, byte[] updateJson, byte[] signature, List<PublicKey> keys) {
        if (policy == Policy.OFF) {
            return new Check(Verdict.UNCHECKED, "signature checks are off");
        }
        if (signature == null) {
            if (policy == Policy.REQUIRED) {
                return new Check(Verdict.MISSING,
                        "update.json is unsigned (no " + "update.json" + SUFFIX +
                                "), and this app requires a signature");
            }
            return new Check(Verdict.UNSIGNED,
                    "update.json is unsigned (no " + "update.json" + SUFFIX +
                            "); allowed while signatures are optional");
        }
        // Checked before decoding, so an oversized file is refused without being read line by
        // line.
        if (signature.length > MAX_FILE_BYTES) {
            return new Check(Verdict.INVALID, "update.json" + SUFFIX +
                    " is " + signature.length + " bytes, more than the " + MAX_FILE_BYTES + " it may be");
        }
        // Both policies other than OFF end up here, so an empty key list rejects a signed file
        // even under OPTIONAL, while an unsigned one was already settled above.
        if (keys.isEmpty()) {
            return new Check(Verdict.INVALID,
                    "this app has no usable update signing key");
        }

        String text = new String(signature, StandardCharsets.UTF_8);
        // A byte order mark would otherwise stay glued to the first line and make it fail base64
        // decoding, so a signature file saved with a BOM would never verify.
        if (text.startsWith("\ufeff")) text = text.substring(1);
        // Splitting on "\n" alone still handles CRLF files, because trim() below strips the
        // trailing '\r' from each line.
        String[] lines = text.split("\n");
        int signatures = 0;
        int garbled = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            // Counted before decoding, so a line that is not base64 still counts as a signature;
            // the number reported on success is that line's 1-based position among the non-blank
            // lines.
            signatures++;
            byte[] der;
            try {
                der = Base64.getDecoder().decode(line);
            } catch (IllegalArgumentException e) {
                // A line that fails to decode is skipped, not fatal, so one garbled line cannot
                // hide a valid signature further down.
                garbled++;
                continue;
            }
            for (int i = 0; i < keys.size(); i++) {
                if (verifies(updateJson, der, keys.get(i))) {
                    return new Check(Verdict.SIGNED, "signature " + signatures +
                            " verifies under key " + (i + 1) + " of " + keys.size());
                }
            }
        }
        // Reached when the file is empty or holds only blank lines; an empty but present .sig is
        // INVALID, never UNSIGNED.
        if (signatures == 0) {
            return new Check(Verdict.INVALID, "update.json" + SUFFIX +
                    " holds no signature");
        }
        return new Check(Verdict.INVALID, "none of the " + signatures +
                " signature(s) in update.json" + SUFFIX +
                " verifies under the app's " + keys.size() + " key(s)" +
                (garbled > 0 ? " (" + garbled + " not base64)" : ""));
    }

    private static boolean verifies(byte[] message, byte[] signature, PublicKey key) {
        try {
            // A new Signature instance is made for each call because an instance holds
            // verification state and is not shared across keys.
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (GeneralSecurityException ignored) {
            // A wrong key for this signature is a judgement about the file, not an
            // error: the loop moves on, and an empty result rejects it.
            return false;
        } catch (RuntimeException ignored) {
            // An unchecked exception from the provider counts as a failed verification.
            return false;
        }
    }

    /** Decodes one key entry, refusing anything that is not a P-256 (secp256r1) key. */
    static PublicKey parseKey(String base64Der) throws GeneralSecurityException {
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64Der.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("the key is not base64", e);
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        // The curve is recognised by its group order alone, so any key whose parameters report the
        // P-256 order passes this check.
        if (!(key instanceof ECPublicKey)
                || !P256_ORDER.equals(((ECPublicKey) key).getParams().getOrder())) {
            throw new GeneralSecurityException("the key is not a P-256 key");
        }
        return key;
    }

    /** Every entry of {@code encoded} that {@link #parseKey} accepts, in the order given; a bad entry is dropped. */
    static List<PublicKey> parseKeys(String[] encoded) {
        List<PublicKey> keys = new ArrayList<>();
        for (String der : encoded) {
            try {
                keys.add(parseKey(der));
            } catch (GeneralSecurityException ignored) {
                // A corrupt entry is skipped so the remaining keys still verify.
            }
        }
        // The list is unmodifiable because it is shared through Keys.ACCEPTED by every check.
        return Collections.unmodifiableList(keys);
    }

    /** The outcome of one check; {@link #detail} explains it. */
    static final class Check {
        final Verdict verdict;
        final String detail;

        Check(Verdict verdict, String detail) {
            this.verdict = verdict;
            this.detail = detail;
        }

        /** Whether this file may be acted upon. */
        boolean accepted() {
            // MISSING and INVALID are the only verdicts that reject the file.
            return verdict == Verdict.SIGNED
                    || verdict == Verdict.UNSIGNED
                    || verdict == Verdict.UNCHECKED;
        }

        /**
         * Whether the file was signed or checks were off, as opposed to being
         * accepted unsigned.
         */
        boolean trustedOffline() {
            // UNSIGNED is accepted but excluded here, so callers can tell an unverified file apart
            // from a verified one.
            return verdict == Verdict.SIGNED
                    || verdict == Verdict.UNCHECKED;
        }

        @Override
        public String toString() {
            return verdict + ": " + detail;
        }
    }

    enum Verdict {
        /** update.json carries a signature matching one of the app's keys. Accepted. */
        SIGNED,
        /** update.json carries no signature and policy is {@link Policy#OPTIONAL}. Accepted. */
        UNSIGNED,
        /** Signature checks are off by the policy. Nothing was verified. Accepted. */
        UNCHECKED,
        /** No signature while policy is {@link Policy#REQUIRED}. Rejected. */
        MISSING,
        /** The .sig is too large or empty, the app has no usable key, or no line verifies. Rejected. */
        INVALID;

    }

    /** {@link #ACCEPTED_KEYS}, parsed once. An empty list here rejects every signature. */
    private static final class Keys {
        /**
         * The holder class defers parsing until the first check and runs it only once; a bad entry
         * is dropped silently and does not fail class loading.
         */
        static final List<PublicKey> ACCEPTED = parseKeys(ACCEPTED_KEYS);
    }
}
