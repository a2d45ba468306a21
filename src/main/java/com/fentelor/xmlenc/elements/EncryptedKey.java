package com.fentelor.xmlenc.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlsig.elements.KeyInfo;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Models the <code>EncryptedKey</code> element.
 */
public class EncryptedKey extends ElementImpl implements ElementExtension {
  /**
   *	Static instance-- provided so polymorphic methods may be used
   */
  static EncryptedKey INSTANCE = new EncryptedKey();

  //name of element
  private static String name = "EncryptedKey";
  private static String prefix = Namespaces.XMLENC.getPrefix();
  private static String uri = Namespaces.XMLENC.getUri();

  //array of prefix, uri
  private static String[] ns = { prefix, uri };

  // Show XML during progress
  private static final boolean DUMP = false;

  // Stuff used during encryption and decryption
  private Key encryptionKey;
  private Key decryptionKey;
  private Key keyToEncrypt;


  // Children of <EncryptedKey> element
  private EncryptionMethod encryptionMethod;
  private KeyInfo keyInfo;
  private CipherData cipherData;

  // Instance variables
  private DOMCursor cursor;

  /**
   * Constructor
   */
  public EncryptedKey() {
    this.encryptionMethod = new EncryptionMethod();
    this.keyInfo = new KeyInfo();
    this.cipherData = new CipherData();
  }

  /**
   * Constructor.
   * @param encryptionMethod child element
   * @param keyInfo child element
   * @param cipherData child element
   */
  public EncryptedKey(EncryptionMethod encryptionMethod,
		      KeyInfo keyInfo,
		      CipherData cipherData) {
    this.encryptionMethod = encryptionMethod;
    this.keyInfo = keyInfo;
    this.cipherData = cipherData;
  }

  /**
   *	Set the <code>Key</code> that will be used to encrypt the key
   *	@param encryptionKey <code>Key</code> to use for encryption
   */
  public void setEncryptionKey(Key encryptionKey) {
    this.encryptionKey = encryptionKey;
  }

  /**
   *	Set the <code>Key</code> that will be used to decrypt the key
   *	@param decryptionKey <code>Key</code> to use for decryption
   */
  public void setDecryptionKey(Key decryptionKey) {
    this.decryptionKey = decryptionKey;
  }

  /**
   *	Set the <code>Key</code> that will be encrypted
   *	@param keyToEncrypt <code>Key</code> to encrypt
   */
  public void setKeyToEncrypt(Key keyToEncrypt) {
    this.keyToEncrypt = keyToEncrypt;
  }

  /**
   *	Get the <code>Key</code> that was encrypted
   *	@return <code>Key</code> that was encrypted
   */
  public Key getDecryptedKey() {
    // Before decrypt() this is whatever setKeyToEncrypt() stored. After it, it is the recovered
    // key.
    return this.keyToEncrypt;
  }

  public void setCursor(DOMCursor cursor) {
    this.cursor = cursor.cloneCursor();
  }

  /**
   * Sets the <code>com.fentelor.xmlsig.KeyInfo</code> of the encrypted key.
   * The "xmlsig." package provides support for KeyInfo elements.
   * @param keyInfo key info wrapper around xmlsig.KeyInfo
   */
  public void setKeyInfo(com.fentelor.xmlsig.KeyInfo keyInfo) {
    // Wraps the given KeyInfo, replacing any earlier child.
    this.keyInfo = new KeyInfo(keyInfo);
  }

  /**
   * Returns the <code>com.fentelor.xmlsig.KeyInfo</code> of the encrypted key.
   * The "xmlsig" package provides support for KeyInfo elements.
   * @return key info element
   */
  public com.fentelor.xmlsig.KeyInfo getKeyInfo() {
    // Null when the element was parsed without an optional KeyInfo child.
    if (this.keyInfo != null) {
      return this.keyInfo.getKeyInfo();
    } else {
      return null;
    }
  }

  /**
   *	Causes the key to be encrypted using the specified algorithm
   *	and the encryption key. Results are stored in the
   *	EncryptionMethod and CipherData child elements.
   *	@param algorithmType type of algorithm that we are using
   */
  public void encrypt(AlgorithmType algorithmType)
    throws NoSuchAlgorithmException, IllegalArgumentException {

    // Only RSA1_5 is accepted for key transport. Other types are rejected before any key is
    // touched.
    if (algorithmType != AlgorithmType.RSA1_5) {
      throw new IllegalArgumentException("AlgorithmType must be RSA1_5 for key encryption");
    }

    String cipherName = algorithmType.getJceAlgorithm();
    String encryptedVal = null;

    try {

      byte[] dec = keyToEncrypt.getEncoded();

      Cipher c = getCipher(cipherName);
      c.init(Cipher.ENCRYPT_MODE, encryptionKey);
      encryptedVal = Base64.encode(c.doFinal(dec));

    } catch (NoSuchAlgorithmException e) {
      // NoSuchAlgorithmException is rethrown as IllegalArgumentException, despite the throws
      // clause.
      throw new IllegalArgumentException(e.toString());
    } catch (Exception e) {
      throw new IllegalArgumentException("Probable mismatch of key with algorithm: " + e);
    }

    //store the encrypted data in the child elements
    encryptionMethod.setAlgorithmType(algorithmType);
    cipherData.setEncryptedValue(encryptedVal);

  }

