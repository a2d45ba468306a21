package com.fentelor.xkms.client;

import com.fentelor.crl.CRLTrustVerifier;
import com.fentelor.messaging.XmlTransportSOAP;
import com.fentelor.util.CertInfo;

import java.io.PrintStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.pelrovik.verifier.TrustVerificationException;
import org.pelrovik.verifier.TrustVerifier;

public class XKMSTrustVerifier implements TrustVerifier {
  public static final URL XKMS_PRODUCTION_URL = CertInfo.XKMS_PRODUCTION_URL;
  public static final URL XKMS_PILOT_URL = CertInfo.XKMS_PILOT_URL;

  private static String[] RESPONSES = new String[] {"KeyName", "KeyValue", "Status"};

  private URL pilotUrl;
  private URL productionUrl;
  private TrustVerifier serviceVerifier;
  private TrustVerifier defaultTrustVerifier;
  private PrintStream logOutput;
  private boolean useDefaultVerifierWhenXKMSFails;

  /**
   * When productionOnly is true, pilotUrl stays null, so validate() uses only production and
   * pilot-issued certificates are refused.
   */
  public XKMSTrustVerifier(boolean productionOnly) throws XKMSException {
    this.productionUrl = XKMS_PRODUCTION_URL;
    if (!productionOnly) this.pilotUrl = XKMS_PILOT_URL;
    // The service verifier checks the SOAP endpoint itself, not the key being validated. Its flag
    // matches whether pilot is disabled.
    this.serviceVerifier = XKMSProvider.createTrustVerifier(productionOnly);
    try {
      this.defaultTrustVerifier = new CRLTrustVerifier();
    } catch (TrustVerificationException tve) {
      throw new XKMSException("Couldn't create CRLTrustVerifier()", tve);
    }

  }

  /**
   * A null URL disables that service. If both are null, every XKMS lookup fails with
   * IllegalStateException.
   */
  public XKMSTrustVerifier(URL pilotUrl, URL productionUrl)
	  throws XKMSException
  {
    this.pilotUrl = pilotUrl;
    this.productionUrl = productionUrl;
    // A null pilotUrl selects the production-only service verifier, the same rule as the boolean
    // constructor.
    this.serviceVerifier = XKMSProvider.createTrustVerifier(pilotUrl == null);

    try {
      this.defaultTrustVerifier = new CRLTrustVerifier();
    } catch (TrustVerificationException tve) {
      throw new XKMSException("Couldn't create CRLTrustVerifier()", tve);
    }

  }

  public void setLogOutput(PrintStream logOutput) {
    this.logOutput = logOutput;
  }

  public void setDefaultTrustVerifier(TrustVerifier defaultVerifier) {
    this.defaultTrustVerifier = defaultVerifier;
  }

  public TrustVerifier getDefaultTrustVerifier() {
    return this.defaultTrustVerifier;
  }

  /**
   * Always throws, because there is nothing to verify without a key or a certificate.
   */
  public void verifyTrust() throws TrustVerificationException {
    throw new TrustVerificationException();
  }

  public void verifyTrust(PublicKey key)
	  throws TrustVerificationException
  {
    String identifier = "Public Key";
    XKMSValidate request = null;

    // A request that cannot be built is treated as bad input, not as a trust failure, and never
    // reaches the fallback.
    try {
      request = new XKMSValidate(key, RESPONSES);
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }

    // A TrustVerificationException, including any status other than "Valid", is rethrown at once.
    // Only other failures, such as transport errors, may fall back to the default verifier.
    try {
      validate(request, identifier); // Throws exception on validation failure
    } catch (TrustVerificationException e) {
      throw e;
    } catch (Exception e) {

      /*
        We want to fail on an exception here if there's no backup verifier
        OR we're not configured to use it.
      */
      if (!this.useDefaultVerifierWhenXKMSFails ||
	  (this.defaultTrustVerifier == null)) {
	throw newXKMSErrorException(e, identifier);
      }


      /*
	Use the default trust verifier as a backup. Note that if the
	default trust verifier fails, it will throw the appropriate
	error if no backup is available. We want to throw an exception
	with information about both errors here.
      */
      try {
	// On success the key is accepted even though XKMS could not be reached.
	this.defaultTrustVerifier.verifyTrust(key);
      } catch (Exception e2) {
	throw newSecondaryVerificationException(e, e2, identifier);
      }

    }

  }

  public void verifyTrust(PublicKey key, String keyName)
          throws TrustVerificationException
  {
    XKMSValidate request = null;

    try {
      request = new XKMSValidate(keyName, RESPONSES);
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }

    // The name is validated by XKMS, and the returned key must then match the given key byte for
    // byte in encoded form.
    try {
      XKMSValidateResponse response = validate(request, keyName);
      if (!Arrays.equals(key.getEncoded(), response.getPublicKey().getEncoded())) {
	// A mismatch is a trust failure, so it skips the fallback branch below.
	throw new TrustVerificationException("key name [" + keyName + "] validates but public key does not match");
      }

    } catch (TrustVerificationException e) {
      throw e;
    } catch (Exception e) {

      /*
	We want to fail on an exception here if there's no backup verifier
	OR we're not configured to use it.
      */
      if (!this.useDefaultVerifierWhenXKMSFails ||
	  (this.defaultTrustVerifier == null)) {
	throw newXKMSErrorException(e, keyName);
      }


      /*
	Use the default trust verifier as a backup. Note that if the
	default trust verifier fails, it will throw the appropriate
	error if no backup is available. We want to throw an exception
	with information about both errors here.
      */
      try {
	this.defaultTrustVerifier.verifyTrust(key, keyName);
      } catch (Exception e2) {
	throw newSecondaryVerificationException(e, e2, keyName);
      }

    }


  }

