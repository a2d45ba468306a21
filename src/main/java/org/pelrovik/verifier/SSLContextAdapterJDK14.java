/*
 * Builds one TLS SSLContext for client or server sockets. Its key material comes from either a
 * single private key with its chain or a key store. Its trust checks run through a TrustVerifier
 * combined with the default X509 trust manager, which is loaded from the JRE cacerts file. Each
 * constructor first stores its inputs and then initializes the context, because getKeyManagers and
 * getTrustManagers read those fields. A static helper can also replace a connection's hostname
 * verifier with one that accepts every host.
 */
package org.pelrovik.verifier;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class SSLContextAdapterJDK14 implements SSLContextAdapter {

    /**
     * Created once in each constructor; both socket factories are taken from it.
     */
    private SSLContext context;
    private TrustVerifier verifier;
    private int verifierMode;
    /**
     * Each constructor sets only one of privateKey and keyStore; the other stays null. Which one
     * is set decides where the key managers come from.
     */
    private PrivateKey privateKey;
    private X509Certificate[] certChain;
    private KeyStore keyStore;
    private String keyStorePassword;

    SSLContextAdapterJDK14(TrustVerifier verifier, int verifierMode,
                           PrivateKey privateKey, X509Certificate[] certChain)
        throws GeneralSecurityException {

        this.verifier = verifier;
        this.verifierMode = verifierMode;
        this.privateKey = privateKey;
        this.certChain = certChain;

        // The fields must be set before this, because init calls the methods that read them. The
        // null third argument lets SSLContext choose its default random source.
        context = SSLContext.getInstance("TLS");
        context.init(getKeyManagers(), getTrustManagers(), null);

    }
    
    SSLContextAdapterJDK14(TrustVerifier verifier, int verifierMode,
                     KeyStore keyStore, String password)
        throws GeneralSecurityException {
        this.verifier = verifier;
        this.verifierMode = verifierMode;
        this.keyStore = keyStore;
        this.keyStorePassword = password;
        
        context = SSLContext.getInstance("TLS");
        context.init(getKeyManagers(), getTrustManagers(), null);

    }    

    public SSLSocketFactory getSocketFactory()
        throws GeneralSecurityException {

        return context.getSocketFactory();
    }
    
    public SSLServerSocketFactory getServerSocketFactory()
    throws GeneralSecurityException {
        return context.getServerSocketFactory();
    }
    /**
     * privateKey takes priority over keyStore. When both are null, the null result makes
     * SSLContext.init fall back to the provider's default key managers.
     */
    private KeyManager[] getKeyManagers()
        throws GeneralSecurityException {

        if (privateKey != null) {
            return new KeyManager[] { new MyKeyManager() };

        } else if (keyStore != null) {

            KeyManagerFactory factory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks the store and its keys in the factory.
            factory.init(keyStore, keyStorePassword.toCharArray());
            return factory.getKeyManagers();

        } else {
            return null;
        }
    }

    private TrustManager[] getTrustManagers()
        throws GeneralSecurityException {

        // The default trust manager is built from cacerts rather than from any store given to the
        // constructor.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        factory.init(loadCaCerts());

        TrustManager[] managers = factory.getTrustManagers();
        boolean foundX509 = false;
        // Only the first X509TrustManager is wrapped, in place, and any other managers in the
        // array are left as they are. If none is found, this throws instead of building a context
        // without the verifier.
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof X509TrustManager) {
                managers[i] = new MyTrustManager((X509TrustManager)managers[i]);
                foundX509 = true;
                break;
            }
        }
        if (!foundX509) {
            throw new RuntimeException(
                "No default X509TrustManager available");
        }

        return managers;
    }

    /**
     * Loads the JKS store from java.home/lib/security/cacerts with the SUN provider. The null
     * password loads the entries without checking the store's integrity. An IOException is
     * rethrown as a GeneralSecurityException, so callers deal with one exception type.
     */
    static KeyStore loadCaCerts()
        throws GeneralSecurityException {

        try {
            KeyStore ks = KeyStore.getInstance("JKS", "SUN");
            String fname = System.getProperty("java.home") +
                "/lib/security/cacerts";
            FileInputStream fis = new FileInputStream(fname);
            ks.load(new BufferedInputStream(fis), null /* no password */);
            fis.close();
            return ks;
        } catch (IOException ex) {
            throw new GeneralSecurityException(ex.toString());
        }
    }
    
    /**
     * Presents the constructor's key and chain under the single alias "OneAndOnly". Both choose
     * methods return it whatever key type or issuers are asked for, and lookups of any other alias
     * return null.
     */
    private class MyKeyManager implements X509KeyManager {


      public String chooseClientAlias(String[] keyType,
                        Principal[] principal, Socket socket) {
        return "OneAndOnly";
      }


      public String chooseServerAlias(String keyType,
                        Principal[] principal, Socket socket) {
        return "OneAndOnly";
      }

      public String[] getClientAliases(String keyType, Principal[] principal) {
        return ALIASES;
      }
      
      public String[] getServerAliases(String keyType, Principal[] principal) {
        return ALIASES;
      }

      public X509Certificate[] getCertificateChain(String alias) {
        if ("OneAndOnly".equals(alias)) {
              return certChain;
          } else {
              return null;
          }
      }

      public PrivateKey getPrivateKey(String alias) {
        if ("OneAndOnly".equals(alias)) {
             return privateKey;
          } else {
              return null;
          }
      }

    }    
    private class MyTrustManager implements X509TrustManager {

        private X509TrustManager baseManager;

        private MyTrustManager(X509TrustManager baseManager) {
            this.baseManager = baseManager;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return baseManager.getAcceptedIssuers();
        }

        /**
         * With a verifier, the mode decides the check. VERIFIER_OR asks the verifier first and
         * turns to the base manager only on rejection, so a base rejection is what propagates.
         * VERIFIER_AND requires both, verifier first. VERIFIER_ONLY skips the base manager.
         * Without a verifier, only the base manager decides.
         */
        public void checkClientTrusted(X509Certificate[] chain,
                                          String authType)
            throws CertificateException {
        	 
            if (verifier != null) {

                switch (verifierMode) {

                case HttpsTrustAdapter.VERIFIER_OR:
                    try {
                        checkVerified(chain);
                    } catch (CertificateException ce) {
                        baseManager.checkClientTrusted(chain, authType);
                    }
                    break;

                case HttpsTrustAdapter.VERIFIER_AND:
                    checkVerified(chain);
                    baseManager.checkClientTrusted(chain, authType);
                    break;
                    	
                case HttpsTrustAdapter.VERIFIER_ONLY:
                    checkVerified(chain);
                    break;

                default:
                    // Any other mode value fails during the handshake, not at construction.
                    throw new IllegalArgumentException(
                        "Unknown verifierMode: " + verifierMode);
                }
            } else {

                baseManager.checkClientTrusted(chain, authType);
            }
        }

        /**
         * Checks server chains with the same mode rules as client chains.
         */
        public void checkServerTrusted(X509Certificate[] chain,
                                          String authType)
            throws CertificateException {

            if (verifier != null) {

                switch (verifierMode) {

                case HttpsTrustAdapter.VERIFIER_OR:
                    try {
                        checkVerified(chain);
                    } catch (CertificateException ce) {
                        baseManager.checkServerTrusted(chain, authType);
                    }
                    break;

                case HttpsTrustAdapter.VERIFIER_AND:
                    checkVerified(chain);
                    baseManager.checkServerTrusted(chain, authType);
                    break;
                    	
                case HttpsTrustAdapter.VERIFIER_ONLY:
                    checkVerified(chain);
                    break;

                default:
                    throw new IllegalArgumentException(
                        "Unknown verifierMode: " + verifierMode);
                }
            } else {

                baseManager.checkServerTrusted(chain, authType);
            }
        }

        /**
         * Rethrows a rejection as the CertificateException that X509TrustManager callers expect,
         * keeping only the exception's toString text.
         */
        private void checkVerified(X509Certificate[] chain)
            throws CertificateException {
            try {
                verifier.verifyTrust(chain);
            } catch (TrustVerificationException ex) {
                throw new CertificateException(ex.toString());
            }
        }
    }

    /**
     * Accepts every host name for every session.
     */
    private static class NullHostnameVerifier implements HostnameVerifier {
        public boolean verify(String host, SSLSession s) {
            return true;
        }
    }

    /**
     * Affects only the given connection and leaves the default hostname verifier of other
     * connections unchanged.
     */
    static void disableHostnameVerification(HttpsURLConnection conn) {
        conn.setHostnameVerifier(new NullHostnameVerifier());
    }
}
