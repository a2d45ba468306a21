package com.fentelor.messaging;

import java.io.IOException;

/**
 * A transport that sends XmlRequests and returns their responses.
 */
public interface XmlTransport {

    /** Send the request and return its response. */
    public XmlResponse sendRequest(XmlRequest request)
        throws InsecureTransportException, IOException, XmlMessageException;

    /** Same as sendRequest. */
    public XmlResponse send(XmlRequest request)
        throws InsecureTransportException, IOException, Exception;
}
