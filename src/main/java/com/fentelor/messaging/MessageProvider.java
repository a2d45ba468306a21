package com.fentelor.messaging;

import com.fentelor.xpath.XPath;

import org.w3c.dom.Document;
import org.pelrovik.verifier.TrustVerifier;

/**
 * The rules of a kind of message, which a transport applies when it sends
 * a request: where request and response signatures go, the schemas the
 * messages follow, the transports allowed and the default trust.
 */
public interface MessageProvider {

    /** Return the TrustVerifier used when the transport has none set. */
    public TrustVerifier getDefaultTrustVerifier() throws XmlMessageException;

    /** Throw InsecureTransportException if the request may not be sent over the transport. */
    public void checkTransport(XmlTransportSecurity transport, XmlRequest request)
        throws InsecureTransportException;

    /** Return where the request signature goes, or null to leave the request unsigned. */
    public XPath getRequestSignatureLocation(Document request);

    /**
     * Return true to insert the request signature before the element at its
     * location, false to append it to that element.
     */
    public boolean getRequestSignatureInsertBefore(Document request);

    /** Return the schema documents requests and responses are validated against, or null for none. */
    public Document[] getSchemaDocuments();

    /** Return where the response signature is, or null to verify none. */
    public XPath getResponseSignatureLocation(Document response);
}
