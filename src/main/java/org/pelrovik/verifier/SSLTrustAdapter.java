package org.pelrovik.verifier;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

/**
 * Builds the SSL context that verifies peers with a TrustVerifier, and tells
 * which HTTPS connection API the JDK has.
 */
public class SSLTrustAdapter {

    /**
     * Whether the JDK 1.4 HTTPS API (javax.net.ssl.HttpsURLConnection) is there.
     */
    public static final boolean isJDK14Available =
        isJDKClass("javax.net.ssl.HttpsURLConnection");

    /**
     * Whether the JSSE 1.0 HTTPS API (com.sun.net.ssl.HttpsURLConnection) is there.
     */
    public static final boolean isJSSEAvailable =
        isJDKClass("com.sun.net.ssl.HttpsURLConnection");

    private SSLContextAdapter adapter;

    /**
     * Sets up the context with a private key and certificate chain for
     * client authentication (both null for client mode).
     */
    public SSLTrustAdapter(TrustVerifier verifier, int verifierMode,
                           PrivateKey privateKey, X509Certificate[] certChain)
        throws GeneralSecurityException {
        // The JDK 1.4 adapter is used whatever isJDK14Available or isJSSEAvailable say.
        adapter = new SSLContextAdapterJDK14(verifier, verifierMode,
                                             privateKey, certChain);
    }

    /**
     * Sets up the context with the keys of the given key store.
     */
    public SSLTrustAdapter(TrustVerifier verifier, int verifierMode,
                           KeyStore keyStore, String password)
        throws GeneralSecurityException {
        adapter = new SSLContextAdapterJDK14(verifier, verifierMode,
                                             keyStore, password);
    }

    /**
     * Returns the socket factory of the context.
     */
    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        return adapter.getSocketFactory();
    }

    /**
     * Looks the class up among the JDK's own (boot) classes, so the
     * compile-time stand-ins in stubs/ do not count.
     */
    private static boolean isJDKClass(String name) {
        try {
            // A null loader searches only the bootstrap classes. false leaves the class
            // uninitialized, so the check runs none of its static code.
            Class.forName(name, false, null);
            return true;
        } catch (ClassNotFoundException ex) {
            // Both flags are computed once, when this class is initialized.
            return false;
        }
    }
}
