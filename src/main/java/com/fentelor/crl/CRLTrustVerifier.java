package com.fentelor.crl;

import com.fentelor.util.CertInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.pelrovik.verifier.TrustVerificationException;
import org.pelrovik.verifier.X509TrustVerifier;

/**
 * A TrustVerifier that trusts a certificate chain when it chains to one of the
 * JVM's trusted CA certificates (those of the default X509TrustManager) and no
 * certificate in it is revoked by the CRL at its http CRL distribution point.
 * CRLs are kept until their nextUpdate. Bare keys, named or not, are not trusted.
 */
public class CRLTrustVerifier extends X509TrustVerifier {

    private List cas;
    /**
     * Kept CRLs are keyed by distribution-point URL. A Hashtable synchronizes each get and put.
     */
    private Map crls = new Hashtable();

    /**
     * Constructs a CRLTrustVerifier over the JVM's trusted CA certificates.
     *
     * @throws TrustVerificationException if they cannot be had
     */
    public CRLTrustVerifier() throws TrustVerificationException {
        this(trustedCAs());
    }

    private CRLTrustVerifier(List cas) {
        // The PKIX check and the issuer lookup for the last certificate use the same CA list.
        super(cas);
        this.cas = cas;
    }

    /**
     * Returns the JVM's trusted CA certificates: the accepted issuers of the
     * default X509TrustManager (javax.net.ssl.trustStore when set).
     *
     * @throws TrustVerificationException if they cannot be had
     */
    public static List trustedCAs() throws TrustVerificationException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the default trust store.
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509TrustManager) {
                    // Only the first X509TrustManager found is used.
                    return Arrays.asList(((X509TrustManager) managers[i]).getAcceptedIssuers());
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new TrustVerificationException("cannot get the trusted CA certificates", ex);
        }
        throw new TrustVerificationException("no X509TrustManager");
    }

    /**
     * Always fails: a bare key cannot be checked against a CRL.
     */
    public void verifyTrust(PublicKey key) throws TrustVerificationException {
        throw new TrustVerificationException("a bare key cannot be checked against a CRL");
    }

    /**
     * Verifies that the chain validates to a trusted CA (PKIX) and that no
     * certificate in it is revoked by the CRL at its http CRL distribution point.
     */
    public void verifyTrust(X509Certificate[] chain)
        throws TrustVerificationException {
        // The chain must validate before any CRL is fetched, so revocation is checked only on a
        // chain that validates.
        super.verifyTrust(chain);
        for (int i = 0; i < chain.length; i++) {
            CertInfo info = new CertInfo(chain[i]);
            // A certificate with no http distribution point gets no revocation check and passes.
            if (!info.isHttpCDP()) {
                continue;
            }
            // The issuer's key verifies the CRL's signature.
            PublicKey issuerKey = issuer(chain, i);
            boolean revoked;
            try {
                revoked = crl(info.getFullNameCDP(), issuerKey).isRevoked(chain[i]);
            } catch (GeneralSecurityException | IOException ex) {
                throw new TrustVerificationException(
                    "cannot check the CRL at " + info.getFullNameCDP(), ex);
            }
            if (revoked) {
                throw new TrustVerificationException(
                    "certificate is revoked: " + chain[i].getSubjectX500Principal());
            }
        }
    }

    /** The issuer of chain[i]: the next certificate, or the trusted CA that issued it. */
    private PublicKey issuer(X509Certificate[] chain, int i)
        throws TrustVerificationException {
        // The last certificate of the chain has no successor. Its issuer is the first trusted CA
        // whose subject name equals its issuer name.
        if (i + 1 < chain.length) {
            return chain[i + 1].getPublicKey();
        }
        for (int j = 0; j < cas.size(); j++) {
            X509Certificate ca = (X509Certificate) cas.get(j);
            if (ca.getSubjectX500Principal().equals(chain[i].getIssuerX500Principal())) {
                return ca.getPublicKey();
            }
        }
        throw new TrustVerificationException(
            "no trusted issuer of " + chain[i].getSubjectX500Principal());
    }

    /**
     * The CRL at the URL, fetched unless it is kept and not past its
     * nextUpdate, and verified with the issuer's key.
     */
    private X509CRL crl(String url, PublicKey issuerKey)
        throws GeneralSecurityException, IOException {
        X509CRL crl = (X509CRL) crls.get(url);
        // A kept CRL is refetched once its nextUpdate has passed. One with no nextUpdate is
        // refetched on every call.
        if (crl == null || crl.getNextUpdate() == null || crl.getNextUpdate().before(new Date())) {
            try (InputStream in = new URL(url).openStream()) {
                crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
            }
        }
        // The signature is checked on every call, including for a kept CRL, because a chain with a
        // different issuer may share the same URL. A failure throws before the CRL is stored.
        crl.verify(issuerKey);
        crls.put(url, crl);
        return crl;
    }
}
