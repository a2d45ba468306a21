/*
 * Round-trip tests of XML Encryption. Encryptor replaces XPath-selected elements, or their
 * content, with EncryptedData. When an RSA public key is given it also wraps the Triple DES data
 * key with RSA 1.5. Decryptor undoes each one with either the RSA private key or the DES key
 * directly. Keys are made once per class. Documents are compared in canonical form taken before
 * encryption and after decryption, so only content differences count. Other cases check key lookup
 * by SKI, a wrong key, shortened ciphertext and the resolver's handling of repeated entries.
 */
package com.fentelor.xmlenc;

import static org.junit.jupiter.api.Assertions.*;

import com.fentelor.c14n.Canonicalizer;
import com.fentelor.c14n.CanonicalizerFactory;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelrovik.verifier.TestKeys;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class EncryptorDecryptorTest {

    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    static PrivateKey key;
    /**
     * The CA's private key: a different RSA key, used to make unwrapping fail.
     */
    static PrivateKey otherKey;
    static X509Certificate[] chain;
    /**
     * The one Triple DES data key shared by all tests, wrapped or used directly.
     */
    static Key desKey;

    @BeforeAll
    static void keys(@TempDir File dir) throws Exception {
        TestKeys keys = new TestKeys(dir);
        keys.ca("ca");
        chain = keys.leaf("me", "ca");
        key = keys.privateKey("me");
        otherKey = keys.privateKey("ca");
        desKey = KeyGenerator.getInstance("DESede").generateKey();
    }

    static Document parse(String xml) throws Exception {
        return ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * Canonical UTF-8 text, so attribute order, quoting and entity forms do not affect the
     * before/after comparison.
     */
    static String c14n(Document doc) throws Exception {
        return new String(CanonicalizerFactory.getInstance(Canonicalizer.NORMAL).canonicalize(doc, null), "UTF-8");
    }

    /** The CipherValue of the data, the last in the document. */
    static Element dataCipherValue(Document doc) {
        // Under the XML Encryption layout the wrapped key's CipherValue sits in KeyInfo ahead of
        // CipherData, so the data's value is the last one.
        NodeList all = doc.getElementsByTagNameNS(XENC, "CipherValue");
        return (Element) all.item(all.getLength() - 1);
    }

    @Test
    void elementAndContentRoundTrip() throws Exception {
        Document doc = parse("<a xmlns:p='urn:p'><p:b p:att='1'>secret1</p:b>"
                             + "<c>secret2 <p:x/> &amp; more</c><d>secret3</d></a>");
        String before = c14n(doc);
        Encryptor enc = new Encryptor(doc, desKey, AlgorithmType.TRIPLEDES,
                                      chain[0].getPublicKey(), AlgorithmType.RSA1_5, null);
        enc.encryptInPlace(new XPath("/*/*[1]"));
        // the CipherValue is the IV then the CBC ciphertext (PKCS#5 padding is a valid XML Encryption padding)
        byte[] value = Base64.getMimeDecoder().decode(dataCipherValue(doc).getTextContent());
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // The first 8 octets are the IV, one Triple DES block; the rest is ciphertext.
        c.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(value, 0, 8));
        // The inherited prefix declaration is written onto p:b, so the encrypted octets stand
        // alone outside their parent.
        assertEquals("<p:b xmlns:p=\"urn:p\" p:att=\"1\">secret1</p:b>",
                     new String(c.doFinal(value, 8, value.length - 8), "UTF-8"));

        // From here only the children of the selected element are encrypted; c itself stays, which
        // the Content type check relies on.
        enc.setContentEncryption(true);
        enc.encryptInPlace(new XPath("/*/*[2]"));
        // With no key-transport key, only desKey can decrypt this part.
        new Encryptor(doc, desKey, AlgorithmType.TRIPLEDES, null, null, null).encryptInPlace(new XPath("/*/*[3]"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResourceFactory.getXMLResource().publish(doc, out);
        assertFalse(out.toString("UTF-8").contains("secret"));
        assertEquals(XENC + "Element", ((Element) doc.getDocumentElement().getFirstChild()).getAttribute("Type"));
        assertEquals(XENC + "Content", ((Element) doc.getElementsByTagName("c").item(0).getFirstChild()).getAttribute("Type"));

        new Decryptor(doc, key, new XPath("/*/*[1]")).decryptInPlace();
        // Selects the EncryptedData inside c, not c, because content encryption left c in place.
        new Decryptor(doc, key, new XPath("/*/*[2]/*")).decryptInPlace();
        new Decryptor(doc, desKey, new XPath("/*/*[3]")).decryptInPlace();
        // Equal canonical text shows the prefix, attribute, child element and escaped ampersand
        // all came back.
        assertEquals(before, c14n(doc));
    }

    @Test
    void keyResolvedFromX509SKIAndWhatBreaksDecryption() throws Exception {
        Document doc = parse("<a><b>secret</b></a>");
        String before = c14n(doc);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCertificateChain(chain);
        new Encryptor(doc, desKey, AlgorithmType.TRIPLEDES, chain[0].getPublicKey(), AlgorithmType.RSA1_5, keyInfo)
            .encryptInPlace(new XPath("/*"));
        // the key is named by its X509SKI alone
        Element data = (Element) doc.getElementsByTagNameNS(DS, "X509Data").item(0);
        // Setting null text removes every child of X509Data, so only the SKI added next can name
        // the key.
        data.setTextContent(null);
        data.appendChild(doc.createElementNS(DS, "ds:X509SKI"))
            .setTextContent(Base64.getEncoder().encodeToString(KeyInfo.getSKIExtension(chain[0])));

        X509KeyResolver resolver = new X509KeyResolver(false);
        // Resolving matches the SKI to chain[0] and returns key; the Decryptor's KeyInfo then
        // carries the full chain.
        resolver.putKey(key, chain);
        // Null key for now; the key is set with setDecryptionKey before decrypting.
        Decryptor d = new Decryptor(doc, null, new XPath("/*"));
        assertEquals(key, resolver.resolve(d.getKeyInfo()));
        assertArrayEquals(chain, d.getKeyInfo().getCertificateChain());

        d.setDecryptionKey(otherKey);
        // Unwrapping with the CA's key is expected to fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, d::decryptInPlace);

        // one block fewer: the last octet left is plaintext, not a pad length
        Element cipherValue = dataCipherValue(doc);
        String good = cipherValue.getTextContent();
        byte[] bytes = Base64.getMimeDecoder().decode(good);
        // Example: <b>secret</b> is 13 octets, padded to 16, plus an 8-octet IV gives 24; cutting
        // 8 leaves the IV and one block.
        cipherValue.setTextContent(Base64.getEncoder().encodeToString(Arrays.copyOf(bytes, bytes.length - 8)));
        assertThrows(BadPaddingException.class, () -> new Decryptor(doc, key, new XPath("/*")).decryptInPlace());

        // Restoring the value and decrypting to the original shows the failed attempts left the
        // document unchanged.
        cipherValue.setTextContent(good);
        new Decryptor(doc, key, new XPath("/*")).decryptInPlace();
        assertEquals(before, c14n(doc));
    }

    /** A version 1 certificate: it has no SKI extension, so the resolver finds it by its encoding. */
    static final String V1_CERT =
        "MIIBFjCBvQIUBnluMfvNAsUvvOXX5A/6r3wURh8wCgYIKoZIzj0EAwIwDTELMAkGA1UEAwwCdjEwIBcNMjYxMjEyMjIyNTM4"
        + "WhgPMjEyNjExMTgyMjI1MzhaMA0xCzAJBgNVBAMMAnYxMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEi68+VKTdowMWEJf8"
        + "NY6ohxtcsp6BWDqaiae2NUpmX87g/j1rCJK6l0HyT7FZPK1YuTBro6ox28mVinxJzZGVJTAKBggqhkjOPQQDAgNIADBFAiBl"
        + "X4+DzjRPucYIROT2haf2EWBj/9btD/3LNQTkhAdoOgIhAPNuTXlnKkY6555+aEoxfQW5E+36cq++/W0hxJ08vj0k";

    @Test
    void certificateAddedAfterItsKeyKeepsTheKey() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(V1_CERT)));
        X509KeyResolver resolver = new X509KeyResolver(false);
        // The key is registered first, then the same certificate on its own; the later call must
        // not replace the key mapping.
        resolver.putKey(key, new X509Certificate[] {cert});
        resolver.putCertificate(cert);
        KeyInfo keyInfo = new KeyInfo();
        // KeyInfo carries the certificate itself, so resolution goes by its encoding.
        keyInfo.setCertificate(cert);
        assertEquals(key, resolver.resolve(keyInfo));
    }
}
