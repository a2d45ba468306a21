package org.pelrovik.verifier;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A TrustVerifier that trusts what chains to one of a list of trust points
 * (X509Certificates). Revocation is not checked.
 */
public class X509TrustVerifier implements TrustVerifier {

    private List trustPoints;
    private Set anchors;

    /**
     * Constructs an X509TrustVerifier.
     *
     * @param trustPoints the trusted X509Certificates
     */
    public X509TrustVerifier(List trustPoints) {
        // The list is kept as given, not copied, and every element must be an X509Certificate or a
        // ClassCastException is thrown.
        this.trustPoints = trustPoints;
        anchors = new HashSet();
        for (int i = 0; i < trustPoints.size(); i++) {
            // A null second argument means no name constraints on the anchor.
            anchors.add(new TrustAnchor((X509Certificate) trustPoints.get(i), null));
        }
    }

    /**
     * Always fails: nothing was presented.
     */
    public void verifyTrust() throws TrustVerificationException {
        throw new TrustVerificationException("no credentials presented");
    }

    /**
     * Verifies that the key is the public key of one of the trust points.
     */
    public void verifyTrust(PublicKey key) throws TrustVerificationException {
        for (int i = 0; i < trustPoints.size(); i++) {
            PublicKey trusted = ((X509Certificate) trustPoints.get(i)).getPublicKey();
            // Encoded forms are compared, so the same key from different provider classes still
            // matches.
            if (Arrays.equals(trusted.getEncoded(), key.getEncoded())) {
                return;
            }
        }
        throw new TrustVerificationException("public key is not a trust point");
    }

    /**
     * Verifies that the key is the public key of one of the trust points;
     * the name is not used.
     */
    public void verifyTrust(PublicKey key, String keyName)
        throws TrustVerificationException {
        verifyTrust(key);
    }

    /**
     * Verifies that the chain validates to one of the trust points (PKIX).
     * The chain is cut at its first certificate that is itself a trust point.
     */
    public void verifyTrust(X509Certificate[] chain)
        throws TrustVerificationException {
        if (chain == null || chain.length == 0) {
            throw new TrustVerificationException("no certificate chain");
        }
        int length = 0;
        // Stops at the first certificate equal to a trust point. For a chain [leaf, intermediate,
        // root] where intermediate is a trust point, length is 1 and only the leaf is validated.
        while (length < chain.length && !trustPoints.contains(chain[length])) {
            length++;
        }
        // The end-entity certificate is itself a trust point, so it is accepted without path
        // validation.
        if (length == 0) {
            return;
        }
        try {
            // An empty trust point list makes PKIXParameters throw, which ends as "not trusted"
            // below.
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            // The trust point is cut from the path because PKIX takes anchors separately. The path
            // stays ordered with the end entity first.
            CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(
                    Arrays.asList(chain).subList(0, length)), params);
        } catch (GeneralSecurityException ex) {
            // Every failure, including a missing PKIX or X.509 implementation, is reported as an
            // untrusted chain, with the cause kept.
            throw new TrustVerificationException(
                "certificate chain is not trusted", ex);
        }
    }
}
