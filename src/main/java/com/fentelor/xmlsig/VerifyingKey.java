package com.fentelor.xmlsig;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A public key with its signature method. Made by {@link VerifyingKeyFactory}.
 */
public class VerifyingKey {

    private PublicKey key;
    private String signatureMethod;

    VerifyingKey(PublicKey key, String signatureMethod) {
        this.key = key;
        this.signatureMethod = signatureMethod;
    }

    /**
     * @return the URI of the signature method.
     */
    public String getSignatureMethod() {
        return signatureMethod;
    }

    /**
     * @return true if value is a signature value of the data by this key.
     */
    public boolean verify(byte[] data, byte[] value) throws GeneralSecurityException {
        // This uses the same engine as signing, so a DSA value must be r and s side by side, not
        // DER.
        Signature engine = SigningKeyFactory.getEngine(signatureMethod);
        engine.initVerify(key);
        engine.update(data);
        return engine.verify(value);
    }
}
