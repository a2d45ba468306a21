package com.fentelor.messaging;

import java.security.GeneralSecurityException;

import org.w3c.dom.Document;

/**
 * Thrown when an XML message cannot be built, secured, sent or checked;
 * it may carry the document that was being processed.
 */
public class XmlMessageException extends GeneralSecurityException {

    /** The document being processed, or null. */
    private Document doc;

    public XmlMessageException() {
    }

    public XmlMessageException(String message) {
        super(message);
    }

    public XmlMessageException(Exception cause) {
        super(cause);
    }

    /**
     * Only the constructors that take a Document keep one; every other constructor leaves
     * getDocument returning null.
     */
    public XmlMessageException(Exception cause, Document doc) {
        super(cause);
        this.doc = doc;
    }

    public XmlMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlMessageException(String message, Exception cause, Document doc) {
        super(message, cause);
        this.doc = doc;
    }

    /** Return the document being processed when the failure occurred, or null. */
    public Document getDocument() {
        return doc;
    }
}
