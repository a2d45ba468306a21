package com.fentelor.messaging;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlenc.KeyResolver;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.SigningKeyFactory;
import com.fentelor.xmlsig.VerifyingKey;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.pelrovik.verifier.TrustVerifier;

/**
 * The SOAPMessage class represents a &lt;SOAP-ENV:Envelope&gt; maintaining
 * the invariant that the root element contains the following:
 * <ul>
 * <li> Zero or one &lt;SOAP-ENV:Header&gt; containing zero or more children.
 * Note that header <em>blocks</em> are represented by the direct children of
 * the &lt;SOAP-ENV:Header&gt; element, not by the &lt;SOAP-ENV:Header&gt;
 * element itself.
 * <li> Exactly one &lt;SOAP-ENV:Body&gt; element containing zero or more
 * children elements representing the body block(s).
 * </ul>
 *
 * SOAP versions 1.1 and 1.2 are supported; the version is chosen when
 * the message is constructed.
 */
public class SOAPMessage
{
  /** SOAP version to use in absence of explicit override. */
  public static final String VERSION_1_1 = Namespaces.SOAPENV.getUri();
  public static final String VERSION_1_2 = Namespaces.SOAPENV_1_2.getUri();

  /** Prefix to use on all SOAP elements. */
  private static final String SOAP_PREFIX = Namespaces.SOAPENV.getPrefix();
  /** Local name for the SOAP Envelope. */
  private static final String SOAP_ENVELOPE = "Envelope";
  /** Local name for the SOAP Header. */
  private static final String SOAP_HEADER = "Header";
  /** Local name for the SOAP Body. */
  private static final String SOAP_BODY = "Body";
  /** Local name for the SOAP Fault. */
  private static final String SOAP_FAULT = "Fault";

  /** Delegate. */
  private DOMWriteCursor msg;

  /**
   * Null unless supplied at construction. When it is null, every sign, encrypt, verify and decrypt
   * method throws IllegalStateException.
   */
  private MessageSecurity security;

  /**
   * Always the VERSION_1_1 or VERSION_1_2 object itself, because it is only ever assigned from
   * those constants. mustUnderstandTrue relies on this to compare by identity.
   */
  private String soapVersion;


  /**
   * Return true if the specified message is a SOAP message.
   */
  public static boolean isSOAPMessage(Document doc)
  {
    // A document counts as SOAP when its root is an Envelope in either SOAP namespace. Header and
    // Body content are not checked.
    return getSOAPVersion(new DOMCursor(doc)) != null;
  }


  /**
   * Return the version of SOAP, or null if not a SOAP Message.
   */
  public static String getSOAPVersion(Document doc)
  {
    return getSOAPVersion(new DOMCursor(doc));
  }


  /**
   * Extract a SOAP version namespace URI from a DOMCursor positioned at
   * the SOAP Envelope element, if any.
   */
  public static String getSOAPVersion(DOMCursor c)
  {
    // An empty document yields null instead of failing on a missing root.
    if ((!c.isDocumentEmpty()) && SOAP_ENVELOPE.equals(c.getLocalName()))
    {
      return getSOAPVersion(c.getNamespaceURI());
    }
    else
      return null;
  }


  /**
   * Return the SOAP version if the specified namespace URI
   * is a valid SOAP version.
   */
  public static String getSOAPVersion(String uri)
  {
    // Returns the constant rather than the argument, so the result can be compared by identity.
    if (VERSION_1_1.equals(uri))
      return VERSION_1_1;
    else if (VERSION_1_2.equals(uri))
      return VERSION_1_2;
    else
      return null;
  }


  /**
   * Construct a SOAPMessage representation of a DOM document with
   * default SOAP version (1.1) and no security.
   */
  public SOAPMessage(Document doc)
  {
    this(doc, null, null);
  }


  /**
   * Construct a SOAPMessage representation of a DOM document with
   * specified SOAP version and no security.
   *
   * @param version an optional SOAP version. The validity of this
   * value is determined at instantiation time for convenience. If null, then
   * SOAP version 1.1 is assumed.
   */
  public SOAPMessage(Document doc, String version)
  {
    this(doc, version, null);
  }


