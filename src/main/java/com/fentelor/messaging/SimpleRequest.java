package com.fentelor.messaging;

import com.fentelor.crl.CRLTrustVerifier;
import com.fentelor.xpath.XPath;

import java.security.GeneralSecurityException;

import org.w3c.dom.Document;
import org.pelrovik.verifier.TrustVerifier;
import org.pelrovik.verifier.X509TrustVerifier;

/**
 * A request of a plain document, which is its own MessageProvider: it signs
 * nothing, verifies nothing, has no schema documents and accepts any
 * transport; its response is the reply document.
 */
public class SimpleRequest implements XmlRequest, MessageProvider {

    private Document doc;

    public SimpleRequest(Document doc) {
        this.doc = doc;
    }

    public MessageProvider getProvider() {
        return this;
    }

    public Document getXML() {
        return doc;
    }

    public XmlResponse makeResponse(Document response) throws XmlMessageException {
        return new XmlResponse(response);
    }

    /**
     * Returns an X509TrustVerifier over the CA certificates the JVM trusts,
     * those of the default X509TrustManager (javax.net.ssl.trustStore when set).
     */
    public TrustVerifier getDefaultTrustVerifier() throws XmlMessageException {
        try {
            // This is a plain X509TrustVerifier over the JVM's CAs, so the response gets no CRL
            // check.
            return new X509TrustVerifier(CRLTrustVerifier.trustedCAs());
        }
        catch (GeneralSecurityException e) {
            // Wrapping the failure keeps the interface's single XmlMessageException.
            throw new XmlMessageException(e);
        }
    }

    /**
     * Empty on purpose: any transport is accepted, private or not.
     */
    public void checkTransport(XmlTransportSecurity transport, XmlRequest request) {
    }

    public XPath getRequestSignatureLocation(Document request) {
        // A null location leaves the request unsigned; a null from getResponseSignatureLocation
        // verifies no response signature.
        return null;
    }

    public boolean getRequestSignatureInsertBefore(Document request) {
        return false;
    }

    public Document[] getSchemaDocuments() {
        return null;
    }

    public XPath getResponseSignatureLocation(Document response) {
        return null;
    }
}
