/*
 * Tests CustomMessageSecurity in two settings. Through SOAPMessage it signs and encrypts a body,
 * then verifies and decrypts it. On plain documents it uses configurable signing and verifying
 * locations and key resolvers. Keys are made once for the class: a leaf chain "me" issued by "ca",
 * the ca private key used as a wrong key, and a verifier that trusts only ca. secured returns
 * serialized text, so every receiving side starts by parsing real XML.
 */
package com.fentelor.messaging;

import static com.fentelor.messaging.SOAPMessageTest.parse;
import static com.fentelor.messaging.SOAPMessageTest.text;
import static org.junit.jupiter.api.Assertions.*;

import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlenc.X509KeyResolver;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.SigningKeyFactory;
import com.fentelor.xpath.XPath;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelrovik.verifier.TestKeys;
import org.pelrovik.verifier.TrustVerifier;
import org.pelrovik.verifier.X509TrustVerifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** CustomMessageSecurity through SOAPMessage and on plain documents. */
class CustomMessageSecurityTest {

    @TempDir
    static File dir;
    static X509Certificate[] chain;
    static PrivateKey key;
    static PrivateKey otherKey;
    static TrustVerifier trust;

    @BeforeAll
    static void keys() throws Exception {
        TestKeys keys = new TestKeys(dir);
        trust = new X509TrustVerifier(List.of(keys.ca("ca")));
        chain = keys.leaf("me", "ca");
        key = keys.privateKey("me");
        // The ca key does not match the leaf's public key, which is used to wrap the content key,
        // so decrypting with it fails.
        otherKey = keys.privateKey("ca");
    }

    static KeyInfo keyInfo() {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCertificateChain(chain);
        return keyInfo;
    }

    /** The published text of a SOAP message whose body is signed, then encrypted for key. */
    static String secured(String body) throws Exception {
        SOAPMessage msg = new SOAPMessage(parse(body), new CustomMessageSecurity());
        // The body is signed with the leaf key and encrypted with a fresh triple-DES key. That key
        // is wrapped with RSA1_5 under the leaf's own public key, so the leaf's private key
        // unwraps it again.
        msg.signAndEncrypt(SigningKeyFactory.makeSigningKey(key), keyInfo(),
                           KeyGenerator.getInstance("DESede").generateKey(), AlgorithmType.TRIPLEDES,
                           chain[0].getPublicKey(), AlgorithmType.RSA1_5, null);
        return text(msg.getDocument());
    }

    @Test
    void signedAndEncryptedBodyVerifiesAndDecrypts() throws Exception {
        String sent = secured("<order xmlns='urn:o' id='o1'><item>book</item></order>");
        // The encrypted message text must not contain the plain body content.
        assertFalse(sent.contains("book"), sent);

        SOAPMessage got = new SOAPMessage(parse(sent), new CustomMessageSecurity());
        // key is the RSA private key that unwraps the content key; one MessageValidity comes back
        // for the one signature.
        MessageValidity[] validity = got.verifyAndDecrypt(trust, null, key, null);
        assertEquals(1, validity.length);
        assertTrue(validity[0].isValid(got.getBody()), String.valueOf(validity[0].getReasonInvalid()));
        assertEquals("book", got.getBody().getFirstChild().getTextContent());

        // a changed body no longer verifies
        got.getBody().getFirstChild().setTextContent("car");
        // The text is changed after decryption, so checking the signature again against the
        // altered body fails.
        assertFalse(got.verify(trust)[0].isValid());
    }

    @Test
    void wrongDecryptionKeyFails() throws Exception {
        SOAPMessage got = new SOAPMessage(parse(secured("<order id='o1'>book</order>")), new CustomMessageSecurity());
        // A wrong unwrapping key raises an exception instead of producing an invalid result.
        assertThrows(XmlMessageException.class, () -> got.verifyAndDecrypt(trust, null, otherKey, null));
    }

    @Test
    void plainDocumentIsSignedWholeAndFoundAtVerifyingLocations() throws Exception {
        CustomMessageSecurity security = new CustomMessageSecurity();
        Document doc = parse("<r><item>book</item></r>");
        security.sign(doc, SigningKeyFactory.makeSigningKey(key), keyInfo());
        MessageValidity[] validity = security.verify(doc, trust, null, null);
        assertTrue(validity[0].isValid(doc.getDocumentElement()), String.valueOf(validity[0].getReasonInvalid()));

        // With a signing location of /r/item, the default verifying locations no longer find the
        // signature and verify returns nothing. A location that selects item's children finds it
        // again.
        security.setSigningLocation(new XPath("/r/item"));
        doc = parse("<r><item>book</item></r>");
        security.sign(doc, SigningKeyFactory.makeSigningKey(key), keyInfo());
        assertEquals(0, security.verify(doc, trust, null, null).length);
        security.setVerifyingLocations(new XPath[] {new XPath("/r/item/*")});
        validity = security.verify(doc, trust, null, null);
        assertTrue(validity[0].isValid(doc.getDocumentElement()), String.valueOf(validity[0].getReasonInvalid()));
    }

    @Test
    void signatureNamingItsKeyByX509SKIVerifiesWithTheResolvedKey() throws Exception {
        CustomMessageSecurity security = new CustomMessageSecurity();
        Document doc = parse("<r><item>book</item></r>");
        security.sign(doc, SigningKeyFactory.makeSigningKey(key), keyInfo());
        String ds = "http://www.w3.org/2000/09/xmldsig#";
        Element data = (Element) doc.getElementsByTagNameNS(ds, "X509Data").item(0);
        // Clearing X509Data and putting the leaf's base64 subject key identifier in an X509SKI
        // element leaves the KeyInfo without a certificate, so verifying needs a resolver.
        data.setTextContent(null);
        data.appendChild(doc.createElementNS(ds, "ds:X509SKI"))
            .setTextContent(Base64.getEncoder().encodeToString(KeyInfo.getSKIExtension(chain[0])));

        // a resolver that returns the public key
        MessageValidity[] validity = security.verify(doc, null, null, ki -> chain[0].getPublicKey());
        assertTrue(validity[0].isValid(doc.getDocumentElement()), String.valueOf(validity[0].getReasonInvalid()));
        // one that fills in the certificate, whose trust is then checked
        X509KeyResolver resolver = new X509KeyResolver(false);
        resolver.putCertificate(chain[0]);
        validity = security.verify(doc, trust, null, resolver);
        assertTrue(validity[0].isValid(doc.getDocumentElement()), String.valueOf(validity[0].getReasonInvalid()));
    }
}
