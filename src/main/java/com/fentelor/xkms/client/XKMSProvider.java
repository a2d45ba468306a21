package com.fentelor.xkms.client;

import com.fentelor.crl.CRLTrustVerifier;
import com.fentelor.messaging.MessageProvider;
import com.fentelor.messaging.XmlMessageException;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlTransportSecurity;
import com.fentelor.util.CertInfo;
import com.fentelor.xpath.XPath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.pelrovik.verifier.TrustVerificationException;
import org.pelrovik.verifier.TrustVerifier;
import org.pelrovik.verifier.X509TrustVerifier;

/**
 * The MessageProvider of XKMS requests: requests go unsigned over any
 * transport, and the service's signature on each ValidateResult is verified.
 */
public class XKMSProvider implements MessageProvider {

    /**
     * Returns an X509TrustVerifier over the JVM's trusted CA certificates,
     * with the trial issuer certificate ({@link CertInfo#SSL_TRIAL_ISSUER})
     * added unless productionOnly.
     *
     * @throws XKMSException if the trusted CA certificates cannot be had.
     */
    public static TrustVerifier createTrustVerifier(boolean productionOnly) throws XKMSException {
        try {
            // A new list, so adding the trial issuer leaves the list returned by trustedCAs
            // unchanged.
            List cas = new ArrayList(CRLTrustVerifier.trustedCAs());
            // Only a verifier that is not production-only also trusts the trial issuer.
            if (!productionOnly) cas.add(CertInfo.SSL_TRIAL_ISSUER);
            return new X509TrustVerifier(cas);
        } catch (TrustVerificationException e) {
            throw new XKMSException("cannot get the trusted CA certificates", e);
        }
    }

    /** Returns the production-only verifier of {@link #createTrustVerifier}. */
    public TrustVerifier getDefaultTrustVerifier() throws XmlMessageException {
        try {
            // The default never trusts the trial issuer; callers who need it use
            // createTrustVerifier(false).
            return createTrustVerifier(true);
        } catch (XKMSException e) {
            // Rewrapped as the exception type this method declares, keeping the message and cause.
            throw new XmlMessageException(e.getMessage(), e);
        }
    }

    /** Accepts any transport: the answers are signed. */
    public void checkTransport(XmlTransportSecurity transport, XmlRequest request) {
    }

    /** Returns null: requests are not signed. */
    public XPath getRequestSignatureLocation(Document request) {
        return null;
    }

    /**
     * With no request signature, since the location is null, there is nothing to insert before.
     */
    public boolean getRequestSignatureInsertBefore(Document request) {
        return false;
    }

    /** Returns null: no schema validation. */
    public Document[] getSchemaDocuments() {
        // null rather than an empty array.
        return null;
    }

    /** Returns the ds:Signature of the ValidateResult. */
    public XPath getResponseSignatureLocation(Document response) {
        // Only a Signature that is a direct child of the ValidateResult root element is located.
        return new XPath("/xk:ValidateResult/ds:Signature");
    }
}
