/*
 * Resolves the key for an encrypted-data KeyInfo from certificates and private keys loaded
 * beforehand. Each stored certificate is indexed twice: by its subject key identifier extension
 * bytes when present, and by its full encoding. resolve tries the key identifier first and the
 * certificate encoding second, and hands the stored chain to the KeyInfo when it has none. An
 * entry holding a key is never replaced by a certificate-only entry, so loading certificates after
 * keys keeps the keys.
 */
package com.fentelor.xmlenc;

import com.fentelor.datatypes.HashedByteArray;
import com.fentelor.xmlsig.KeyInfo;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class X509KeyResolver implements KeyResolver {

  /**
   * One put stores the same Info object under both indexes.
   */
  private Map bySki;  // HashedByteArray -> Info
  private Map byCert; // HashedByteArray -> Info


  private static class Info {
    private Key key;
    private X509Certificate chain[];

    Info(Key key, X509Certificate chain[]) {
      this.key = key;
      this.chain = chain;
    }

    final X509Certificate[] getChain() { return this.chain; }
    final Key getKey() { return this.key; }
  }


  /**
   * Each map is wrapped on its own, so the two updates made by one put are not locked together.
   */
  public X509KeyResolver(boolean synchronize) {
    this.bySki = new HashMap();
    this.byCert = new HashMap();

    if (synchronize) {
      this.bySki = Collections.synchronizedMap(this.bySki);
      this.byCert = Collections.synchronizedMap(this.byCert);
    }
  }

  public void putCertificate(X509Certificate cert) throws GeneralSecurityException {
    put(cert, new Info(null, new X509Certificate[] {cert}));
  }

  /**
   * chain[0] is the certificate that gets indexed; an empty array throws
   * ArrayIndexOutOfBoundsException.
   */
  public void putKey(Key privateKey, X509Certificate chain[]) throws GeneralSecurityException {
    put(chain[0], new Info(privateKey, chain));
  }

  private void put(X509Certificate cert, Info info) throws GeneralSecurityException {
    byte bytes[] = KeyInfo.getSKIExtension(cert);

    if (bytes != null) {
      HashedByteArray hba = new HashedByteArray(bytes);
      // Certificate-only over certificate-only replaces, key over anything replaces, and
      // certificate-only over a key entry is skipped.
      if (this.bySki.containsKey(hba)) {
        Info existing = (Info) this.bySki.get(hba);

        // Put if adding key, or if existing info has no key
        if ((existing.key == null) || (info.key != null)) {
          this.bySki.put(hba, info);
        }

      } else {
        this.bySki.put(hba, info);
      }
    }

    bytes = cert.getEncoded();
    HashedByteArray hba = new HashedByteArray(bytes);
    // A null from get means no entry yet, so the same replacement rule as the key identifier index
    // applies.
    Info existing = (Info) this.byCert.get(hba);
    // Put if adding key, or if existing info has no key
    if ((existing == null) || (existing.key == null) || (info.key != null)) {
      this.byCert.put(hba, info);
    }
  }

  public boolean putKey(KeyStore keyStore, String alias, char[] password) throws GeneralSecurityException {
    Key key = keyStore.getKey(alias, password);
    X509Certificate[] chain = null;

    if (key != null) {
      // A key with no chain, or an empty one, returns false and stores nothing; the array copy
      // throws ArrayStoreException if a chain entry is not X.509.
      Certificate certs[] = keyStore.getCertificateChain(alias);
      if (certs != null && certs.length > 0) {
        chain = new X509Certificate[certs.length];
        System.arraycopy(certs, 0, chain, 0, certs.length);
        putKey(key, chain);
        return true;
      }
    }

    return false;
  }

  public void putAllKeys(KeyStore keyStore, char[] password) throws GeneralSecurityException {
    String alias;
    Enumeration e = keyStore.aliases();

    while (e.hasMoreElements()) {
      alias = (String) e.nextElement();
      // Only key entries are read here, all with the one password; trusted certificate entries are
      // left to putAllCertificates.
      if (keyStore.isKeyEntry(alias)) {
        putKey(keyStore, alias, password);
      }
    }
  }


  public boolean putCertificate(KeyStore keyStore, String alias) throws GeneralSecurityException {
    // A certificate that is not X.509 throws ClassCastException.
    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

    if (cert != null) {
      putCertificate(cert);
      return true;
    }

    return false;
  }

  public void putAllCertificates(KeyStore keyStore) throws GeneralSecurityException {
    String alias;
    Enumeration e = keyStore.aliases();

    while (e.hasMoreElements()) {
      alias = (String) e.nextElement();
      if (keyStore.isCertificateEntry(alias)) {
        putCertificate(keyStore, alias);
      }
    }
  }


  public Key resolve(KeyInfo keyInfo) {
    Info info = null;
    byte bytes[] = keyInfo.getKeyIdentifier();
    X509Certificate cert;

    if (bytes != null) {
      info = (Info) this.bySki.get(new HashedByteArray(bytes));
    }

    if (info == null) {
      cert = keyInfo.getCertificate();

      if (cert != null) {
        try {
          bytes = cert.getEncoded();
          // Encoding failures are swallowed, so resolution falls through to returning null.
          info = (Info) this.byCert.get(new HashedByteArray(bytes));
        } catch (Exception ignore) {}
      }
    }

    if (info != null) {

      // A chain already present on the KeyInfo is left in place.
      if (keyInfo.getCertificateChain() == null) {
        keyInfo.setCertificateChain(info.getChain());
      }

      // For a certificate-only entry this is null even though the chain was set.
      return info.getKey();
    }

    return null;
  }

}
