package com.fentelor.messaging;

import org.w3c.dom.Document;

/**
 * A request a transport sends: its document, the MessageProvider that says
 * how it is secured and checked, and the making of its response.
 */
public interface XmlRequest {

    /** Return the provider of this request's message rules. */
    public MessageProvider getProvider();

    /** Return the request document. */
    public Document getXML();

    /** Make the response to this request from the reply document. */
    public XmlResponse makeResponse(Document response) throws XmlMessageException;
}
