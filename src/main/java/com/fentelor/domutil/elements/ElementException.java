package com.fentelor.domutil.elements;

/**
 * An element that cannot be read.
 */
public class ElementException extends Exception {

    /**
     * @param message what is wrong with the element.
     */
    public ElementException(String message) {
        // Only the message is kept; this exception carries no cause.
        super(message);
    }
}
