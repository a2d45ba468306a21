package com.fentelor.messaging;

import com.fentelor.xpath.XPath;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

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
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // the JDK's default factory makes a single X509TrustManager
            X509TrustManager manager = (X509TrustManager) tmf.getTrustManagers()[0];
            return new X509TrustVerifier(Arrays.asList(manager.getAcceptedIssuers()));
        }
        catch (GeneralSecurityException e) {
            throw new XmlMessageException(e);
        }
    }

    public void checkTransport(XmlTransportSecurity transport, XmlRequest request) {
    }

    public XPath getRequestSignatureLocation(Document request) {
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