  /**
   * Construct a SOAPMessage representation of a DOM document with
   * default SOAP version (1.1) and specified security.
   */
  public SOAPMessage(Document doc, MessageSecurity security)
  {
    this(doc, null, security);
  }


  /**
   * Construct a SOAPMessage representation of a DOM document with
   * a specified SOAP version and specified security.
   *
   * @param version an optional SOAP version. The validity of this
   * value is determined at instantiation time for convenience. If null, then
   * SOAP version 1.1 is assumed.
   */
  public SOAPMessage(Document doc, String version, MessageSecurity security)
  {
    // The cursor edits the given document in place.
    this.msg = new DOMWriteCursor(doc);
    this.security = security;
    // See if already a SOAP message - get the version
    soapVersion = getSOAPVersion(msg);
    // An existing Envelope fixes the version. The version argument is then ignored, even if it
    // names the other version or an unknown one.
    if (soapVersion == null)
    {
      // Not already a SOAP message - validate provided version
      if (version == null||VERSION_1_1.equals(version))
        soapVersion = VERSION_1_1;
      else if (VERSION_1_2.equals(version))
        soapVersion = VERSION_1_2;
      else
        throw new IllegalArgumentException("Unknown SOAP version ["
                                           + version + "], must be ["
                                           + VERSION_1_1 + "] or ["
                                           + VERSION_1_2 + ']');
      // Not SOAP - wrap whole document under <Envelope><Body>.
      // Save whatever is already there.
      Element payload = msg.getElement();
      // The old root element is detached and re-attached under the new Body, where it becomes the
      // single body block. An empty document gets an Envelope with an empty Body.
      if (payload != null)
        msg.remove();
      // msg ends on the new Body, which receives the payload below.
      msg = msg.addUnder(soapVersion, SOAP_PREFIX, SOAP_ENVELOPE);
      msg = msg.addUnder(soapVersion, SOAP_PREFIX, SOAP_BODY);
      if (payload != null)
        msg.getElement().appendChild(payload);
    }
  }


  /**
   * Return the SOAP Document.
   */
  public Document getDocument()
  {
    return msg.getDocument();
  }


  /**
   * Return the SOAP version namespace of this SOAP message.
   *
   * @return the namespace URI as returned by SOAPMessage.getSOAPVersion.
   */
  public String getVersion()
  {
    return soapVersion;
  }


  ///////////////////////////////////////////////////////////////////////
  // Header blocks
  ///////////////////////////////////////////////////////////////////////

  /**
   * Set all SOAP header blocks, deleting previous ones, if there are any.
   *
   * @param headerBlocks array of Elements representing the header blocks.
   */
  public void setHeaders(Element[] headerBlocks)
  {
    // Delete the header element if it exists and moves cursor to top of doc
    msg.moveToTop();
    // Only a Header that is the Envelope's first element child is recognized and removed. That is
    // the position where addAndMoveToSoapHeader places it.
    if (msg.moveToChild(Node.ELEMENT_NODE)
        && msg.atElement(soapVersion, SOAP_HEADER))
    {
      msg.remove();
    }
    // A null or empty array leaves the message with no Header element at all.
    if (headerBlocks != null && headerBlocks.length > 0)
    {
      // Add the new blocks
      addAndMoveToSoapHeader();
      // Blocks are added under the Header in array order.
      for (int i = 0; i < headerBlocks.length; i++)
      {
        // Add each new header block under the Header element
        msg.copyUnder(new DOMCursor(headerBlocks[i]));
      }
    }
  }


  /**
   * Add a header to the SOAP message without deleting existing headers.
   */
  public void addHeader(Element headerBlock)
  {
    // The new block is inserted before any existing header blocks, so the most recently added
    // block comes first.
    DOMCursor c = new DOMCursor(headerBlock);
    // Headers must be added before Body, so put as 1st child
    addAndMoveToSoapHeader();
    // msg is on the Header here. Its first element child, if any, decides between inserting before
    // that child and adding the only child.
    if (msg.moveToChild(Node.ELEMENT_NODE))
      msg.copyBefore(c); // Add before 1st child
    else
      msg.copyUnder(c); // Add as only child
  }


