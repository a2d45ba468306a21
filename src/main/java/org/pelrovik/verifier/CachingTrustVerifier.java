package org.pelrovik.verifier;

import com.fentelor.datatypes.HashedByteArray;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A TrustVerifier which caches previous trust-verification calls.
 *
 * This is useful in situations where performance is paramount (ie: web-servers
 * which cannot afford to verify the credentials for a session each and every
 * time a request is made.
 *
 * Successful trust verifications are cached until the interval expires at
 * which point a new verification is used.
 *
 * By default, failures are not cached and each trust-verification call
 * passed to this verifier will be immediately passed through to the
 * underlying (delegate) verifier.
 */
public class CachingTrustVerifier implements TrustVerifier {

  private TrustVerifier verifier;
  private long interval;
  private boolean cacheFailures;

  /**
   * The no-argument call has no lookup key, so it has one shared entry.
   */
  private Entry noDataEntry;
  /**
   * Entries are never removed, so each distinct chain or key seen adds one for the life of this
   * object.
   */
  private Map certMap;
  /**
   * Keyed by the pair (name, encoded key), so the same key under different names is verified
   * separately.
   */
  private Map keyNameMap;
  private Map keyValueMap;

  /**
   * Constructs a CachingTrustVerifier.
   *
   * @param verifier a delegate TrustVerifier
   * @param interval the number of milliseconds to wait before verifying a particular trust
   */
  public CachingTrustVerifier(TrustVerifier verifier, long interval) {
    this.verifier = verifier;
    this.interval = interval;

    noDataEntry = new Entry();
    certMap = new HashMap();
    keyNameMap = new HashMap();
    keyValueMap = new HashMap();
  }

  /**
   * Verifies a default-case trust.
   *
   * @throws TrustVerificationException if the trust is not valid
   */
  public void verifyTrust() throws TrustVerificationException {
    Entry entry = noDataEntry;
    if (shouldVerifyNow(entry)) {
      try {
        verifier.verifyTrust();
        entry.exception = null;
      } catch (TrustVerificationException ex) {
        entry.exception = ex;
      }
    }
    if (entry.exception != null) {
      throw entry.exception;
    }
  }

  /**
   * Verifies that the given <code>PublicKey</code> is trusted.
   */
  public void verifyTrust(PublicKey key)
    throws TrustVerificationException {
    // Keyed by the key's encoding rather than by the PublicKey object.
    Entry entry = getEntry(keyValueMap, new HashedByteArray(key.getEncoded()));
    if (shouldVerifyNow(entry)) {
      try {
        verifier.verifyTrust(key);
        entry.exception = null;
      } catch (TrustVerificationException ex) {
        entry.exception = ex;
      }
   }
   if (entry.exception != null) {
      throw entry.exception;
    }
  }

  /**
   * Verifies that the given Key is trusted.
   */
  public void verifyTrust(PublicKey key, String keyName)
    throws TrustVerificationException {

    Entry entry;
    if (keyName != null) {
      entry = getEntry(keyNameMap, Arrays.asList(new Object[] {keyName, new HashedByteArray(key.getEncoded())}));
    } else {
      // Without a name, this shares keyValueMap entries with verifyTrust(PublicKey), so a result
      // from either call serves both.
      entry = getEntry(keyValueMap, new HashedByteArray(key.getEncoded()));
    }

    if (shouldVerifyNow(entry)) {
      try {
        verifier.verifyTrust(key, keyName);
        entry.exception = null;
      } catch (TrustVerificationException ex) {
        entry.exception = ex;
      }
    }
   if (entry.exception != null) {
      throw entry.exception;
    }
  }

  /**
   * Verifies that the given certificate chain is trusted.
   */
  public void verifyTrust(X509Certificate[] chain)
    throws TrustVerificationException {

    // verify the certificate chain; a copy of it is the key, as certificates
    // are equal when their encodings are
    Entry entry = getEntry(certMap, new ArrayList(Arrays.asList(chain)));
    if (shouldVerifyNow(entry)) {
      try {
        verifier.verifyTrust(chain);
        entry.exception = null;
      } catch (TrustVerificationException ex) {
        entry.exception = ex;
      }
    }
    if (entry.exception != null) {
      throw entry.exception;
    }
  }

  /**
   * Should we verify a particular entry.
   */
  private boolean shouldVerifyNow(Entry entry) {
    long newTime = System.currentTimeMillis();

    // Only a success is held for the interval; a failed entry is verified again on every call.
    // Example: with interval 60000 and a success at t=0, calls up to t=60000 reuse it, and the
    // first call after that verifies again.
    if ((entry.exception == null) || cacheFailures) {
      if ((newTime - entry.lastVerifyTime) > interval) {
        // The time is stamped before the delegate runs.
        entry.lastVerifyTime = newTime;
        return true;
      }
      return false;
    } else {
      entry.lastVerifyTime = newTime;
      return true;
    }
  }

  /**
   * Gets the cache entry for a particular map/key pair.
   */
  private Entry getEntry(Map map, Object key) {
    Entry entry;
    // Lookup and insert share the map's lock, so two threads asking for the same key get the same
    // Entry. The Entry's fields are later changed outside this lock.
    synchronized (map) {
      entry = (Entry) map.get(key);
      if (entry == null) {
        entry = new Entry();
        map.put(key, entry);
      }
    }
    return entry;
  }

  /**
   * Represents a trust verification entry/state.
   */
  private static class Entry {
    long lastVerifyTime;
    // a new entry is not trusted until its first verification succeeds
    TrustVerificationException exception = new TrustVerificationException("not verified yet");
  }
}
