package org.pelrovik.verifier;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Decides whether presented credentials are trusted. Each method returns
 * normally when the credentials are trusted and throws otherwise.
 */
public interface TrustVerifier {

    /**
     * Verifies a default-case trust, when no credentials were presented.
     *
     * @throws TrustVerificationException if the trust is not valid
     */
    void verifyTrust() throws TrustVerificationException;

    /**
     * Verifies that the given public key is trusted.
     *
     * @throws TrustVerificationException if the key is not trusted
     */
    void verifyTrust(PublicKey key) throws TrustVerificationException;

    /**
     * Verifies that the given public key, known by the given name, is trusted.
     *
     * @param keyName the name of the key, may be null
     * @throws TrustVerificationException if the key is not trusted
     */
    void verifyTrust(PublicKey key, String keyName)
        throws TrustVerificationException;

    /**
     * Verifies that the given certificate chain (end entity first) is trusted.
     *
     * @throws TrustVerificationException if the chain is not trusted
     */
    void verifyTrust(X509Certificate[] chain)
        throws TrustVerificationException;
}
