package com.fentelor.schema;

/**
 * Thrown when schema documents cannot be loaded.
 */
public class SchemaLoaderException extends Exception {

    /**
     * The cause is kept so the underlying schema error stays in the stack trace.
     */
    public SchemaLoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
