package com.fentelor.xpath;

/**
 * An XPath that cannot be parsed, or that does not find what it should.
 */
public class XPathException extends Exception {

    /**
     * @param message what went wrong.
     */
    public XPathException(String message) {
        // A checked exception, so callers must catch or declare it.
        super(message);
    }
}
