/*
 * Bridges the JSSE 1.0 HTTPS API to java.security.cert: convertCertificates re-parses each
 * javax.security.cert certificate from its encoded form with an X.509 CertificateFactory, keeping
 * array order, and disableHostnameVerification sets on a connection a HostnameVerifier whose
 * verify answers true for every pair of names.
 */
package org.pelrovik.verifier;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;

/**
 * Helpers for the JSSE 1.0 HTTPS API (com.sun.net.ssl).
 */
class SSLContextAdapterJSSE {

    /**
     * Converts JSSE certificates to java.security.cert ones through their
     * encoded form.
     */
    static X509Certificate[] convertCertificates(
        javax.security.cert.X509Certificate[] certs)
        throws GeneralSecurityException, javax.security.cert.CertificateException {

        // One factory serves every certificate; an empty input array gives an empty result.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] x509Certs = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            // The cast holds because an X.509 factory yields X509Certificate objects; an encoding
            // it cannot parse throws a CertificateException.
            x509Certs[i] = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(certs[i].getEncoded()));
        }
        return x509Certs;
    }

    private static class NullHostnameVerifier implements HostnameVerifier {
        public boolean verify(String urlHostname, String certHostname) {
            return true;
        }
    }

    static void disableHostnameVerification(HttpsURLConnection conn) {
        conn.setHostnameVerifier(new NullHostnameVerifier());
    }
}
