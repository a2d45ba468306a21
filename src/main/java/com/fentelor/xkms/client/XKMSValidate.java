package com.fentelor.xkms.client;

import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.messaging.InsecureTransportException;
import com.fentelor.messaging.MessageProvider;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.KeyInfo;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;

/**
 * An XKMS 1.0 Validate request: a Query with the ds:KeyInfo of a key, key
 * name or certificate, and a Respond with the answers wanted.
 */
public class XKMSValidate implements XmlRequest {

    /**
     * Every XKMS element of the request uses this namespace and prefix.
     */
    private static final String XK = Namespaces.XKMS.getUri();
    private static final String XK_PREFIX = Namespaces.XKMS.getPrefix();
    /**
     * One provider for all requests; XKMSProvider has no fields, so sharing it carries no
     * per-request state.
     */
    private static final MessageProvider PROVIDER = new XKMSProvider();

    private Document doc;

    /** Validates a public key, sent as a ds:KeyValue. */
    public XKMSValidate(PublicKey key, String[] respond) {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setKeyValue(key);
        // query builds the Validate document first, and the KeyInfo is written under its Query.
        new com.fentelor.xmlsig.elements.KeyInfo(keyInfo).toXml(query(respond));
    }

    /** Validates a key name, sent as a ds:KeyName. */
    public XKMSValidate(String keyName, String[] respond) {
        String ds = Namespaces.XMLSIG.getUri();
        String dsPrefix = Namespaces.XMLSIG.getPrefix();
        // KeyInfo and KeyName are built directly in the XML Signature namespace.
        query(respond).addUnder(ds, dsPrefix, "KeyInfo").addUnder(ds, dsPrefix, "KeyName").setText(keyName);
    }

    /** Validates a certificate, sent as a ds:X509Data. */
    public XKMSValidate(X509Certificate cert, String[] respond) {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCertificate(cert);
        new com.fentelor.xmlsig.elements.KeyInfo(keyInfo).toXml(query(respond));
    }

    /** Makes the Validate with its Respond; returns a cursor on its empty Query. */
    private DOMWriteCursor query(String[] respond) {
        DOMWriteCursor validate = new DOMWriteCursor().addUnder(XK, XK_PREFIX, "Validate");
        DOMWriteCursor query = validate.addUnder(XK, XK_PREFIX, "Query");
        DOMWriteCursor strings = validate.addUnder(XK, XK_PREFIX, "Respond");
        // One xk:string for each answer wanted; an empty array gives an empty Respond.
        for (int i = 0; i < respond.length; i++) {
            strings.addUnder(XK, XK_PREFIX, "string").setText(respond[i]);
        }
        // doc is set only here, so every constructor must call query before getXML is used.
        doc = validate.getDocument();
        return query;
    }

    /** Sends the request over the transport and returns the verified answer. */
    public XKMSValidateResponse sendRequest(XmlTransportSOAP transport)
        throws InsecureTransportException, IOException, XmlMessageException {
        // The cast holds when the transport builds the response through makeResponse.
        return (XKMSValidateResponse) transport.sendRequest(this);
    }

    public MessageProvider getProvider() {
        return PROVIDER;
    }

    public Document getXML() {
        return doc;
    }

    /**
     * The reply is wrapped without any check here.
     */
    public XmlResponse makeResponse(Document response) {
        return new XKMSValidateResponse(response);
    }
}