  /**
   * Get an array of all SOAP header blocks; the array is empty if there
   * were none.
   */
  public Element[] getHeaders()
  {
    // Return a bunch of Elements representing header
    List headers = new ArrayList();
    // Returns the document's own header block elements in document order. The result is an empty
    // array, never null, when there is no Header.
    msg.moveToTop();
    if (msg.moveToChild(Node.ELEMENT_NODE)
        && msg.atElement(soapVersion, SOAP_HEADER))
    {
      // At SOAP Header - collect children
      boolean more = msg.moveToChild(Node.ELEMENT_NODE);
      while (more)
      {
        headers.add(msg.getElement());
        more = msg.moveToSibling(Node.ELEMENT_NODE);
      }
    }
    Element[] hdrs = new Element[headers.size()];
    return (Element[])headers.toArray(hdrs);
  }


  /**
   * Get a SOAP header block with specified namespace URI and
   * local name. Method getHeaders is called to find the appropriate headers.
   *
   * @return the first Element which matches, or null if none match.
   */
  public Element getHeader(String namespaceURI, String localName)
  {
    // Return the first matching header block
    Element[] headers = getHeaders();
    // Both namespace and local name must match, and the first match in document order wins.
    for (int i = 0; i < headers.length; i++)
    {
      DOMCursor c = new DOMCursor(headers[i]);
      if (c.atElement(namespaceURI, localName))
        return headers[i];
    }
    return null;
  }


  /**
   * Set or unset the "mustUnderstand" attribute on a SOAP header
   * block for the current SOAP version.
   *
   * (SOAP 1.1: "1", SOAP 1.2: "true").
   */
  public void setMustUnderstand(Element header, boolean mustUnderstand)
  {
    // The attribute goes in this message's envelope namespace, with the value that version
    // expects. Passing false sends null as the value.
    DOMWriteCursor c = new DOMWriteCursor(header);
    c.setAttribute(soapVersion, SOAP_PREFIX, "mustUnderstand",
                   mustUnderstand ? mustUnderstandTrue() : null);
  }


  /**
   * Inspect whether a header block has "mustUnderstand" set to true.
   *
   * @return false if the "mustUnderstand" attribute is not present.
   */
  public boolean getMustUnderstand(Element header)
  {
    DOMCursor c = new DOMCursor(header);
    String val = c.getAttribute(soapVersion, "mustUnderstand");
    // This is an exact string match against this version's true value. In a 1.1 message "true"
    // reads as false, and in a 1.2 message "1" does.
    return val != null ? val.equals(mustUnderstandTrue()) : false;
  }


  ///////////////////////////////////////////////////////////////////////
  // SOAP Fault
  ///////////////////////////////////////////////////////////////////////

  /**
   * Set or clear the SOAP Fault in the body, deleting whatever is there.
   *
   * @param fault a SOAPFault representing the fault details or null to
   * clear the fault.
   */
  public void setFault(SOAPFault fault)
  {
    // Position at the body
    moveToBody();
    // Remove previous fault element if present
    if (msg.moveToChild(soapVersion, SOAP_FAULT))
    {
      // Only the first Fault child is removed. The cursor is moved back to the Body because it was
      // on the removed element.
      msg.remove();
      moveToBody();
    }
    // The fault is written under the Body after any existing body blocks. toXML takes the version
    // from the Body's namespace, so it matches this message.
    if (fault != null)
      fault.toXML(msg);
  }


  /**
   * Return the SOAP Fault if present, or null.
   */
  public SOAPFault getFault()
  {
    moveToBody();
    // The cursor is cloned so the SOAPFault constructor's navigation does not move this message's
    // cursor. A malformed fault throws IllegalArgumentException from that constructor.
    if (msg.moveToChild(soapVersion, SOAP_FAULT))
    {
      // Fault present - return DOMCursor on fault, allowing SOAPFault
      // object to take care of extraction
      return new SOAPFault(msg.cloneCursor());
    }
    else
      return null;
  }


  ///////////////////////////////////////////////////////////////////////
  // Body blocks
  ///////////////////////////////////////////////////////////////////////

