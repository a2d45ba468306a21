/*
 * Tests CachingTrustVerifier wrapping a delegate, with 60000 as the constructor's second argument.
 * Counting counts single-key calls and trusts one key. The tests check that only successes are
 * cached and that a second caller is refused while the first verification is still running. They
 * also check that chain and named-key entries match only the exact certificate and key that were
 * verified.
 */
package org.pelrovik.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachingTrustVerifierTest {

    @TempDir
    File dir;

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
        // The second call is served from the cache.
        assertEquals(1, delegate.calls);
        assertThrows(TrustVerificationException.class, () -> verifier.verifyTrust(untrusted));
        assertThrows(TrustVerificationException.class, () -> verifier.verifyTrust(untrusted));
        // Failures are not cached, so each untrusted call reaches the delegate: 1 + 2 = 3.
        assertEquals(3, delegate.calls);
    }

    @Test
    void aCallerDuringTheFirstVerificationIsNotTrusted() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Counting delegate = new Counting() {
            public void verifyTrust(PublicKey key) throws TrustVerificationException {
                // started goes from 1 to 0 on the first call, so only that call blocks until
                // release.
                if (started.getCount() > 0) {
                    started.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                    }
                }
                // trusted stays null here, so the delegate rejects every key once released.
                super.verifyTrust(key);
            }
        };
        PublicKey key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
        CachingTrustVerifier verifier = new CachingTrustVerifier(delegate, 60000);
        Thread first = new Thread(() -> {
            try {
                verifier.verifyTrust(key);
            } catch (TrustVerificationException e) {
            }
        });
        first.start();
        // Returns once the first thread is inside the delegate.
        started.await();
        try {
            // The second caller must get a rejection, not pass on the first call's pending entry.
            assertThrows(TrustVerificationException.class, () -> verifier.verifyTrust(key));
        } finally {
            // In finally, so the first thread is freed and joined even if the assertion fails.
            release.countDown();
            first.join();
        }
    }

    @Test
    void cachesOnlyTheVerifiedChainAndKey() throws Exception {
        X509Certificate ca = new TestKeys(dir).ca("ca");
        byte[] der = ca.getEncoded();
        der[der.length - 1] ^= 1; // a damaged copy: same issuer and serial number
        X509Certificate damaged = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
        PublicKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        CachingTrustVerifier verifier =
            new CachingTrustVerifier(new X509TrustVerifier(List.of(ca)), 60000);

        // This is the chain that gets verified and cached.
        verifier.verifyTrust(new X509Certificate[] {ca});
        assertThrows(TrustVerificationException.class,
            () -> verifier.verifyTrust(new X509Certificate[] {damaged}));
        verifier.verifyTrust(ca.getPublicKey(), "ca");
        // The name was cached with the CA's key, so a different key under the same name still goes
        // to the delegate and is refused.
        assertThrows(TrustVerificationException.class, () -> verifier.verifyTrust(other, "ca"));
    }
}
