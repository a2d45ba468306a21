package org.pelrovik.verifier;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL context set up with a TrustVerifier and optional client keys.
 */
interface SSLContextAdapter {

    /**
     * The aliases the key manager answers to: the one key it holds.
     */
    String[] ALIASES = { "OneAndOnly" };

    /**
     * Returns the socket factory of the context.
     */
    SSLSocketFactory getSocketFactory() throws GeneralSecurityException;

    /**
     * Returns the server socket factory of the context.
     */
    SSLServerSocketFactory getServerSocketFactory()
        throws GeneralSecurityException;
}
