package com.fentelor.messaging;

import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlenc.KeyResolver;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.VerifyingKey;
import com.fentelor.xpath.XPath;

import java.security.GeneralSecurityException;
import java.security.Key;

import org.w3c.dom.Document;
import org.pelrovik.verifier.TrustVerifier;

/**
  * Abstraction for message security. 
  */
public interface MessageSecurity {

    /** Return a shallow clone conforming to Object.clone() semantics.
      * MessageSecurity properties are copied into the clone. First place
      * a call to super.clone(), then specialize later copied values and
      * return the result.
      *
      * @return cloned object
      */
    public MessageSecurity cloneMessageSecurity();

    /**
     Returns an array of namespaces supported for message processing.
     Some implementations may support more than one namespace within
     the same implementing class.
    */
    public String[] getSupportedNamespaces();

    /**
     Return the namespace that must be used on a particular message, or null if no namespace
     is necessary.
    */
    public String getMessageNamespace(Document message);

    /**
     Sets the preferred namespace to use when building a message, or null.
    */
    public void setPreferredNamespace(String namespace);

    /**
     Returns the currently set preferred namespace.
    */
    public String getPreferredNamespace();

    /**
     * Sets the SOAP actor that the message is intended for. The security
     * code applies whatever indirections are needed to insure
     * that the actor can process the message. Passing in a null
     * will make the message processable by any actor not explicitly
     * listed.
     * <p>
     * This method can be ignored by a Message Security implementation
     * if it is not generating or consuming SOAP messages.
     */
    public void setSOAPActor(String soapActor);

    /** Return the SOAP actor for the recipient */
    public String getSOAPActor();

    /**
     * Sets whether signing should be done before or after encryption.
     * Signing before encryption can be advantageous when message integrity
     * is stronger even than confidentiality or message integrity is not
     * required to be verified by parties outside of the message recipient. In
     * general, encrypting before signing is more secure because the
     * signing method does not have the potential to weaken the encryption.
     * @param signBeforeEncrypt if true, sign then encrypt, if false, encrypt then sign
     */
    void setSignBeforeEncrypt(boolean signBeforeEncrypt);

    /** Return true if signatures are created on the cleartext message 
      * before encryption
      */
    boolean getSignBeforeEncrypt();

    /**
     * Returns the validity interval for messages. The validity
     * interval is the amount of time for which a message
     * is valid relative to a defined even that typically is the
     * creation of a session.
     *
     * @return validity interval in milliseconds    
     */
    long getValidityInterval();

    /**
     * Sets the validity interval for messages. The validity
     * interval is the amount of time for which a message
     * is valid relative to a defined even that typically is the
     * creation of a session.
     * <p>
     * This method can be ignored by a Message Security implementation
     * if it is not generating or consuming messages with a validity
     * interval.
     *
     * @param validityMillis validity interval in milliseconds
     */
    public void setValidityInterval(long validityMillis);

    /**
     * Returns the XPath to the context node in message to place the signature
     * relative to when the signature is inserted into the doc. If
     * null is returned then a MessageSecurity implementation is free to
     * place the signature anywhere that does compromise the signature
     * algorithm. If an XPath is used, it must location a single node.
     *
     * @return XPath or null
     */    
    public XPath getSigningLocation();

    /**
     * Sets the XPath to the context node in message to place the signature
     * relative to when the signature is inserted into the document. If
     * null is set on the message then a MessageSecurity implementation is free to
     * place the signature anywhere that does compromise the signature
     * algorithm.
     * @param xpath xpath for signature. XPath must location a single node.
     */    
    public void setSigningLocation(XPath xpath);

    /**
     * Returns true when signature should be inserted before the XML
     * element at the XPath location, or false when it should be appended
     * as a child.
     *
     * @return true if it is to be inserted above element, false if it is to be appended as a child of the element.
     */    
    public boolean getSigningLocationInsertBefore();

    /**
     * Sets to true when signature should be inserted before the XML
     * element at the XPath location, or false when it should be appended
     * as a child. This defaults to false.
     *
     * @param signInsertBefore true if it is to be inserted above element, false if it is to be appended as a child of the element.
     */    
    public void setSigningLocationInsertBefore(boolean signInsertBefore);

    /**
     * Sets to true if exclusive XML canonicalization is used, or false if inclusive canonicalization is used. By default, exclusive
     * canonicalization is used.
     * @param useExclusiveC14N true if exclusive XML canonicalization, or false for inclusive XML canonicalization.
     */
    public void setUseExclusiveCanonicalization(boolean useExclusiveC14N);

