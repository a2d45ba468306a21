package com.fentelor.messaging;

import java.security.GeneralSecurityException;

/**
 * Thrown when a MessageProvider refuses to send its request over a transport,
 * for example one that is not private.
 */
public class InsecureTransportException extends GeneralSecurityException {

    /**
     * It extends GeneralSecurityException, so handlers of security failures also catch this
     * refusal.
     */
    public InsecureTransportException(String message) {
        super(message);
    }
}
