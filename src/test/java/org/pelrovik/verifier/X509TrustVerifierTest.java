/*
 * Checks that an X509TrustVerifier accepts certificates and keys only when they reach one of the
 * trust points it was built with, and rejects them otherwise. Each test gets a fresh temporary
 * directory for the keys TestKeys makes.
 */
package org.pelrovik.verifier;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509TrustVerifierTest {

    @TempDir
    File dir;

    @Test
    void trustsWhatChainsToATrustPoint() throws Exception {
        TestKeys keys = new TestKeys(dir);
        X509Certificate ca = keys.ca("ca");
        X509Certificate other = keys.ca("other");
        X509Certificate leaf = keys.leaf("leaf", "ca")[0];
        X509TrustVerifier trusting = new X509TrustVerifier(List.of(ca));
        X509TrustVerifier foreign = new X509TrustVerifier(List.of(other));

        trusting.verifyTrust(new X509Certificate[] {leaf});
        trusting.verifyTrust(new X509Certificate[] {ca});
        trusting.verifyTrust(ca.getPublicKey(), "ca");
        // Carrying ca inside the chain is not enough, because only the constructor's list counts
        // as trusted.
        assertThrows(TrustVerificationException.class,
            () -> foreign.verifyTrust(new X509Certificate[] {leaf, ca}));
        assertThrows(TrustVerificationException.class,
            () -> foreign.verifyTrust(ca.getPublicKey()));
        // The varargs call passes an empty array, which must be rejected rather than pass with
        // nothing checked.
        assertThrows(TrustVerificationException.class, () -> trusting.verifyTrust());
    }
}
