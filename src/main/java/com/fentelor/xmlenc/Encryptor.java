package com.fentelor.xmlenc;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.util.InternalRuntimeException;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.elements.CipherData;
import com.fentelor.xmlenc.elements.EncryptedKey;
import com.fentelor.xmlenc.elements.EncryptionMethod;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Encrypts an element of a document, or its content, in place: it is
 * replaced by an <code>xenc:EncryptedData</code> whose CipherValue holds the
 * IV followed by the ciphertext. The data key travels in an
 * <code>xenc:EncryptedKey</code> when a key-encryption key is given.
 */
public class Encryptor {

    /**
     * The Type attribute is built by appending "Content" or "Element" to this namespace URI.
     */
    private static final String uri = Namespaces.XMLENC.getUri();

    private Document document;
    private Key dataKey;
    private AlgorithmType dataAlgorithm;
    private Key keyEncryptionKey;
    private AlgorithmType keyEncryptionAlgorithm;
    private KeyInfo keyInfo;
    private boolean contentEncryption;

    /**
     * @param dataKey key that encrypts the data.
     * @param dataAlgorithm algorithm that encrypts the data.
     * @param keyEncryptionKey key that encrypts the data key, or null to leave it out.
     * @param keyEncryptionAlgorithm algorithm that encrypts the data key.
     * @param keyInfo key information of the key-encryption key, else of the
     * data key, or null for none.
     */
    public Encryptor(Document document, Key dataKey, AlgorithmType dataAlgorithm,
                     Key keyEncryptionKey, AlgorithmType keyEncryptionAlgorithm, KeyInfo keyInfo) {
        this.document = document;
        this.dataKey = dataKey;
        this.dataAlgorithm = dataAlgorithm;
        this.keyEncryptionKey = keyEncryptionKey;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.keyInfo = keyInfo;
    }

    /**
     * @param contentEncryption true to encrypt the content of the element
     * rather than the element itself.
     */
    public void setContentEncryption(boolean contentEncryption) {
        this.contentEncryption = contentEncryption;
    }

    /**
     * Encrypts the element at the location, or its content, in the document itself.
     *
     * @throws XPathException if the location is not found.
     */
    public void encryptInPlace(XPath location) throws XPathException, GeneralSecurityException {
        DOMWriteCursor wc = new DOMWriteCursor(document);
        if (!wc.moveToXPath(location))
            throw new XPathException("encryption location not found: " + location);

        // In content mode each child, including text and comments, is serialized in order and the
        // octets are joined. An element with no children gives an empty plaintext, which still
        // encrypts to one block of padding.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try {
            if (contentEncryption) {
                for (Node n = wc.getElement().getFirstChild(); n != null; n = n.getNextSibling())
                    ResourceFactory.getXMLResource().publish(n, plain);
            } else {
                ResourceFactory.getXMLResource().publish(wc.getElement(), plain);
            }
        } catch (IOException e) {
            throw new InternalRuntimeException(e);
        }

        // built in a document of its own, then copied over the plaintext
        DOMWriteCursor ed = new DOMWriteCursor().addUnder(uri, Namespaces.XMLENC.getPrefix(), "EncryptedData");
        // The Type tells a decryptor whether the plaintext replaces the whole element or only its
        // content.
        ed.setAttribute("Type", uri + (contentEncryption ? "Content" : "Element"));
        EncryptionMethod method = new EncryptionMethod();
        method.setAlgorithmType(dataAlgorithm);
        method.toXml(ed);
        if (keyEncryptionKey != null) {
            // This KeyInfo describes the key-encryption key, and the EncryptedKey goes inside a
            // ds:KeyInfo of the EncryptedData.
            EncryptedKey ek = new EncryptedKey(new EncryptionMethod(),
                keyInfo == null ? null : new com.fentelor.xmlsig.elements.KeyInfo(keyInfo), new CipherData());
            ek.setEncryptionKey(keyEncryptionKey);
            ek.setKeyToEncrypt(dataKey);
            ek.encrypt(keyEncryptionAlgorithm);
            ek.toXml(ed.addUnder(Namespaces.XMLSIG.getUri(), Namespaces.XMLSIG.getPrefix(), "KeyInfo"));
        } else if (keyInfo != null) {
            new com.fentelor.xmlsig.elements.KeyInfo(keyInfo).toXml(ed);
        }
        // Children come out in the order the toXml calls run: EncryptionMethod, KeyInfo,
        // CipherData. Moving a call reorders the element.
        CipherData cipherData = new CipherData();
        cipherData.setEncryptedValue(Base64.encode(encrypt(plain.toByteArray())));
        cipherData.toXml(ed);

        if (contentEncryption) {
            // The old children are removed first, so only the EncryptedData is left under the
            // element.
            wc.clear();
            wc.copyUnder(ed);
        } else {
            wc.copyOver(ed);
        }
    }

    /** @return the IV and the ciphertext of the plaintext, padded as XML Encryption says. */
    private byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(dataAlgorithm.getJceAlgorithm());
        c.init(Cipher.ENCRYPT_MODE, dataKey);
        // 1 to block size octets, the last giving their number (all do, as in PKCS#5)
        int pad = c.getBlockSize() - plain.length % c.getBlockSize();
        byte[] in = Arrays.copyOf(plain, plain.length + pad);
        Arrays.fill(in, plain.length, in.length, (byte) pad);
        // The IV is made by init and written first, so a receiver reads it from the leading octets
        // of the CipherValue.
        byte[] iv = c.getIV();
        byte[] out = Arrays.copyOf(iv, iv.length + in.length);
        // The ciphertext is written into the same array, right after the IV.
        c.doFinal(in, 0, in.length, out, iv.length);
        return out;
    }
}
