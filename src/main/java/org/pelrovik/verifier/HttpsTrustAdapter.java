package org.pelrovik.verifier;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.CertificateException;

/**
 * Simple class for hooking up a TrustVerifier to an HTTPS URLConnection.
 * Use it like this:
 * <code><pre>
 *      TrustVerifier verifier = new MyVerifier();
 *      URL url = new URL(...);
 *      URLConnection conn = url.openConnection();
 *      HttpsTrustAdapter httpsAdapter = new HttpsTrustAdapter(
 *          verifier, HttpsTrustAdapter.VERIFIER_OR);
 *      httpsAdapter.bindToConnection(conn);
 * </pre></code>
 */
public class HttpsTrustAdapter {

  /**
   * Always call the verifier first, call the wraped manager if the verifier failed.
   */
  public static final int VERIFIER_OR  = 0;
  /**
   * Always call the verifier followed by the wraped manager, both must succeed.
   */
  public static final int VERIFIER_AND = 1;
  /**
   * Only call the verifier.
   */
  public static final int VERIFIER_ONLY = 2;

  private TrustVerifier verifier;
  private SSLTrustAdapter sslAdapter;

  /**
   * Sets up the HttpsTrustAdapter to verify trust based on the specified
   * TrustVerifier.  For connection made after construction, trust will be
   * verified by the specified verifier.
   * Client mode is used, i.e. client authentication can not be performed.
   * 
   * @param verifier the TrustVerifier to be used when the connection is established
   * @param verifierMode how to combine the verifier with the wraped trust manager
   */
  public HttpsTrustAdapter(TrustVerifier verifier, int verifierMode)
    throws GeneralSecurityException {
    // A null key and chain mean no client certificate is offered.
    this(verifier, verifierMode, (PrivateKey)null, null);
  }

  /**
   * Sets up the HttpsTrustAdapter to verify trust based on the specified
   * TrustVerifier.  For connection made after construction, trust will be
   * verified by the specified verifier.
   * 
   * @param verifier the TrustVerifier to be used when the connection is established
   * @param privateKey the private key for client authentication, or null for client mode
   * @param certChain the certficate chain for client authentication, or null for client mode
   */
  public HttpsTrustAdapter(TrustVerifier verifier, int verifierMode,
                           PrivateKey privateKey, X509Certificate[] certChain)
    throws GeneralSecurityException {
    this.verifier = verifier;
    sslAdapter = new SSLTrustAdapter(verifier, verifierMode,
                                     privateKey, certChain);
  }

  /**
   * Sets up the HttpsTrustAdapter with the keys of the given key store.
   */
  public HttpsTrustAdapter(TrustVerifier verifier, int verifierMode,
                     KeyStore keyStore, String password)
    throws GeneralSecurityException {
    this.verifier = verifier;
    sslAdapter = new SSLTrustAdapter(verifier, verifierMode,
                                     keyStore, password);
  }

  /**
   * Attaches a trust verifier to the caller specified ULR connection.
   *
   * If the connection is an instance of an SSL-capable HTTP connection,
   * then its SSLSocketFactory is set to the one attached to this
   * HttpsTrustAdapter.
   *
   * @param conn an arbitrary URLConnection. If it is an SSL-capable HTTP connection, then
   *        the appropriate verifier is pluged in such that verification is based
   *        on the TrustVerifier specified at construction. If it is not an SSL-capable connection,
   *        the verifyTrust() method of the stored TrustVerifier is called immediately.
   */
  public void bindToConnection(URLConnection conn)
    throws GeneralSecurityException, TrustVerificationException {

    // Any non-https URL only gets the argument-less verifyTrust(), and no socket factory is
    // installed.
    if (!"https".equals(conn.getURL().getProtocol())) {
      verifier.verifyTrust();
      return;
    }

    // The javax.net.ssl type is tried first. The older com.sun.net.ssl type is used only when the
    // first does not apply.
    if (SSLTrustAdapter.isJDK14Available && conn instanceof HttpsURLConnection) {

      HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
      // This must happen before the connection is opened, since only sockets created afterwards
      // use this factory and its trust managers.
      httpsConn.setSSLSocketFactory(sslAdapter.getSocketFactory());

    } else if (SSLTrustAdapter.isJSSEAvailable && conn instanceof com.sun.net.ssl.HttpsURLConnection) {

      com.sun.net.ssl.HttpsURLConnection httpsConn = (com.sun.net.ssl.HttpsURLConnection)conn;
      httpsConn.setSSLSocketFactory(sslAdapter.getSocketFactory());

    } else {
      // Reached for an https URL whose connection matches neither available type.
      throw new RuntimeException("Neither JSSE nor JDK1.4 are present" +
                                 " so SSL is not available");
    }
  }
      
