package com.fentelor.xmlsig;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * A private key with its signature method. Made by {@link SigningKeyFactory}.
 */
public class SigningKey {

    private PrivateKey key;
    private String signatureMethod;

    SigningKey(PrivateKey key, String signatureMethod) {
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
     * @return the signature value of the data.
     */
    public byte[] sign(byte[] data) throws GeneralSecurityException {
        // A new engine is made each call, so calls share no engine state.
        Signature engine = SigningKeyFactory.getEngine(signatureMethod);
        engine.initSign(key);
        engine.update(data);
        return engine.sign();
    }
}