    /**
     * Returns true if exclusive XML canonicalization, or false if inclusive
     * XML canonicalization will be used.
     *
     * @return true if exclusive XML canonicalization is to be used, or false if inclusive XML canonicalization is to be used
     */
    public boolean getUseExclusiveCanonicalization();

    /**
     * Returns the XPath locations that signed messages should may be found.
     * If null or length zero, then the verification method is free
     * to find the signed values anywhere in the document.
     *
     * @return array of XPaths or null
     */    
    public XPath [] getVerifyingLocations();

    /**
     * Sets the XPath locations that signatures may be found. Each XPath
     * is assumed to be absolute with respect to the entire XML document
     * including SOAP wrappers. The verifying location may the location
     * of the signature or any parent element of the signature.
     * If null or length zero, then the verification method is free
     * to find the signed values anywhere in the document.
     *
     * @param verifyingLocations array of XPaths or null
     */    
    public void setVerifyingLocations(XPath [] verifyingLocations);


    /**
     * Enables an entity to sign a message. The signed value is the
     * body section of the <code>message</code>. The signing key and chain
     * together determine the identity of the signer.
     * <p>
     * After this method call returns, the document is modified with the
     * signed XML.
     *
     * @param message XML message conforming to the MessageAPI interface
     * @param signingKey Key to sign message with.
     * @param keyInfo signing info containing key algorithm information such as
     *        certificare chain. If null the information can be automatically
     *        determined in some cases
     */

    public void sign(Document message,
                     SigningKey signingKey, KeyInfo keyInfo)
        throws GeneralSecurityException;

    /**
     * Enables an entity to encrypt a message. The data being
     * encrypted is all of the the body section in the
     * <code>message</code> object. The remote recipient
     * will need to decrypt the message using the receipient's
     * <i>private</i> key that is associated with the <i>public</i> key used
     * for encryption.
     * <p>
     * After this method call returns, the document is modified with the
     * encrypted XML.
     *
     *
     * @param message XML message conforming to the MessageAPI 
     *        interface.
     * @param dataEncryptionKey symmetric key for encrypting data
     *        if null, no encryption is done.
     */
    public void encrypt(Document message,
                        Key dataEncryptionKey,
                        AlgorithmType dataEncryptionAlgorithm,
                        Key keyEncryptionKey,
                        AlgorithmType keyEncryptionAlgorithm,
                        KeyInfo keyInfo)
        throws GeneralSecurityException;

    /**
     * Signs according to the signBeforeEncrypt flag. @see #setSignBeforeEncrypt
     *
     */
    public void signAndEncrypt
        (Document message,
         SigningKey signingKey, KeyInfo signingKeyInfo,

         Key dataEncryptionKey,
         AlgorithmType dataEncryptionAlgorithm,
                               
         Key keyEncryptionKey,
         AlgorithmType keyEncryptionAlgorithm,
         KeyInfo encryptingKeyInfo)

        throws GeneralSecurityException;

    /**
     * Verifies a signature asserted by an entity about
     * the body section of the <code>messsage</code>.
     * An entity can
     * use this method to determine if an incoming message is valid
     * and whether the signature is currently valid using a known
     * validity interval issued by the signer.

     * @param trustVerifier used to verify the validity of keys and certificates.
     *                      if null, trust is not verified.
     * @param verifyingKey key for verifying signature 
     * 
     * @return details about the signature and whether or not it is valid
     */
    public MessageValidity [] verify(Document message,
                         TrustVerifier trustVerifier,
                         VerifyingKey verifyingKey,
                         KeyResolver keyResolver)
        throws GeneralSecurityException, XmlMessageException;

    /**
     * Decrypts a message. The data being decrypted is the
     * entire contents of the "body section" of the <code>message</code> object.
     *
     * @param decryptionKey private key for decrypting message, or null
     *        if the key is to be found by the key resolver
     * @param keyResolver used to resolve encrypted keys. May be null if
     *        not needed. 
     */
    public void decrypt(Document message,
                        Key decryptionKey,
                        KeyResolver keyResolver)

        throws GeneralSecurityException,
               XmlMessageException;

    /**
     * Decrypts and verifies a message according to the signBeforeEncrypt flag.
     */
    public MessageValidity [] verifyAndDecrypt(Document message,
                         TrustVerifier trustVerifier,
                         VerifyingKey verifyingKey,
                         Key decryptionKey,
                         KeyResolver keyResolver)

        throws GeneralSecurityException,
               XmlMessageException;
}
