package org.pelrovik.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CachingTrustVerifierTest {

    /** Counts the calls; trusts only the given key. */
    static class Counting implements TrustVerifier {
        PublicKey trusted;
        int calls;

        public void verifyTrust() {
        }

        public void verifyTrust(PublicKey key) throws TrustVerificationException {
            calls++;
            if (!key.equals(trusted)) {
                throw new TrustVerificationException("untrusted");
            }
        }

        public void verifyTrust(PublicKey key, String keyName) {
        }

        public void verifyTrust(X509Certificate[] chain) {
        }
    }

    @Test
    void cachesSuccessesOnly() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        Counting delegate = new Counting();
        delegate.trusted = gen.generateKeyPair().getPublic();
        PublicKey untrusted = gen.generateKeyPair().getPublic();
        CachingTrustVerifier verifier = new CachingTrustVerifier(delegate, 60000);

        verifier.verifyTrust(delegate.trusted);
        verifier.verifyTrust(delegate.trusted);
        assertEquals(1, delegate.calls);
        assertThrows(TrustVerificationException.class, () -> verifier.verifyTrust(untrusted));
        assertThrows(TrustVerificationException.class, () -> verifier.verifyTrust(untrusted));
        assertEquals(3, delegate.calls);
    }
}