  /**
   * Add a new body block
   */
  public void addBody(Element bodyBlock)
  {
    moveToBody();
    // Appends after the existing body blocks, including any Fault.
    msg.copyUnder(new DOMCursor(bodyBlock));
  }


  /**
   * Get the first SOAP body block. This is not neccessarily <em>the</em>
   * body block, since a SOAP body may contain multiple body blocks. This doesn't
   * matter much since usually you have only one.
   *
   * @return the first body block as an Element, skipping any SOAP Fault,
   * or null if there is none.
   */
  public Element getBody()
  {
    // Each accessor repositions the shared cursor itself, so its previous position never matters.
    moveToBody();
    // Get first child body block that is not a Fault
    boolean more = msg.moveToChild(Node.ELEMENT_NODE);
    while (more)
    {
      // A Fault is skipped, so a Body that holds only a Fault returns null.
      if (!msg.atElement(soapVersion, SOAP_FAULT))
        return msg.getElement();
      more = msg.moveToSibling(Node.ELEMENT_NODE);
    }
    return null;
  }


  /**
   * To facilitate integration with single-block SOAP toolkits, a document
   * rooted at the first SOAP body child is extracted and returned, or
   * null if there is no body.
   */
  public Document extractBody()
  {
    Element body = getBody();
    if (body == null)
      return null;
    else
    {
      // The body block is deep-imported into a new document, so edits to the result leave this
      // message unchanged.
      Document doc = new DOMWriteCursor().getDocument();
      doc.appendChild(doc.importNode(body, true));
      return doc;
    }
  }


  ///////////////////////////////////////////////////////////////////////
  // Signature
  ///////////////////////////////////////////////////////////////////////

  /**
   * Sign the message with only a private key.
   */
  public void sign(PrivateKey signingKey)
    throws GeneralSecurityException
  {
    // No KeyInfo is added to the signature.
    sign(SigningKeyFactory.makeSigningKey(signingKey), null);
  }


  /**
   * Sign the message with a private key along with its corresponding
   * public key.
   */
  public void sign(PrivateKey signingKey, PublicKey verifyingKey)
    throws GeneralSecurityException
  {
    KeyInfo keyInfo = new KeyInfo();
    keyInfo.setKeyValue(verifyingKey);
    sign(SigningKeyFactory.makeSigningKey(signingKey), keyInfo);
  }


  /**
   * Sign the message with a private key along with its corresponding
   * certificate.
   */
  public void sign(PrivateKey signingKey, X509Certificate verifyingCert)
    throws GeneralSecurityException
  {
    KeyInfo keyInfo = new KeyInfo();
    keyInfo.setCertificate(verifyingCert);
    sign(SigningKeyFactory.makeSigningKey(signingKey), keyInfo);
  }


  /**
   * Sign the message with a private key along with its corresponding
   * certificate chain.
   */
  public void sign(PrivateKey signingKey, X509Certificate[] verifyingCerts)
    throws GeneralSecurityException
  {
    KeyInfo keyInfo = new KeyInfo();
    keyInfo.setCertificateChain(verifyingCerts);
    sign(SigningKeyFactory.makeSigningKey(signingKey), keyInfo);
  }


  /**
   * Sign the message with a signing key with no KeyInfo.
   */
  public void sign(SigningKey signingKey)
    throws GeneralSecurityException
  {
    sign(signingKey, null);
  }


  /**
   * Sign the message with a signing key along with a KeyInfo for inclusion
   * in the signature.
   */
  public void sign(SigningKey signingKey, KeyInfo keyInfo)
    throws GeneralSecurityException
  {
    // throwNoSecurity always throws, so the call below never sees a null security.
    if (security == null)
      throwNoSecurity();
    // Passes the whole envelope document, not just the body.
    security.sign(msg.getDocument(), signingKey, keyInfo);
  }


  ///////////////////////////////////////////////////////////////////////
  // Encryption
  ///////////////////////////////////////////////////////////////////////

  /**
   * Encrypt the message with a data encryption key.
   */
  public void encrypt(Key encryptionKey)
    throws GeneralSecurityException
  {
    // The null algorithm, key encryption key and KeyInfo are passed through to MessageSecurity.
    encrypt(encryptionKey, null, null, null, null);
  }


