package com.fentelor.util.failover;

/**
 * No object of a FailoverManager can be had.
 */
public class FailoverException extends Exception {

    /**
     * @param message what went wrong.
     */
    public FailoverException(String message) {
        // A checked exception, so callers must handle having no object.
        super(message);
    }
}
