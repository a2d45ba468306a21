/*
 * Stand-in for com.sun.net.ssl.HostnameVerifier of JSSE 1.0 (the HTTPS API
 * before JDK 1.4), which this JDK no longer ships. Compile-time only.
 */
package com.sun.net.ssl;

/**
 * Decides whether a URL host name that does not match the certificate's
 * host name is acceptable (JSSE 1.0).
 */
public interface HostnameVerifier {

    /** Returns true when the connection may go on. */
    boolean verify(String urlHostname, String certHostname);
}
