package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * The response to an XmlRequest: the document the service replied with.
 */
public class XmlResponse {

    private Document doc;

    public XmlResponse(Document doc) {
        // The document is stored as given, not copied.
        this.doc = doc;
    }

    /** Return the response document. */
    public Document getXML() {
        return doc;
    }
}
