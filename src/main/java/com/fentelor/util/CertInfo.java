package com.fentelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Information relevant for XKMS about an X.509 public key certificate.
  * Incorporates information about the certificate itself, as well as some
  * derived system information.
  */		
public class CertInfo
{
	/**
	 * Production and pilot service addresses. The static block throws RuntimeException if a URL is
	 * malformed or the issuer certificate cannot be loaded, so the class then cannot be
	 * initialized.
	 */
	public static final URL XKMS_PRODUCTION_URL;
	public static final URL XKMS_PILOT_URL;
	public static final X509Certificate SSL_TRIAL_ISSUER;


	private X509Certificate cert;

	private boolean httpCDP;
	private boolean ldapCDP;
	private boolean httpAIA;
	private boolean ldapAIA;

	private String fullNameCDP;
	private String aiaLocation;
	private URL xkmsUrl;

	static
	{
		URL xkmsProd, xkmsPilot;
		X509Certificate sslTrialIssuer;

		try
		{
			xkmsProd = new URL("http://xkms.pki-vendor.example/xkms/Acceptor.nano");
			xkmsPilot = new URL("http://interop-xkms.pki-vendor.example/xkms/Acceptor.nano");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}

		// Load the SSL trial issuer certificate from the classpath.
		{
			InputStream is = null;

			try
			{
				is = (CertInfo.certInfoClass != null ? CertInfo.certInfoClass : (certInfoClass = classForName("com.fentelor.util.CertInfo"))).getResourceAsStream("/ssl_trial_issuer.cer");
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				sslTrialIssuer = (X509Certificate) factory.generateCertificate(is);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e_) { }
				}
			}
		}

		XKMS_PRODUCTION_URL = xkmsProd;
		XKMS_PILOT_URL = xkmsPilot;
		SSL_TRIAL_ISSUER = sslTrialIssuer;
	}

	/** Extracts information from an <code>X509Certificate</code> that is
	  * relevant for an XKMS client.
	  */
	public CertInfo(X509Certificate cert)
	{
		// Scans the raw extension bytes as ASCII text for "http", or failing that "ldap", instead
		// of decoding the DER.
		this.cert = cert;

		{
			String s;

			// CRL Distribution Points
			byte[] cdp = cert.getExtensionValue("2.5.29.31");
			if (cdp != null)
			{
				try
				{ 
					s = new String(cdp, "US-ASCII");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new IllegalStateException(e.toString());
				}
				int i = s.indexOf("http");
				if (i != -1)
				{
					this.httpCDP = true;
					this.ldapCDP = false;
				}
				else if ((i = s.indexOf("ldap")) != -1)
				{
					this.httpCDP = false;
					this.ldapCDP = true;
				}
				else
				{
					this.httpCDP = this.ldapCDP = false;
				}
				if (i != -1)
				{
					// the bytes before the URI hold its length
					this.fullNameCDP = new String(cdp, i, uriLength(cdp, i));
					// The XKMS URL is chosen only when the issuer differs from the trial issuer's
					// subject.
					if (!hasNonXkmsVeriSignIssuer())
					{
						// Pick the pilot or production XKMS service from the CDP host name.
						int j = fullNameCDP.indexOf(".pki-vendor.example");
						if (j >= 0)
						{
							int k = fullNameCDP.indexOf("pilot");
							// "pilot" or "test" counts only when it comes before the vendor
							// domain, so it must be part of the host name.
							if (k >= 0 && k < j)
							{
								this.xkmsUrl = XKMS_PILOT_URL;
							}
							else
							{
								k = fullNameCDP.indexOf("test");
								if (k >= 0 && k < j)
								{
									this.xkmsUrl = XKMS_PILOT_URL;
								}
								else
								{

									this.xkmsUrl = XKMS_PRODUCTION_URL;
								}
							}
						}
					}
				}
			}
		}
		{	// Authority Information Access
			String s;
			byte[] aia = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
			if (aia != null)
			{
				try
				{
					s = new String(aia, "US-ASCII");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new IllegalStateException(e.toString());
				}
				int i = s.indexOf("http");
				if (i != -1)
				{
					this.httpAIA = true;
					this.ldapAIA = false;
				}
				else if ((i = s.indexOf("ldap")) != -1)
				{
					this.httpAIA = false;
					this.ldapAIA = true;
				}
				else
				{
					this.httpAIA = this.ldapAIA = false;
				}
				if (i != -1)
				{
					// the bytes before the URI hold its length
					this.aiaLocation = new String(aia, i, uriLength(aia, i));
				}
			}
		}
	}

	public boolean isHttpCDP()
	{
		return this.httpCDP;
	}

	public boolean isLdapCDP()
	{
		return this.ldapCDP;
	}

	public String getFullNameCDP()
	{
		return this.fullNameCDP;
	}

	public boolean isHttpAIA()
	{
		return this.httpAIA;
	}

	public boolean isLdapAIA()
	{
		return this.ldapAIA;
	}

	public String getAIALocation()
	{
		return this.aiaLocation;
	}

	public URL getXkmsUrl()
	{
		return this.xkmsUrl;
	}

	/**
	 * True when this certificate's issuer name equals the subject name of the trial issuer
	 * certificate.
	 */
	public boolean hasNonXkmsVeriSignIssuer()
	{
		return cert.getIssuerDN().equals(SSL_TRIAL_ISSUER.getSubjectDN());
	}

	/** The unsigned DER length that ends in the byte before the URI at i: one byte,
	  * or two after the URI's tag 0x86 and 0x82 for a URI longer than 255 bytes.
	  */
	private static int uriLength(byte[] der, int i)
	{
		int length = der[i-1] & 0xff;
		if (der[i-3] == (byte) 0x82 && der[i-4] == (byte) 0x86)
		{
			length += (der[i-2] & 0xff) << 8;
		}
		return length;
	}

	static Class certInfoClass;
	static Class classForName(String className) { try { return Class.forName(className); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
