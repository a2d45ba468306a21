package com.fentelor.util;

/**
 * Unchecked exception for a checked failure that should not happen.
 */
public class InternalRuntimeException extends RuntimeException {

    /**
     * @param cause the failure that should not have happened.
     */
    public InternalRuntimeException(Throwable cause) {
        // The message becomes cause.toString(), and the cause is kept for the stack trace.
        super(cause);
    }
}
