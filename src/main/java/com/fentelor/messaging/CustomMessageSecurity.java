/*
 * Adds XML signatures and XML encryption to a DOM message and later checks and removes them. When
 * the document is a SOAP envelope the target is the Body (its first element child for signing),
 * and otherwise it is wherever the cursor's moveToTop lands. The sign and encrypt methods locate
 * their target through the shared cursor helpers at the bottom and hand the work to Signer and
 * Encryptor. doVerifyAndDecrypt first decrypts an EncryptedData element found at the body content,
 * and only then collects signature locations, so signatures inside the decrypted content are
 * found. It returns one MessageValidity per location. Settings are held in fields, changed through
 * setters, and read on every call.
 */
package com.fentelor.messaging;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.DOMOperations;
import com.fentelor.util.InternalRuntimeException;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlenc.Decryptor;
import com.fentelor.xmlenc.Encryptor;
import com.fentelor.xmlenc.KeyResolver;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xmlsig.VerifyingKey;
import com.fentelor.xmlsig.VerifyingKeyFactory;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.pelrovik.verifier.TrustVerificationException;
import org.pelrovik.verifier.TrustVerifier;

/**
  * XML based messages are sometimes in custom formats and cannot be processed
  * by SOAP-ENC.
  * <P>
  * The MessageSecurity implementation provides a convenience
  * wrapper for "security" over such messages. It "encrypts" and signs
  * the body of the SOAP envelope. 
  *
  */
public class CustomMessageSecurity implements MessageSecurity, Cloneable{

    private static final String XMLSIG_URI = Namespaces.XMLSIG.getUri();
    private static final String XMLENC_URI = Namespaces.XMLENC.getUri();
    private static final String SOAP_ENVELOPE = "Envelope";
    private static final String SOAP_BODY = "Body";
    /**
     * Returned by getSupportedNamespaces, so callers always get an empty, non-null array.
     */
    private static final String [] EMPTY_STRING_ARRAY = new String[0];

    private String soapActor;
    private long validityMillis;

    /**
     * Cannot become false, because setSignBeforeEncrypt rejects false.
     */
    private boolean signBeforeEncrypt = true;
    private boolean useExclusiveC14N = true;
    private boolean signInsertBefore;

    /**
     * When null, sign appends the signature inside the body content instead.
     */
    private XPath signingLocation;
    /**
     * Each XPath is evaluated by getSigLocations, relative to the document for non-SOAP messages
     * and relative to the SOAP Body parent otherwise.
     */
    private XPath [] verifyingLocations;

    /** Default constructor */
    public CustomMessageSecurity() {
    }

