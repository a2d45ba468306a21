package com.fentelor.xmlenc;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.elements.CipherData;
import com.fentelor.xmlenc.elements.EncryptedKey;
import com.fentelor.xmlenc.elements.EncryptionMethod;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decrypts an <code>xenc:EncryptedData</code> of a document in place,
 * putting back the element or content it holds.
 */
public class Decryptor {

    private static final String uri = Namespaces.XMLENC.getUri();

    private Key decryptionKey;
    private DOMCursor cursor;
    private AlgorithmType algorithm;
    private EncryptedKey encryptedKey;
    private KeyInfo keyInfo;
    private CipherData cipherData;

    /**
     * Reads the EncryptedData at the location.
     *
     * @param decryptionKey key that decrypts the EncryptedKey if there is
     * one, else the data; may be set later.
     * @throws XPathException if there is no EncryptedData at the location.
     * @throws ElementException if the EncryptedData cannot be read.
     */
    public Decryptor(Document document, Key decryptionKey, XPath location)
        throws XPathException, ElementException {
        this.decryptionKey = decryptionKey;
        cursor = new DOMCursor(document);
        // The location must match, and the node there must be an EncryptedData in the XML
        // Encryption namespace.
        if (!cursor.moveToXPath(location) || !cursor.atElement(uri, "EncryptedData"))
            throw new XPathException("no EncryptedData at " + location);
        algorithm = EncryptionMethod.fromXml(cursor).getAlgorithmType();
        // A clone, so moving into KeyInfo leaves cursor on the EncryptedData for CipherData below.
        DOMCursor c = cursor.cloneCursor();
        if (c.moveToChild(Namespaces.XMLSIG.getUri(), "KeyInfo")) {
            // A null result means the KeyInfo holds no EncryptedKey, and the KeyInfo itself is
            // read instead.
            encryptedKey = (EncryptedKey) new EncryptedKey().fromXml(c);
            keyInfo = (encryptedKey != null) ? encryptedKey.getKeyInfo()
                : com.fentelor.xmlsig.elements.KeyInfo.fromXml(c).getKeyInfo();
        }
        cipherData = CipherData.fromXml(cursor);
    }

    /**
     * @return the key information of the EncryptedKey if there is one, else
     * of the EncryptedData; null if there is none.
     */
    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    /**
     * @param decryptionKey key that decrypts the EncryptedKey if there is one, else the data.
     */
    public void setDecryptionKey(Key decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    /**
     * Decrypts and replaces the EncryptedData with the element or content it holds.
     *
     * @throws GeneralSecurityException if the data cannot be decrypted.
     * @throws IOException if the plaintext is not well-formed XML.
     */
    public void decryptInPlace() throws GeneralSecurityException, IOException {
        // Without an EncryptedKey, the given key decrypts the data directly.
        Key key = decryptionKey;
        if (encryptedKey != null) {
            // The given key unwraps the EncryptedKey, and the unwrapped key decrypts the data.
            encryptedKey.setDecryptionKey(decryptionKey);
            encryptedKey.decrypt();
            key = encryptedKey.getDecryptedKey();
        }
        byte[] data = Base64.decode(cipherData.getEncryptedValue());
        Cipher c = Cipher.getInstance(algorithm.getJceAlgorithm());
        // The first block of the decoded data is the IV. With 8-byte Triple DES blocks, 40 bytes
        // are an 8-byte IV and 32 bytes of ciphertext.
        int size = c.getBlockSize();
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, size));
        byte[] plain = c.doFinal(data, size, data.length - size);
        // The last byte counts the pad bytes, itself included, and must be from 1 to the block
        // size. For example, 5 bytes of text in an 8-byte block end with 3 pad bytes, the last
        // being 3. An empty plaintext gives 0 and is rejected.
        int pad = (plain.length > 0) ? plain[plain.length - 1] & 0xff : 0;
        if (pad < 1 || pad > size)
            throw new BadPaddingException("bad XML Encryption padding");

        // parsed in a wrapper that declares the namespaces in scope here
        StringBuffer xml = new StringBuffer("<wrapper");
        // The namespaces in scope at the EncryptedData are declared on the wrapper, so prefixes in
        // the decrypted XML resolve.
        for (Iterator i = cursor.getNamespaces().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String prefix = (String) e.getKey();
            // & and " are escaped because each value sits in double quotes.
            xml.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"")
               .append(((String) e.getValue()).replace("&", "&amp;").replace("\"", "&quot;")).append('"');
        }
        // The pad bytes are cut off before the bytes are decoded as UTF-8.
        xml.append('>').append(new String(plain, 0, plain.length - pad, StandardCharsets.UTF_8)).append("</wrapper>");
        // false keeps whitespace-only text nodes of the decrypted content.
        Element wrapper = ResourceFactory.getXMLResource().parseXML(new StringReader(xml.toString()), false)
            .getDocumentElement();

        Element ed = cursor.getElement();
        Node parent = ed.getParentNode();
        // Taken before removal, so the content lands where the EncryptedData was; a null next
        // appends at the end.
        Node next = ed.getNextSibling();
        parent.removeChild(ed);
        // The plaintext may be several nodes. Each is copied into the target document before next,
        // so their order is kept.
        for (Node n = wrapper.getFirstChild(); n != null; n = n.getNextSibling())
            parent.insertBefore(ed.getOwnerDocument().importNode(n, true), next);
    }
}