  /**
   * Encrypt the message with a data encryption key. The algorithm is
   * specified by an AlgorithmType.
   */
  public void encrypt(Key encryptionKey, AlgorithmType encryptionAlgorithm)
    throws GeneralSecurityException
  {
    encrypt(encryptionKey, encryptionAlgorithm, null, null, null);
  }


  /**
   * Encrypt the message with a data encryption key. The algorithm is
   * specified by an AlgorithmType. A KeyInfo object can be specified to
   * indicate the decryption key.
   */
  public void encrypt(Key encryptionKey, AlgorithmType encryptionAlgorithm,
                      KeyInfo keyInfo)
    throws GeneralSecurityException
  {
    encrypt(encryptionKey, encryptionAlgorithm, null, null, keyInfo);
  }


  /**
   * Encrypt the message with a data encryption key and an optional key
   * encryption key.
   *
   * @param encryptionKey data encryption key.
   *
   * @param encryptionAlgorithm AlgorithmType indicating encryption method
   * for the data.
   *
   * @param keyEncryptionKey optional key encryption key.
   *
   * @param keyEncryptionAlgorithm AlgorithmType indicating encryption method
   * for the key if keyEncryptionKey is not null.
   *
   * @param keyInfo optional KeyInfo.
   */
  public void encrypt(Key encryptionKey, AlgorithmType encryptionAlgorithm,
                      Key keyEncryptionKey, AlgorithmType keyEncryptionAlgorithm,
                      KeyInfo keyInfo)
    throws GeneralSecurityException
  {
    if (security == null)
      throwNoSecurity();
    security.encrypt(msg.getDocument(),
                     encryptionKey, encryptionAlgorithm,
                     keyEncryptionKey, keyEncryptionAlgorithm, keyInfo);
  }


  ///////////////////////////////////////////////////////////////////////
  // Signature and Encryption
  ///////////////////////////////////////////////////////////////////////

  /**
   * Sign the message and then encrypt the result with a data encryption key.
   */
  public void signAndEncrypt(SigningKey signingKey, KeyInfo signingKeyInfo,
                             Key dataEncryptionKey,
                             AlgorithmType dataEncryptionAlgorithm,
                             KeyInfo encryptingKeyInfo)
    throws GeneralSecurityException
  {
    if (security == null)
      throwNoSecurity();
    // This overload uses no key encryption key.
    security.signAndEncrypt(msg.getDocument(), signingKey, signingKeyInfo,
                            dataEncryptionKey, dataEncryptionAlgorithm,
                            null, null, encryptingKeyInfo);
  }


  /**
   * Sign the message, then encrypt the result with a data encryption key
   * and an optional key encryption key.
   *
   * @param signingKey signing key.
   *
   * @param signingKeyInfo optional KeyInfo to add to the Signature
   *
   * @param dataEncryptionKey data encryption key.
   *
   * @param dataEncryptionAlgorithm AlgorithmType indicating encryption method
   * for the data.
   *
   * @param keyEncryptionKey optional key encryption key.
   *
   * @param keyEncryptionAlgorithm AlgorithmType indicating encryption method
   * for the key.
   *
   * @param encryptingKeyInfo KeyInfo for the encryption.
   */
  public void signAndEncrypt(SigningKey signingKey, KeyInfo signingKeyInfo,
                             Key dataEncryptionKey,
                             AlgorithmType dataEncryptionAlgorithm,
                             Key keyEncryptionKey,
                             AlgorithmType keyEncryptionAlgorithm,
                             KeyInfo encryptingKeyInfo)
    throws GeneralSecurityException
  {
    if (security == null)
      throwNoSecurity();
    security.signAndEncrypt(msg.getDocument(), signingKey, signingKeyInfo,
                            dataEncryptionKey, dataEncryptionAlgorithm,
                            keyEncryptionKey, keyEncryptionAlgorithm,
                            encryptingKeyInfo);
  }


  ///////////////////////////////////////////////////////////////////////
  // Verification
  ///////////////////////////////////////////////////////////////////////

