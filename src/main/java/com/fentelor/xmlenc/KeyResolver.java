package com.fentelor.xmlenc;

import com.fentelor.xmlsig.KeyInfo;

import java.security.Key;

/**
 * Finds the key that the key information of an encrypted key or of a
 * signature names.
 */
public interface KeyResolver {

    /**
     * @param keyInfo key information naming the key.
     * @return the key, or null if it is not known.
     */
    Key resolve(KeyInfo keyInfo);
}
