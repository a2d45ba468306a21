package com.fentelor.xmlsig;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Makes signing keys, with the signature method that follows the key.
 */
public class SigningKeyFactory {

    /** The RSA with SHA-1 signature method. */
    public static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    /** The DSA with SHA-1 signature method. */
    public static final String DSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

    /**
     * @param key an RSA or DSA private key.
     * @return the key, signing with rsa-sha1 or dsa-sha1.
     * @throws NoSuchAlgorithmException for a key of another algorithm.
     */
    public static SigningKey makeSigningKey(PrivateKey key) throws NoSuchAlgorithmException {
        return new SigningKey(key, signatureMethod(key));
    }

    /**
     * @return the signature method for keys of the algorithm of key.
     */
    static String signatureMethod(Key key) throws NoSuchAlgorithmException {
        // Only the exact JCA names "RSA" and "DSA" match; keys of any other algorithm, such as EC,
        // throw.
        if ("RSA".equals(key.getAlgorithm()))
            return RSA_SHA1;
        if ("DSA".equals(key.getAlgorithm()))
            return DSA_SHA1;
        throw new NoSuchAlgorithmException("no signature method for " + key.getAlgorithm() + " keys");
    }

    /**
     * @return a JCE signature engine for the method that gives and takes
     * values in the XML Signature format (for DSA, r and s side by side).
     */
    static Signature getEngine(String signatureMethod) throws GeneralSecurityException {
        if (RSA_SHA1.equals(signatureMethod))
            return Signature.getInstance("SHA1withRSA");
        // SHA1withDSA gives a DER SEQUENCE. XML Signature wants r and s as fixed-length integers
        // side by side, which the P1363 format gives.
        if (DSA_SHA1.equals(signatureMethod))
            return Signature.getInstance("SHA1withDSAinP1363Format");
        // Unknown method URIs, including those read from a document, throw here rather than fall
        // back.
        throw new NoSuchAlgorithmException("unsupported signature method: " + signatureMethod);
    }
}
