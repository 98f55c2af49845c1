/*
 * Tests UpdateSignature. A freshly generated P-256 key signs manifest bytes with SHA256withECDSA,
 * and its public key is parsed as the trusted key. check() must give SIGNED for the untouched
 * bytes, and refuse them after one byte changes or when only the shipped keys are used. A second
 * test covers an unsigned manifest under each policy and how the signature url is derived from the
 * manifest url.
 */
package com.elritix.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import org.junit.Test;

public class UpdateSignatureTest {
    /**
     * A new key pair is made on each call, so the tests keep no private key.
     */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static byte[] sign(KeyPair keys, byte[] message) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(message);
        // The base64 signature sits after a junk first line and ends with CRLF, so a passing check
        // shows the signature is still found in that text.
        return ("garbage!\n" + Base64.getEncoder().encodeToString(signer.sign()) + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void acceptsASignedManifestAndRefusesAChangedByte() throws Exception {
        KeyPair keys = keyPair();
        // Each key is given as base64 of the X.509 encoding that getEncoded returns.
        List<java.security.PublicKey> trusted = UpdateSignature.parseKeys(new String[] {
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())});
        byte[] json = "{\"schema\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] sig = sign(keys, json);

        UpdateSignature.Check good = UpdateSignature.check(UpdateSignature.Policy.REQUIRED, json, sig, trusted);
        assertEquals(UpdateSignature.Verdict.SIGNED, good.verdict);
        assertTrue(good.trustedOffline());

        // Index 3 is the c of schema, so the message becomes {"sdhema":1} while sig still covers
        // the old bytes.
        json[3]++;
        // Even OPTIONAL refuses a signature that does not verify.
        assertFalse(UpdateSignature.check(UpdateSignature.Policy.OPTIONAL, json, sig, trusted).accepted());
        // The shipped key did not make this signature.
        assertFalse(UpdateSignature.check(UpdateSignature.Policy.OPTIONAL, json, sign(keys, json)).accepted());
    }

    @Test
    public void policiesDecideAnUnsignedManifest() {
        byte[] json = "{}".getBytes(StandardCharsets.UTF_8);
        // parsePolicy trims and ignores case, so " Required " gives REQUIRED, and with no
        // signature the verdict is MISSING.
        assertEquals(UpdateSignature.Verdict.MISSING,
                UpdateSignature.check(UpdateSignature.parsePolicy(" Required "), json, null).verdict);
        assertTrue(UpdateSignature.check(UpdateSignature.Policy.OPTIONAL, json, null).accepted());
        // Under OFF a one-byte signature is not examined at all.
        assertEquals(UpdateSignature.Verdict.UNCHECKED,
                UpdateSignature.check(UpdateSignature.Policy.OFF, json, new byte[1]).verdict);
        // The signature url adds .sig to the path and keeps the query string.
        assertEquals("https://h/update.json.sig?v=2", UpdateSignature.signatureUrl("https://h/update.json?v=2"));
    }
}
