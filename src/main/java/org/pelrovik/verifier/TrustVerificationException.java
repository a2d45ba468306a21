package org.pelrovik.verifier;

import java.security.GeneralSecurityException;

/**
 * Thrown by a TrustVerifier when credentials are not trusted.
 */
public class TrustVerificationException extends GeneralSecurityException {

    /** Constructs the exception without a message. */
    public TrustVerificationException() {
    }

    /** Constructs the exception with a message. */
    public TrustVerificationException(String message) {
        super(message);
    }

    /** Constructs the exception with the exception that caused it. */
    public TrustVerificationException(Exception cause) {
        // With only a cause, the message becomes the cause's toString().
        super(cause);
    }

    /** Constructs the exception with a message and the exception that caused it. */
    public TrustVerificationException(String message, Exception cause) {
        // Being a GeneralSecurityException, this is caught by handlers of that type.
        super(message, cause);
    }
}