  private Key convertToKey(byte[] b) {
    // The recovered bytes are always wrapped as a DESede secret key, whatever algorithm the
    // encrypted key used.
    return new SecretKeySpec(b, "DESede");
  }


  /**
   *	Causes the key to be decrypted using the algorithm specified
   *	in the EncryptedKey and the decryption key. The result is
   *	available from <code>getDecryptedKey()</code>.
   */
  public void decrypt()
    throws NoSuchAlgorithmException {

    AlgorithmType algorithmType = encryptionMethod.getAlgorithmType();
    String cipherName = algorithmType.getJceAlgorithm();

    if (Debug.getLevel() >= Debug.ALL) {
      Debug.out("Decrypting using cipher: " + cipherName, Debug.ALL);
    }

    try {

      byte[] enc = Base64.decode(cipherData.getEncryptedValue());

      Cipher c = getCipher(cipherName);
      c.init(Cipher.DECRYPT_MODE, decryptionKey);
      keyToEncrypt = convertToKey(c.doFinal(enc));

    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e.toString());
    } catch (Exception e) {
      throw new IllegalArgumentException("Probable mismatch of key with algorithm: " + e);
    }

  }

  private static boolean hasBouncyCastle() {
    return Security.getProvider("BC") != null;
  }

  private static boolean hasChrysalis() {
    return Security.getProvider("LunaJCEProvider") != null;
  }

  /**
   * Returns true only when this call inserted the provider. It returns false if the provider was
   * already present or its class is missing.
   */
  private static boolean installBouncyCastle() {
    boolean ok = false;
    try {

      if (!hasBouncyCastle()) {
	Class bouncyCastleClass =
	    Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
	Provider bouncyCastle = (Provider) bouncyCastleClass.newInstance();
	// Position 2 keeps the first-ranked provider ahead of Bouncy Castle.
	Security.insertProviderAt(bouncyCastle, 2);
	ok = true;
      }

    } catch (ClassNotFoundException ignore) {
      // Nothing, ain't there
    } catch (IllegalAccessException ignore) {
      // The default BC provider is public, so this is not expected
    } catch (InstantiationException ignore) {
      // The default BC provider is public, so this is not expected
    }
    return ok;
  }

  private static void removeBouncyCastle() {
    Security.removeProvider("BC");
  }

  public static Cipher getCipher(String cipherName)
    throws NoSuchAlgorithmException {

    // The provider is removed in the finally block only if this call added it, so a Bouncy Castle
    // installed by others stays.
    boolean weInstalledBouncyCastle = false;
    try {
      try {

	if (!hasBouncyCastle()) {
	  weInstalledBouncyCastle = installBouncyCastle();
	}

	// With BC or Chrysalis, request RSA with explicit PKCS1 padding
	if ((hasBouncyCastle() || hasChrysalis()) && "RSA".equals(cipherName)) {
	  cipherName = "RSA/ECB/PKCS1PADDING";
	}

	return Cipher.getInstance(cipherName);

      } catch (NoSuchAlgorithmException nsae) {
	throw nsae;
      } catch (NoSuchPaddingException nspe) {
	throw new NoSuchAlgorithmException(nspe.toString());
      }
    } finally {
      if (weInstalledBouncyCastle) {
	removeBouncyCastle();
      }
    }
  }

  /**
   * Children are read in schema order: EncryptionMethod, optional KeyInfo, CipherData. This
   * matches the order toXml() writes.
   */
  public static EncryptedKey fromXmlStatic(DOMCursor c)
    throws ElementException {

    // Works on a clone, so the caller's cursor is not moved by the child traversal.
    c=c.cloneCursor();

    c.moveToChild(uri, name);

    //get EncryptionMethod child element
    EncryptionMethod encryptionMethod = EncryptionMethod.fromXml(c);

    //get optional KeyInfo child element
    KeyInfo keyInfo = null;
    if (KeyInfo.isAnElementIn(c)) {
      keyInfo = KeyInfo.fromXml(c);
    }

    //get CipherData child element
    CipherData cipherData = CipherData.fromXml(c);

    //construct the element
    return new EncryptedKey(encryptionMethod,
				      keyInfo,
				      cipherData);
  }

  /**
   *	Returns a correct instance of this Element based on the input DOM structure,
   *	or null if the cursor has no <code>EncryptedKey</code> child.
   *	This method of construction requires that an application obtain an "empty"
   * instance and then invoke this method, so that polymorphic methods may be used.
   *	@param c input DOM structure
   * @return a correct instance of this Element based on the input DOM structure
   */
  public ElementExtension fromXml(DOMCursor c)  {
    try {
      // Probes for the child and steps back, because fromXmlStatic() moves to the child itself.
      if (c.moveToChild(uri, name)) {
	c.moveToParent();
	return fromXmlStatic(c);
      } else {
	return null;
      }
    } catch (ElementException e) {
      // Parse errors become unchecked exceptions, since this method declares none.
      throw new IllegalArgumentException(e.toString());
    }
  }

  /**
   *	Renders this Element's POJO model into the underlying w3c DOM document being
   * shared by the application.
   *	@param w DOM write cursor
   */
  public void toXml(DOMWriteCursor w) {

    w = w.addUnder(uri, prefix, name);

    //construct the dom data
    encryptionMethod.toXml(w);

    //construct the optional data
    if (keyInfo != null){
      keyInfo.toXml(w);
    }

    //construct the cipher data
    cipherData.toXml(w);
  }

}
