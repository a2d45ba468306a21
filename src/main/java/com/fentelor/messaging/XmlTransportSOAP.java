package com.fentelor.messaging;

import java.io.OutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transport for conveying XML SOAP messages, with said messages un-wrapped
 * from SOAP. Request documents are wrapped in a SOAP envelope carrying the
 * configured request headers, and the first body block of each response
 * is extracted as the response document.
 */
public class XmlTransportSOAP extends XmlTransportNaked
{
  /** SOAP Headers to include in a request. */
  private List requestHeaders = new ArrayList();

  /** SOAPMessage from most recent response. */
  private SOAPMessage responseMsg;


  public XmlTransportSOAP(URL url)
  {
    super(url);
  }


  public XmlTransportSOAP(URL url, OutputStream debugOutput)
  {
    super(url, debugOutput);
  }


  public XmlTransportSOAP(URL url, PrivateKey signingPrivateKey,
                          PublicKey signingPublicKey)
  {
    super(url, signingPrivateKey, signingPublicKey);
  }


  public XmlTransportSOAP(URL url, PrivateKey signingPrivateKey,
                          X509Certificate signingCert)
  {
    super(url, signingPrivateKey, signingCert);
  }


  public XmlTransportSOAP(URL url, PrivateKey signingPrivateKey,
                          X509Certificate[] signingCertChain)
  {
    super(url, signingPrivateKey, signingCertChain);
  }


  ///////////////////////////////////////////////////////////////////////
  // SOAP request headers
  ///////////////////////////////////////////////////////////////////////

  public void clearSOAPRequestHeaders()
  {
    requestHeaders.clear();
  }


  public void addSOAPRequestHeader(Element headerBlock)
  {
    // Elements are held by reference until a request is built, so changes made to them before
    // sending are included.
    requestHeaders.add(headerBlock);
  }


  public Element[] getSOAPRequestHeaders()
  {
    Element[] headers = new Element[requestHeaders.size()];
    return (Element[])requestHeaders.toArray(headers);
  }


  ///////////////////////////////////////////////////////////////////////
  // SOAP Response
  ///////////////////////////////////////////////////////////////////////

  public Element getSOAPResponseHeader(String namespaceURI, String localName)
  {
    // The response accessors return null before any response has arrived and after clearContext.
    return responseMsg!=null ? responseMsg.getHeader(namespaceURI, localName) : null;
  }


  public Element[] getSOAPResponseHeaders()
  {
    return responseMsg!=null ? responseMsg.getHeaders() : null;
  }


  public SOAPFault getSOAPResponseFault()
  {
    return responseMsg!=null ? responseMsg.getFault() : null;
  }


  ///////////////////////////////////////////////////////////////////////
  // Implementation
  ///////////////////////////////////////////////////////////////////////

  /**
   * Clear the context
   */
  protected void clearContext()
  {
    super.clearContext();
    // Drops the previous response so its headers and fault are not reported for a later call.
    responseMsg = null;
  }


  /**
   * Wrap the request document in a SOAP envelope with the request headers.
   */
  protected Document addRequestEnvelope(Document inputDoc)
    throws XmlMessageException
  {
    // Add SOAP headers
    SOAPMessage msg = new SOAPMessage(inputDoc);
    // Replaces any Header already in the input with the configured blocks. With none configured,
    // the request has no Header. A document that is not yet SOAP is wrapped as SOAP 1.1.
    msg.setHeaders(getSOAPRequestHeaders());
    return msg.getDocument();
  }


  protected Document removeResponseEnvelope(Document wrappedOutputDoc)
    throws XmlMessageException
  {
    // The response is kept for the header and fault accessors. extractBody returns a copy of the
    // first non-Fault body block, or null when the Body holds only a Fault.
    responseMsg = new SOAPMessage(wrappedOutputDoc);
    return responseMsg.extractBody();
  }
}
