/*
 * Constructors of a transport that sends a message document and receives a response document, each
 * handing the endpoint URL and any signing material to AbstractTransport; the only added behaviour
 * is optional log output.
 */
package com.fentelor.messaging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Transport subclass for conveying XML "naked" - a message document object
 * is sent and a response document is received.
 */
public class XmlTransportNaked extends AbstractTransport
{
  public XmlTransportNaked(URL url)
  {
    super(url);
  }


  public XmlTransportNaked(URL url, OutputStream logOutput)
  {
    super(url);
    // A null stream leaves logging unset; otherwise the stream is wrapped in a PrintStream before
    // setLogOutput.
    if (logOutput != null)
      setLogOutput(new PrintStream(logOutput));
  }


  /**
   * The signing variants differ only in what accompanies the private key: a public key, one
   * certificate, or a chain.
   */
  public XmlTransportNaked(URL url, PrivateKey signingPrivateKey,
                           PublicKey signingPublicKey)
  {
    super(url, signingPrivateKey, signingPublicKey);
  }


  public XmlTransportNaked(URL url, PrivateKey signingPrivateKey,
                           X509Certificate signingCert)
  {
    super(url, signingPrivateKey, signingCert);
  }


  public XmlTransportNaked(URL url, PrivateKey signingPrivateKey,
                           X509Certificate[] signingCertChain)
  {
    super(url, signingPrivateKey, signingCertChain);
  }
}
