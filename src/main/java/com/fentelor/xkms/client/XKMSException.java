package com.fentelor.xkms.client;

/**
 * Thrown when an XKMS client cannot be set up.
 */
public class XKMSException extends Exception {

    /**
     * @param message what went wrong.
     * @param cause the exception that caused it.
     */
    public XKMSException(String message, Throwable cause) {
        // The cause keeps the original failure for the stack trace.
        super(message, cause);
    }
}