  public void verifyTrust(X509Certificate chain[])
      throws TrustVerificationException
  {
    // Only the end-entity certificate is sent to XKMS. An empty array throws
    // ArrayIndexOutOfBoundsException before any lookup.
    X509Certificate cert = chain[0];
    XKMSValidate request = null;

    try {
      request = new XKMSValidate(cert, RESPONSES);
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }

    String certName = cert.getSubjectDN().getName();
    // The service depends on the certificate, so this path does not use the pilot-then-production
    // retry in validate(request, identifier).
    URL serviceUrl = getServiceForCertificate(cert);

    if (serviceUrl != null) {
      try {
	// This compares references, so only the exact URL objects held by the constants match. Any
	// other URL reaches the IllegalStateException below.
	if (serviceUrl == XKMS_PRODUCTION_URL) {
	  serviceUrl = this.productionUrl;
	} else if (serviceUrl == XKMS_PILOT_URL) {
	  serviceUrl = this.pilotUrl;
	} else {
	  throw new IllegalStateException();
	}
	// The certificate maps to a service this instance has disabled. The IllegalStateException is
	// handled by the generic catch, so it can still fall back.
	if (serviceUrl == null) {
	  throw new IllegalStateException("Cert cannot be validated because pilot or production XKMS is not enabled: " + certName);
	}
	validate(request, certName, serviceUrl);
      } catch (TrustVerificationException e) {
	throw e;
      } catch (Exception e) {

	/*
	  We want to fail on an exception here if there's no backup verifier
	  OR we're not configured to use it.
	*/
	if (!this.useDefaultVerifierWhenXKMSFails ||
	    (this.defaultTrustVerifier == null)) {
	  throw newXKMSErrorException(e, certName);
	}


	/*
	  Use the default trust verifier as a backup. Note that if the
	  default trust verifier fails, it will throw the appropriate
	  error if no backup is available. We want to throw an exception
	  with information about both errors here.
	*/
	try {
	  this.defaultTrustVerifier.verifyTrust(chain);
	} catch (Exception e2) {
	  throw newSecondaryVerificationException(e, e2, certName);
	}

      }
    } else {
      /*
	If no XKMS to validate with and no backup verifier, bail
	out right now since it's a non-VeriSign cert.
       */
      if (this.defaultTrustVerifier == null) {
	throw new TrustVerificationException("Cannot validate non-VeriSign cert with XKMS and no CRL/default trust verifier is available: " + certName);
      }

      // Without an XKMS service, any exception from the default verifier propagates unwrapped.
      this.defaultTrustVerifier.verifyTrust(chain);
    }


  }

  private XKMSValidateResponse validate(XKMSValidate req, String identifier)
    throws TrustVerificationException, Exception {
    // With both services enabled, any exception from pilot, even a non-"Valid" status, triggers a
    // retry on production. The production result is final.
    if (this.pilotUrl != null) {
      if (this.productionUrl != null) {

	try {
	  return validate(req, identifier, this.pilotUrl);
	} catch (Exception e) {
	  return validate(req, identifier, this.productionUrl);
	}

      } else {
	return validate(req, identifier, this.pilotUrl);
      }
    } else if (this.productionUrl != null) {
      return validate(req, identifier, this.productionUrl);
    } else {
      throw new IllegalStateException("Cannot be validated because both pilot and production XKMS are disabled: " + identifier);
    }
  }

  /**
   * Opens a new transport on every call. Any status other than exactly "Valid" is a
   * TrustVerificationException.
   */
  private XKMSValidateResponse validate(XKMSValidate req, String identifier, URL serviceUrl)
      throws TrustVerificationException, Exception
  {
    XmlTransportSOAP transport = new XmlTransportSOAP(serviceUrl);
    transport.setTrustVerifier(this.serviceVerifier);

    if (this.logOutput != null) {
      transport.setLogOutput(this.logOutput);
    }

    XKMSValidateResponse response = req.sendRequest(transport);
    String status = response.getAssertionStatus();

    if (!"Valid".equals(status)) {
      throw new TrustVerificationException("XKMS validation failed [" +
					   status + "] for: " + identifier);
    }
    return response;

  }


  public static URL getServiceForCertificate(X509Certificate cert) {
    CertInfo certinfo = new CertInfo(cert);
    return certinfo.getXkmsUrl();
  }


  /**
   * The XKMS exception is kept as the cause. The default verifier's exception appears only in the
   * message.
   */
  private TrustVerificationException newSecondaryVerificationException(Exception e, Exception e2, String identifier) {
    return new TrustVerificationException("XKMS validation error [" +
					  e + "] for: " + identifier +
					  " Default verifier also failed " +
					  "[" + e2 + ']', e);

  }

  /**
   * The underlying exception is given only in the message text, not as a cause.
   */
  private TrustVerificationException newXKMSErrorException(Exception e, String identifier) {
    return new TrustVerificationException("XKMS validation error [" +
					  e + "] for: " + identifier);
  }



}