  /**
   * Verify the Signatures on this message, using the TrustVerifier to
   * establish trust in the verifying keys.
   *
   * @return MessageValidity[] is an array of MessageValidity with each entry
   * representing the results of verifying one signature.
   */
  public MessageValidity[] verify(TrustVerifier trustVerifier)
    throws GeneralSecurityException
  {
    return verify(trustVerifier, null);
  }


  /**
   * Verify the Signatures on this message, specifying a single Verifying
   * Key.
   *
   * @return MessageValidity[] is an array of MessageValidity with each entry
   * representing the results of verifying one signature.
   */
  public MessageValidity[] verify(TrustVerifier trustVerifier,
                                  VerifyingKey verifyingKey)
    throws GeneralSecurityException
  {
    if (security == null)
      throwNoSecurity();
    // The final argument is always null here.
    return security.verify(msg.getDocument(), trustVerifier, verifyingKey, null);
  }


  ///////////////////////////////////////////////////////////////////////
  // Decryption
  ///////////////////////////////////////////////////////////////////////

  /**
   * Decrypt an encrypted element where the decryption key is specified
   * directly.
   */
  public void decrypt(Key decryptionKey)
    throws GeneralSecurityException
  {
    if (security == null)
      throwNoSecurity();
    security.decrypt(msg.getDocument(), decryptionKey, null);
  }


  /**
   * Decrypt an encrypted element where the decryption key is obtained
   * through a KeyResolver.
   */
  public void decrypt(KeyResolver keyResolver)
    throws GeneralSecurityException
  {
    if (security == null)
      throwNoSecurity();
    security.decrypt(msg.getDocument(), null, keyResolver);
  }


  ///////////////////////////////////////////////////////////////////////
  // Consolidated crypto processing
  ///////////////////////////////////////////////////////////////////////
  /**
   * As a convenience, the decryption and verification operations are
   * consolidated. Note that decryption and verification operations can be
   * done independently using other SOAPMessage methods.
   */
  public MessageValidity[] verifyAndDecrypt(TrustVerifier trustVerifier,
                                            VerifyingKey verifyingKey,
                                            Key decryptionKey,
                                            KeyResolver keyResolver)
    throws XmlMessageException, GeneralSecurityException
  {
    if (security == null)
      throwNoSecurity();
    return security.verifyAndDecrypt(msg.getDocument(), trustVerifier,
                                     verifyingKey, decryptionKey, keyResolver);
  }

  ///////////////////////////////////////////////////////////////////////
  // Implementation
  ///////////////////////////////////////////////////////////////////////

  private void throwNoSecurity()
  {
    // Declared void, but it always throws. Callers rely on that to stop before dereferencing
    // security.
    throw new IllegalStateException("No MessageSecurity was specified");
  }


  /**
   * Move to the SOAP Body element.
   */
  private void moveToBody()
  {
    // Throws if the Envelope has no Body in this message's namespace, for example a Body in the
    // other version's namespace.
    msg.moveToTop();
    // Move to the SOAP Body element
    if (!msg.moveToChild(soapVersion, SOAP_BODY))
      throw new IllegalStateException("No SOAP Body element");
  }


  /**
   * Move positionally to the SOAP Header, creating it if appropriate.
   */
  private void addAndMoveToSoapHeader()
  {
    // A new Header is placed before the first element child, normally the Body, so Header stays
    // first. Leaves msg on the Header.
    msg.moveToTop();
    // Is there already a header?
    if (msg.moveToChild(Node.ELEMENT_NODE))
    {
      // There is an existing child, is it a Header?
      if (!msg.atElement(soapVersion, SOAP_HEADER))
      {
        // Not a Header, but there needs to be one, so add one
        msg = msg.addBefore(soapVersion, SOAP_PREFIX, SOAP_HEADER);
      }
    }
    else
    {
      // No existing child, add Header
      msg = msg.addUnder(soapVersion, SOAP_PREFIX, SOAP_HEADER);
    }
  }


  private String mustUnderstandTrue()
  {
    // Identity comparison holds because soapVersion is always one of the two constants. SOAP 1.1
    // expects "1" and SOAP 1.2 expects "true".
    return (soapVersion == VERSION_1_1) ? "1" : "true";
  }
}
