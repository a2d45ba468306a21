package com.fentelor.xmlsig;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * Makes verifying keys, with the signature method that follows the key.
 */
public class VerifyingKeyFactory {

    /**
     * @param key an RSA or DSA public key.
     * @return the key, verifying rsa-sha1 or dsa-sha1.
     * @throws NoSuchAlgorithmException for a key of another algorithm.
     */
    public static VerifyingKey makeVerifyingKey(PublicKey key) throws NoSuchAlgorithmException {
        // This uses the signing mapping, so the method equals the one a Signer with the matching
        // private key writes.
        return new VerifyingKey(key, SigningKeyFactory.signatureMethod(key));
    }
}
