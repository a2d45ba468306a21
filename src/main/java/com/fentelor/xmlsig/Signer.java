package com.fentelor.xmlsig;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Makes an XML Signature in a document. Each Reference has the
 * enveloped-signature transform, then canonicalization, and a SHA-1 digest;
 * with no reference added, the signature covers the whole document.
 */
public class Signer {

    private Document document;
    private SigningKey signingKey;
    private KeyInfo keyInfo;
    private List inclusivePrefixes;
    /**
     * The XPaths are kept in the order added, and the Reference elements follow that order.
     */
    private Vector references = new Vector();

    /**
     * A signer whose signature carries no KeyInfo.
     *
     * @throws NoSuchAlgorithmException if the key is neither RSA nor DSA.
     */
    public Signer(Document document, PrivateKey key) throws NoSuchAlgorithmException {
        this(document, SigningKeyFactory.makeSigningKey(key), null);
    }

    /**
     * A signer whose signature carries the public key as a KeyValue.
     *
     * @throws NoSuchAlgorithmException if the key is neither RSA nor DSA.
     */
    public Signer(Document document, PrivateKey key, PublicKey publicKey) throws NoSuchAlgorithmException {
        // The delegated constructor leaves keyInfo null; it is set here.
        this(document, key);
        this.keyInfo = new KeyInfo();
        this.keyInfo.setKeyValue(publicKey);
    }

    /**
     * A signer whose signature carries the certificate chain.
     *
     * @throws NoSuchAlgorithmException if the key is neither RSA nor DSA.
     */
    public Signer(Document document, PrivateKey key, X509Certificate[] chain) throws NoSuchAlgorithmException {
        this(document, key);
        this.keyInfo = new KeyInfo();
        this.keyInfo.setCertificateChain(chain);
    }

    /**
     * @param keyInfo key information for the signature to carry, or null.
     */
    public Signer(Document document, SigningKey signingKey, KeyInfo keyInfo) {
        this.document = document;
        this.signingKey = signingKey;
        this.keyInfo = keyInfo;
    }

    /**
     * Canonicalizes with Exclusive XML Canonicalization instead of Canonical XML.
     *
     * @param inclusivePrefixes prefixes, as Strings, to treat inclusively.
     */
    public void useExclusiveCanonicalizer(List inclusivePrefixes) {
        this.inclusivePrefixes = inclusivePrefixes;
    }

    /**
     * Adds a Reference to the element with an ID.
     *
     * @param reference an XPath made by {@link XPath#fromID}.
     * @throws IllegalArgumentException if the XPath does not name an ID.
     */
    public void addReference(XPath reference) {
        // Only ID XPaths are kept, because each becomes a same-document URI "#id".
        if (reference.toID() == null)
            throw new IllegalArgumentException("not an ID reference: " + reference);
        references.add(reference);
    }

    /**
     * Signs a copy of the document.
     *
     * @return the signed copy.
     * @see #signInPlace
     */
    public Document sign(XPath location, boolean insertBefore) throws XPathException, GeneralSecurityException {
        // This is a deep clone, so the caller's document is left unchanged.
        Document copy = (Document) document.cloneNode(true);
        sign(copy, location, insertBefore);
        return copy;
    }

    /**
     * Signs the document itself.
     *
     * @param location the element the ds:Signature goes under or before.
     * @param insertBefore true to put the signature before the element.
     * @throws XPathException if the location or a referenced ID is not found.
     */
    public void signInPlace(XPath location, boolean insertBefore) throws XPathException, GeneralSecurityException {
        sign(document, location, insertBefore);
    }

    private void sign(Document doc, XPath location, boolean insertBefore)
        throws XPathException, GeneralSecurityException {
        DOMWriteCursor wc = new DOMWriteCursor(doc);
        if (!wc.moveToXPath(location))
            throw new XPathException("signature location not found: " + location);

        // digests are taken before the signature is in the document, which is
        // what the enveloped-signature transform gives when verifying
        Signature signature = new Signature(inclusivePrefixes, signingKey.getSignatureMethod(), keyInfo);
        // URI "" with a cursor on the document covers the whole document.
        if (references.isEmpty())
            signature.addReference("", new DOMCursor(doc));
        for (int i = 0; i < references.size(); i++) {
            XPath reference = (XPath) references.get(i);
            DOMCursor target = new DOMCursor(doc);
            if (!target.moveToXPath(reference))
                throw new XPathException("reference not found: " + reference);
            signature.addReference("#" + reference.toID(), target);
        }

        // The SignedInfo is canonicalized where it sits in the document, so it sees the same
        // namespace context a verifier will. It must be written before it is signed.
        DOMWriteCursor sc = signature.toXml(wc, insertBefore);
        byte[] value = signingKey.sign(signature.canonicalizeSignedInfo(sc));
        // The SignatureValue is filled last. It lies outside SignedInfo, so setting its text does
        // not change the signed octets.
        sc.moveToChild(Signature.uri, "SignatureValue");
        sc.setText(Base64.encode(value));
    }
}