    /** Return a shallow clone conforming to Object.clone() semantics.
      * MessageSecurity properties are copied into the clone. First place
      * a call to super.clone(), then specialize later copied values and
      * return the result.
      *
      * @return cloned object
      */
    public MessageSecurity cloneMessageSecurity() {
        try {
            // Object.clone copies fields shallowly, so the clone and the original share the same
            // verifyingLocations array and XPath objects.
            return (MessageSecurity) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }


    public String[] getSupportedNamespaces(){
	return EMPTY_STRING_ARRAY;
    }

    public String getMessageNamespace(Document message){
	return null;
    }

    public void setPreferredNamespace(String namespace){
	// Only null is accepted, matching getPreferredNamespace always returning null.
	if (namespace != null) throw new IllegalArgumentException("Namespace not supported: "+namespace);
    }

    public String getPreferredNamespace(){
	return null;
    }

    public void setSOAPActor(String soapActor) {
        this.soapActor = soapActor;
    }

    public String getSOAPActor() {
        return soapActor;
    }

    public void setSignBeforeEncrypt(boolean signBeforeEncrypt) {
        // Rejecting false keeps signAndEncrypt on its sign-then-encrypt branch.
        if (!signBeforeEncrypt)
            throw new IllegalArgumentException
                ("only signBeforeEncrypt=true is currently supported");
        this.signBeforeEncrypt = signBeforeEncrypt;
    }

    public boolean getSignBeforeEncrypt() {
        return signBeforeEncrypt;
    }

    public long getValidityInterval() {
        return validityMillis;
    }
    public void setValidityInterval(long validityMillis) {
        this.validityMillis = validityMillis;
    }

    public XPath getSigningLocation() {
        return signingLocation;
    }
    public void setSigningLocation(XPath signingLocation) {
        this.signingLocation = signingLocation;
    }

    public boolean getSigningLocationInsertBefore() {
        return signInsertBefore;
    }
    public void setSigningLocationInsertBefore(boolean signInsertBefore) {
        this.signInsertBefore = signInsertBefore;
    }

    public void setUseExclusiveCanonicalization(boolean useExclusiveC14N) {
        this.useExclusiveC14N = useExclusiveC14N;
    }
    public boolean getUseExclusiveCanonicalization() {
        return useExclusiveC14N;
    }


    public XPath [] getVerifyingLocations() {
        return verifyingLocations;
    }
    public void setVerifyingLocations(XPath [] verifyingLocations) {
        this.verifyingLocations = verifyingLocations;
    }

    /** Signs Body element content. */
    public void sign(Document message,
                     SigningKey signingKey, KeyInfo keyInfo)
        throws GeneralSecurityException, XmlMessageException {

        // A null key leaves the document unchanged; signAndEncrypt relies on this to skip signing.
        if (signingKey == null)
            return; // no security

        DOMWriteCursor c = new DOMWriteCursor(message);

        boolean insertBefore = this.signInsertBefore;

        XPath sigLoc = this.signingLocation;
        if (sigLoc != null) {
            // A location that does not resolve fails before anything is added to the document.
            if (!c.moveToXPath(sigLoc))
                throw new XmlMessageException
                    ("Signing location not found: " + sigLoc);
        } else { // we do our own siging location
            // For SOAP the cursor lands on the first element child of Body; for other documents it
            // stays at the top. The signature is then appended as a child of that node, whatever
            // signInsertBefore says.
            moveToBodyContent(c);
            insertBefore = false;
            sigLoc = c.createXPath();
        }

        String id = null;
        XPath refLoc = null;

        if (SOAPMessage.isSOAPMessage(message)) {
            // For SOAP the cursor is moved back to the body content even when a signing location
            // was used, so the id always comes from the first Body child element and not from the
            // signing location.
            moveToBodyContent(c); // sign within the body
            id = getBodyID(c);
            if (id == null)
                throw new XmlMessageException
                    ("An id attribute must appear on the signed element " +
                     "when SOAP enveloping is used: " + c);
            // only sign body element
        } else { // not SOAP enveloped
            // Here the id is read from the signing location, or from the top node when no location
            // is set; if that node is not an element, getBodyID yields null and no reference is
            // added.
            id = getBodyID(c);
        }

        if (id != null) {
            // The reference is made by id, so the signed element must carry an id attribute for
            // the Signer to point at it.
            refLoc = XPath.fromID(id);
        }

        Signer signer = new Signer(c.getDocument(), signingKey, keyInfo);
        if (useExclusiveC14N)
            signer.useExclusiveCanonicalizer(Collections.EMPTY_LIST);
        if (refLoc != null)
            signer.addReference(refLoc);

        try {
            signer.signInPlace(sigLoc, insertBefore);
        }
        catch (XPathException e) {
            // The XPaths come from the cursor or the caller, so an XPath failure here is wrapped
            // as an unchecked internal error instead of a security exception.
            throw new InternalRuntimeException(e);
        }
    }

    /** Encrypts Body element contents.
     *
     * @param keyEncryptionKey Public key for encrypting symmetric key. If null
     *                         then no key encryption is performed
     */
    public void encrypt(Document message,
                        Key dataEncryptionKey,
                        AlgorithmType dataEncryptionAlgorithm,
                        Key keyEncryptionKey,
                        AlgorithmType keyEncryptionAlgorithm,
                        KeyInfo keyInfo)
 
        throws GeneralSecurityException, XmlMessageException {

        // A null data key means no encryption; signAndEncrypt can therefore sign only.
        if (dataEncryptionKey == null)
            return; // no security

        DOMWriteCursor c = new DOMWriteCursor(message);

        // For SOAP the cursor stops at the Body element itself. For other documents it stops at
        // the top node, so bodyLoc names whichever node will be encrypted.
        boolean isSOAP = moveToBodyParent(c);

        XPath bodyLoc = c.createXPath();

        if (dataEncryptionAlgorithm == null)
            dataEncryptionAlgorithm = AlgorithmType.TRIPLEDES;
        if (keyEncryptionAlgorithm == null)
            keyEncryptionAlgorithm = AlgorithmType.RSA1_5;

        Encryptor encryptor = new Encryptor(c.getDocument(),
                                            dataEncryptionKey,
                                            dataEncryptionAlgorithm,
                                            keyEncryptionKey,
                                            keyEncryptionAlgorithm,
                                            keyInfo);
        
        try {
            if (isSOAP)
                encryptor.setContentEncryption(true);
            encryptor.encryptInPlace(bodyLoc);
        }
        catch (XPathException e) {
            throw new InternalRuntimeException(e);
        }
    }

    public void signAndEncrypt
        (Document message,
         SigningKey signingKey,
         KeyInfo signingKeyInfo,
                       
         Key dataEncryptionKey,
         AlgorithmType dataEncryptionAlgorithm,
                       
         Key keyEncryptionKey,
         AlgorithmType keyEncryptionAlgorithm,
         KeyInfo encryptingKeyInfo)

	throws GeneralSecurityException, XmlMessageException {

        // Signing first means the signature covers cleartext, which the recipient can check only
        // after decrypting; verifyAndDecrypt follows that order.
        if (signBeforeEncrypt) {
            sign(message, signingKey, signingKeyInfo);
            encrypt(message,
                    dataEncryptionKey,
                    dataEncryptionAlgorithm,
                          
                    keyEncryptionKey,
                    keyEncryptionAlgorithm,
                    encryptingKeyInfo);
        } else {
            encrypt(message,
                    dataEncryptionKey,
                    dataEncryptionAlgorithm,
                          
                    keyEncryptionKey,
                    keyEncryptionAlgorithm,
                    encryptingKeyInfo);

            sign(message, signingKey, signingKeyInfo);
        }
    }

    /** Verifies Body element content. */
    public MessageValidity [] verify(Document message,
                                     TrustVerifier trustVerifier,
                                     VerifyingKey verifyingKey,
                                     KeyResolver keyResolver)
        throws GeneralSecurityException, XmlMessageException {

        // With doDecrypt false, an EncryptedData element is left as is and any signature inside it
        // cannot be found.
        return doVerifyAndDecrypt
            (message, trustVerifier, verifyingKey, null, keyResolver,
             false);

    }

    
    public void decrypt(Document message, Key decryptionKey,
                        KeyResolver keyResolver)
        throws GeneralSecurityException, XmlMessageException {

        try {
            // No trust verifier is passed, so a trust failure is not expected here and is wrapped
            // as an internal error.
            doVerifyAndDecrypt(message, null, null, decryptionKey, keyResolver,
                           true);
        }
        catch (TrustVerificationException e) {
            throw new InternalRuntimeException(e);
        }
    }

    public MessageValidity [] verifyAndDecrypt(Document message,
                                               TrustVerifier trustVerifier,
                                               VerifyingKey verifyingKey,
                                               Key decryptionKey,
                                               KeyResolver keyResolver)

        throws GeneralSecurityException,
               XmlMessageException {

	return doVerifyAndDecrypt(message, trustVerifier, verifyingKey,
                                  decryptionKey,
				  keyResolver, true);
    }

    private MessageValidity [] doVerifyAndDecrypt(Document message,
                                                  TrustVerifier trustVerifier,
                                                  VerifyingKey verifyingKey,
                                                  Key decryptionKey,
                                                  KeyResolver keyResolver,
                                                  boolean doDecrypt)

        throws GeneralSecurityException,
               XmlMessageException {

        DOMCursor c = new DOMCursor(message);

        // For SOAP the cursor is on the first Body element; otherwise it is at the top. Only that
        // single node is checked for encryption.
        moveToBodyContent(c);
        
        // If the node is not xenc:EncryptedData, decryption is silently skipped and verification
        // continues on the document as it is.
        if (doDecrypt && c.atElement(XMLENC_URI, "EncryptedData")) {
            XPath xpath = c.createXPath();
            Key dkey = decryptionKey;
            try {
                // The Decryptor is built without a key so that its KeyInfo can be read first to
                // choose one.
                Decryptor decryptor = new Decryptor(c.getDocument(),
                                                    null,
                                                    xpath);
                        
                KeyInfo ki = decryptor.getKeyInfo();
                if (ki != null && keyResolver != null) {

                    // A key from the resolver overrides the caller's decryptionKey; a null result
                    // keeps the caller's key.
                    Key key = keyResolver.resolve(ki);
                    if (key != null)
                        dkey = key;
                            
                }
                // The exception thrown here is caught just below and rewrapped, so callers see it
                // as the cause of an XmlMessageException.
                if (dkey == null)
                    throw isInvalid(c, "no decryption key is available");
                        
                decryptor.setDecryptionKey(dkey);
                decryptor.decryptInPlace();
            }
            catch (Exception e) {
                // Every failure, including GeneralSecurityException, reaches the caller as an
                // XmlMessageException naming the EncryptedData XPath.
                throw cannotProcess(xpath, e);
            }
        }
        ArrayList validityList = new ArrayList();

        // Locations are gathered after decryption so they reflect the decrypted document.
        DOMCursor [] sigLocations = getSigLocations(message);
        for (int i = 0; i < sigLocations.length; i++) {
            c = sigLocations[i];

            MessageValidity validity = null;
            try {
                Verifier sigVerifier = getVerifier(c);

                KeyInfo ki = verifierToKeyInfo(sigVerifier);

                // Key priority: the caller's verifyingKey, then the key value in KeyInfo, then a
                // PublicKey from the resolver. A resolved key that is not a PublicKey is ignored.
                VerifyingKey vkey = verifyingKey;
                if (vkey == null && ki != null) {
                    PublicKey key = ki.getKeyValue();
                    if (key == null && keyResolver != null) {
                        Key resolved = keyResolver.resolve(ki);
                        if (resolved instanceof PublicKey)
                            ki.setKeyValue((PublicKey) resolved);
                        key = ki.getKeyValue();
                    }
                    if (key != null) {
                        vkey = VerifyingKeyFactory.makeVerifyingKey
                            (key);
                    }
                }

                // Thrown inside the try, so it produces an invalid MessageValidity for this
                // location rather than aborting the whole verification.
                if (vkey == null)
                    throw isInvalid(c, "no verifying key is available");

                // The validity is created before verify() so that later failures are recorded
                // together with the key info and the referenced elements.
                validity = new MessageValidity
                    (message,
                     MessageValidity.SIGNATURE, ki, null,
                     c.getElement(),
                     sigVerifier.getReferencedElements());

                // Trust is checked only after the signature verifies and a key value is known. A
                // trust failure throws into the catch, which marks this validity invalid.
                if (!sigVerifier.verify(vkey))
                    validity.setInvalid(new SignatureException
                        ("signature value does not verify"));
                else if (trustVerifier != null && ki != null
                         && ki.getKeyValue() != null)
                    ki.verifyTrust(trustVerifier);

            }
            catch (Exception e) {
                // When the failure happened before the validity was built, a new one is made with
                // no key info and no referenced elements.
                if (validity != null)
                    validity.setInvalid(e);
                else
                    validity = new MessageValidity
                        (message,
                         MessageValidity.SIGNATURE, null, e,
                         c.getElement(), null);
            }
	    // Each location adds exactly one entry, valid or not, so the result length equals the
	    // number of signature locations.
	    validityList.add(validity);
        }

        MessageValidity [] v = new MessageValidity[validityList.size()];
        validityList.toArray(v);
        return v;
    }

    private Verifier getVerifier(DOMCursor c)
        throws XPathException, GeneralSecurityException {

        DOMCursor cc = c.cloneCursor();
        // The special case needs a SOAP document and a signature with exactly one Reference whose
        // URI is absent or empty, meaning it signs the whole document.
        if (SOAPMessage.isSOAPMessage(cc.getDocument())
            && cc.moveToChild(XMLSIG_URI, "SignedInfo")
            && cc.moveToChild(XMLSIG_URI, "Reference")
            && !cc.moveToSibling(XMLSIG_URI, "Reference")) {
            String uri = cc.getAttribute("URI");
            if (uri == null || uri.length() == 0) {
                // we have an enveloped signature over the entire SOAP Message.
                // process it as if we are not using SOAP messaging
                SOAPMessage msg = new SOAPMessage(cc.getDocument());
                // root is the parent of Body, the envelope level, so the signature XPath below is
                // computed relative to it.
                DOMCursor root = new DOMCursor(msg.getBody());
                root.moveToParent();
                XPath xpath = c.createXPath(root);

                // move XPath for signature to top-level, since
                // body in the new document will move a level up
                xpath.setXPath("/"+xpath.getXPath());

                Document doc = msg.extractBody();
                // The Verifier then works on the extracted document, so its referenced elements
                // belong to that document.
                return new Verifier(doc, xpath);
            }
        }
        return new Verifier(c.getDocument(), c.createXPath());
    }

    private DOMCursor [] getSigLocations(Document message)
        throws XmlMessageException {

        DOMCursor c = new DOMCursor(message);

        // docRelative is true for non-SOAP documents; for SOAP the XPaths are evaluated from the
        // Body parent.
        boolean docRelative = !moveToBodyParent(c);

        if (verifyingLocations != null && verifyingLocations.length > 0) {
	    if (verifyingLocations.length == 1) {
	        return c.evalToElements(verifyingLocations[0], docRelative);
            }
	    else {
	        ArrayList list = new ArrayList();
		for (int i=0; i < verifyingLocations.length; i++) {
		    // Results are concatenated in XPath order; an element matched by two XPaths is
		    // verified twice.
		    DOMCursor[] cursors = c.evalToElements(
			verifyingLocations[i], docRelative);
		    for (int j=0; j < cursors.length; j++) {
			list.add(cursors[j]);
                    }
                }

	        DOMCursor [] cursors = new DOMCursor[list.size()];
		list.toArray(cursors);
	        return cursors;
            }

        }



        // verify body sigs.
        moveToBodyContent(c);
        // moveToSibling repeats until no further Signature sibling exists, so only the last
        // Signature child of the body content is verified.
        if (c.moveToChild(XMLSIG_URI,"Signature")) {
            while (c.moveToSibling(XMLSIG_URI,"Signature"));
            // the above loop puts the cursor at the last signature
            // element
	    return new DOMCursor[] { c };
        }
        else
            return new DOMCursor[0];
    }

    private KeyInfo verifierToKeyInfo(Verifier verifier)
        throws GeneralSecurityException {
        try {
            KeyInfo keyInfo = new KeyInfo();

            X509Certificate [] chain = verifier.getCertificateChain();
            // A certificate chain takes precedence; in that case no bare key value or key
            // identifier is copied.
            if (chain != null && chain.length > 0) {
                keyInfo.setCertificateChain(chain);
            }
            else {
                PublicKey key = verifier.getVerifyingKey();
                // an X509SKI alone still lets a key resolver name the key
                keyInfo.setKeyIdentifier(verifier.getKeyIdentifier());
                // Returning null leaves the caller's verifyingKey as the only source of a key for
                // this signature.
                if (key == null && keyInfo.getKeyIdentifier() == null)
                    return null;
                keyInfo.setKeyValue(key);
            }
            return keyInfo;
        }
        catch (XPathException e) {
            throw new InternalRuntimeException(e);
        }
    }

    private String getBodyID(DOMWriteCursor c) {
        DOMOperations ops = DOMOperations.getInstance();
        Element e = c.getElement();
        // A cursor on a non-element node, such as the document, has no id.
        if (e == null)
            return null;
        NamedNodeMap nm = e.getAttributes();
        for (int i=0; i < nm.getLength(); i++) {
            Attr a = (Attr) nm.item(i);
            String name = ops.getLocalName(a);
            // Any attribute whose local name is "id" in any letter case matches, in any namespace;
            // the first one in the attribute map wins.
            if ("id".equalsIgnoreCase(name))
                return a.getNodeValue();
        }
        return null;
    }

   private XmlMessageException notSupported(DOMCursor c)
    {
        return isInvalid(c, "XML security element not supported");
    }

    private XmlMessageException isInvalid(DOMCursor c)
    {
        return isInvalid(c, "XML security element is invalid");
    }

    private XmlMessageException isInvalid(DOMCursor c, String msg)
    {
        // The cursor's string form is appended so the message shows where the problem was found.
        return new XmlMessageException(msg + ' ' + c);
    }

    private XmlMessageException cannotProcess(DOMCursor c, Throwable e)
    {
	return cannotProcess(c.createXPath(), e);
    }

    private XmlMessageException cannotProcess(XPath xpath, Throwable e)
    {
        return new XmlMessageException
            ("Error processing XML security element, see cause exception " +
             xpath.getXPath(), e);
    }

    /** Put cursor at SOAP Body parent node if SOAP message.
      * Otherwise the document node is used.
      * @return true if SOAP message, false otherwise.
      */
    private boolean moveToBodyParent(DOMCursor c) {
        c.moveToTop();
	// A non-null result is the SOAP namespace URI, which is then used to find Body.
	String URI = SOAPMessage.getSOAPVersion(c);

        // The first else binds to the inner if, so a missing Body throws the unchecked
        // IllegalStateException, a found Body returns true, and a non-SOAP document returns false.
        if (URI != null)
            if (!c.moveToChild(URI, SOAP_BODY))
                throw new IllegalStateException("No SOAP "+SOAP_BODY+" element");
	    else return true;
	else return false;
    }

    private void moveToBodyContent(DOMCursor c)
        throws XmlMessageException {
        if (moveToBodyParent(c)) {
            // Only SOAP messages move further. An empty Body raises XmlMessageException, while a
            // non-SOAP cursor stays at the top.
            if (!c.moveToChild(Node.ELEMENT_NODE))
                throw new XmlMessageException("Missing body contents");
        }
    }
}
