/*
 * Stand-in for com.sun.net.ssl.HttpsURLConnection of JSSE 1.0 (the HTTPS API
 * before JDK 1.4), which this JDK no longer ships. Only the members that
 * org.pelrovik.verifier calls; compile-time only, never instantiated here.
 */
package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP connection over SSL (JSSE 1.0).
 */
public abstract class HttpsURLConnection extends HttpURLConnection {

    /** Creates the connection to the given URL. */
    protected HttpsURLConnection(URL url) {
        super(url);
    }

    /** Returns the server's certificate chain, end entity first. */
    public abstract javax.security.cert.X509Certificate[] getServerCertificateChain()
        throws javax.net.ssl.SSLPeerUnverifiedException;

    /** Sets the socket factory used for this connection. */
    public abstract void setSSLSocketFactory(SSLSocketFactory factory);

    /** Sets the verifier of the URL host name against the certificate's. */
    public abstract void setHostnameVerifier(HostnameVerifier verifier);
}