  /**
   * Pulls the SSL stuff out if you want to do something fancy.
   */
  public SSLTrustAdapter getSSLTrustAdapter() {
    return sslAdapter;
  }

  /**
   * Verifies that the URL connection represents a trusted peer.
   * If the connection is not an HTTPS connection, the verifier is simply called.
   *
   * @param urlConn a URLConnection
   * @param verifier a TrustVerifier to use to verify trust
   * @exception TrustVerificationException If the connection is not trusted
   */
  public static void verifyConnection(URLConnection urlConn,
                                      TrustVerifier verifier)
      throws TrustVerificationException, SSLPeerUnverifiedException {

        // Same rule as bindToConnection: a non-https URL gets only the argument-less check.
        if (!"https".equals(urlConn.getURL().getProtocol())) {
            verifier.verifyTrust();
            return;
        }

        X509Certificate[] serverCerts;
        try {
            // Any failure while collecting the chain is reported as a trust failure. This includes
            // a connection that is not yet connected, or a certificate that is not X.509.
            serverCerts = getServerCertificates(urlConn);
        } catch (Exception ex) {
            throw new TrustVerificationException(ex);
        }

        // A null result means neither connection type produced a chain, which is treated as an
        // unverified peer.
        if (null != serverCerts) {
            verifier.verifyTrust(serverCerts);
        } else {
            throw new SSLPeerUnverifiedException("No server certs available");
        }
  }

  /**
   * Utility to collect server certs for truth verification.
   *
   * @param urlConn a presumably SSL-capable <code>URLConnection</code>
   * @return the server certificate chain as an array of <code>
   *         java.security.cert.X509Certificate</code>s.
   */
  public static X509Certificate[] getServerCertificates(URLConnection urlConn)
    throws GeneralSecurityException, SSLPeerUnverifiedException,
           CertificateException {

    if (SSLTrustAdapter.isJDK14Available &&
        (urlConn instanceof HttpsURLConnection)) {

      HttpsURLConnection httpsConn = (HttpsURLConnection) urlConn;
      Certificate[] certs
        = httpsConn.getServerCertificates();
      if (certs != null) {
        int numCerts = certs.length;
        X509Certificate[] x509Certs = new X509Certificate[numCerts];
        for (int i = 0; i < numCerts; i++) {
          // This cast fails if the peer sent a certificate type other than X.509.
          x509Certs[i] = (X509Certificate)certs[i];
        }
        return x509Certs;
      }
    }

    // Also reached when the javax.net.ssl path found no chain.
    if (SSLTrustAdapter.isJSSEAvailable &&
        (urlConn instanceof com.sun.net.ssl.HttpsURLConnection)) {

      com.sun.net.ssl.HttpsURLConnection httpsConn =
        (com.sun.net.ssl.HttpsURLConnection) urlConn;
      javax.security.cert.X509Certificate[] jsseCerts
        = httpsConn.getServerCertificateChain();
      if (jsseCerts != null) {
        return SSLContextAdapterJSSE.convertCertificates(jsseCerts);
      }
    }

    // Returns null when no path applied or no chain was available.
    return null;
  }

  /**
   * Turns off host-name verification.
   *
   * @param urlConn a presumably SSL-capable <code>URLConnection</code>
   */
  public static void disableHostnameVerification(URLConnection urlConn) {

    if (SSLTrustAdapter.isJDK14Available &&
        (urlConn instanceof HttpsURLConnection)) {

      HttpsURLConnection httpsConn = (HttpsURLConnection) urlConn;
      SSLContextAdapterJDK14.disableHostnameVerification(httpsConn);

    } else if (SSLTrustAdapter.isJSSEAvailable &&
               (urlConn instanceof com.sun.net.ssl.HttpsURLConnection)) {

      com.sun.net.ssl.HttpsURLConnection httpsConn =
        (com.sun.net.ssl.HttpsURLConnection) urlConn;
      SSLContextAdapterJSSE.disableHostnameVerification(httpsConn);
    }
  }
}
