/*
 * Tests Signer and Verifier against the JDK's XML Signature API in both directions. The JDK
 * validates what Signer writes, and Verifier reads a signature the JDK made. An RSA key and
 * self-signed certificate are made once with keytool. The cases cover an enveloped whole-document
 * signature and tampering, an ID reference under exclusive canonicalization with certificates on a
 * copy, DSA, and a certificate placed beside an unrelated KeyValue.
 */
package com.fentelor.xmlsig;

import static org.junit.jupiter.api.Assertions.*;

import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.xmlsig.elements.X509Data;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SignerVerifierTest {

    static PrivateKey key;
    static X509Certificate cert;
    static PublicKey pub;

    @BeforeAll
    static void keys(@TempDir File dir) throws Exception {
        File ks = new File(dir, "me.p12");
        // Runs keytool from the running JDK as a child process; its exit code must be 0 before the
        // store is read.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "me",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Me", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        // The key is read back with the store password, the one password this command passes to
        // keytool.
        key = (PrivateKey) store.getKey("me", "secret".toCharArray());
        cert = (X509Certificate) store.getCertificate("me");
        pub = cert.getPublicKey();
    }

    static Document parse(String xml) throws Exception {
        return ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * Returns null when nothing matches; a null namespace matches elements that have no namespace.
     */
    static Element first(Document doc, String ns, String name) {
        return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
    }

    /** Validates the document's signature with the JDK; id, if given, is the element with an id attribute. */
    static boolean jdkValidates(Document doc, PublicKey key, Element id) throws Exception {
        DOMValidateContext ctx = new DOMValidateContext(key, first(doc, XMLSignature.XMLNS, "Signature"));
        // Turned off so the JDK's secure-validation limits do not reject the signature before its
        // digest and value are checked.
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // The JDK does not treat "id" as an ID attribute on its own, so it must be registered for
        // a "#body" reference to resolve.
        if (id != null)
            ctx.setIdAttributeNS(id, null, "id");
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }

    @Test
    void envelopedOverWholeDocumentAndWhatBreaksIt() throws Exception {
        Document doc = parse("<a xmlns:p='urn:p'><b p:att='1'>text</b></a>");
        new Signer(doc, key, pub).signInPlace(new XPath("/*"), false);
        assertTrue(jdkValidates(doc, pub, null));

        Verifier v = new Verifier(doc, new XPath("/*"));
        assertTrue(v.verify(pub));
        assertEquals(pub, v.getVerifyingKey());
        assertArrayEquals(new Element[] {doc.getDocumentElement()}, v.getReferencedElements());
        // A different key gives false, not an exception.
        assertFalse(v.verify(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));

        Element b = first(doc, null, "b");
        b.setTextContent("changed");
        // Each call recomputes the digest from the current DOM, so one text edit makes it fail and
        // restoring the value makes it pass again.
        assertFalse(v.verify(pub));
        b.setTextContent("text");
        b.setAttributeNS("urn:p", "p:att", "2");
        assertFalse(v.verify(pub));
        b.setAttributeNS("urn:p", "p:att", "1");
        assertTrue(v.verify(pub));

        Element value = first(doc, XMLSignature.XMLNS, "SignatureValue");
        byte[] bytes = Base64.getDecoder().decode(value.getTextContent());
        // Flipping the lowest bit of the last byte leaves the references intact but breaks the
        // signature value.
        bytes[bytes.length - 1] ^= 1;
        value.setTextContent(Base64.getEncoder().encodeToString(bytes));
        assertFalse(v.verify(pub));

        // An XPath that selects nothing makes signing throw.
        assertThrows(XPathException.class, () -> new Signer(doc, key).signInPlace(new XPath("/none"), false));
    }

    @Test
    void byIdWithExclusiveC14nAndCertificates() throws Exception {
        Document doc = parse("<e:Envelope xmlns='urn:d' xmlns:e='urn:e' xmlns:p='urn:p' xmlns:q='urn:q'>"
                             + "<e:Body id='body'><p:x>1</p:x></e:Body></e:Envelope>");
        Signer signer = new Signer(doc, key, new X509Certificate[] {cert});
        // Prefix q and the default namespace are listed as inclusive namespaces for exclusive
        // canonicalization.
        signer.useExclusiveCanonicalizer(Arrays.asList("q", "#default"));
        signer.addReference(XPath.fromID("body"));
        // sign works on and returns a copy; the next assertion shows the original got no
        // Signature.
        Document signed = signer.sign(new XPath("/*/*"), true);
        assertNull(first(doc, XMLSignature.XMLNS, "Signature"));

        Element body = first(signed, "urn:e", "Body");
        assertTrue(jdkValidates(signed, pub, body));
        Verifier v = new Verifier(signed, new XPath("/*"));
        assertArrayEquals(new X509Certificate[] {cert}, v.getCertificateChain());
        // assertSame shows the referenced element is the Body node of the signed copy itself.
        assertSame(body, v.getReferencedElements()[0]);
        // exclusive canonicalization leaves out namespaces that are not used
        signed.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:r", "urn:r");
        assertTrue(v.verify(v.getVerifyingKey()));
    }

    @Test
    void dsaSignatureValueInXmlSignatureFormat() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
        gen.initialize(1024);
        KeyPair dsa = gen.generateKeyPair();
        Document doc = parse("<a>text</a>");
        // XML Signature encodes a DSA value as r and s joined at fixed length, not as DER, and the
        // JDK check relies on that.
        new Signer(doc, dsa.getPrivate(), dsa.getPublic()).signInPlace(new XPath("/*"), false);
        assertTrue(jdkValidates(doc, dsa.getPublic(), null));
        Verifier v = new Verifier(doc, new XPath("/*"));
        assertTrue(v.verify(v.getVerifyingKey()));
    }

    @Test
    void jdkEnvelopedSignatureVerifies() throws Exception {
        Document doc = parse("<a xmlns='urn:a'><b>text</b></a>");
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // Inclusive canonicalization, RSA-SHA1, and an empty-URI reference whose enveloped
        // transform drops the signature itself.
        SignedInfo si = fac.newSignedInfo(
            fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
            List.of(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA1, null),
                List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null)));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // Using the root as parent makes the JDK append the Signature inside it.
        fac.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newKeyValue(pub))))
            .sign(new DOMSignContext(key, doc.getDocumentElement()));

        Verifier v = new Verifier(doc, new XPath("/*"));
        // With no certificate present, Verifier takes the key from KeyValue.
        assertEquals(pub, v.getVerifyingKey());
        assertTrue(v.verify(pub));
    }

    @Test
    void keyValueBesideACertificateIsNotTheKeyChecked() throws Exception {
        // signed with a fresh key whose KeyValue is joined by a trusted certificate
        KeyPair fresh = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Document doc = parse("<a>text</a>");
        new Signer(doc, fresh.getPrivate(), fresh.getPublic()).signInPlace(new XPath("/*"), false);
        // The certificate is added to KeyInfo after signing.
        new X509Data(cert).toXml(new DOMWriteCursor(first(doc, XMLSignature.XMLNS, "KeyInfo")));
        Verifier v = new Verifier(doc, new XPath("/*"));
        // The certificate's key is chosen over the KeyValue, and the signature by the fresh key
        // fails under it.
        assertEquals(pub, v.getVerifyingKey());
        assertFalse(v.verify(v.getVerifyingKey()));
    }
}
