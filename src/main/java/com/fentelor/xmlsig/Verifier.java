package com.fentelor.xmlsig;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.xmlsig.elements.Signature;
import com.fentelor.xpath.XPath;
import com.fentelor.xpath.XPathException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verifies an XML Signature in a document. The signature is read from the
 * document on each call, so each call sees the document as it is then.
 */
public class Verifier {

    private Document document;
    private XPath location;

    /**
     * @param location the ds:Signature, or an element with one under it.
     * @throws XPathException if there is no signature at the location.
     */
    public Verifier(Document document, XPath location) throws XPathException {
        this.document = document;
        this.location = location;
        // Called here only so that a missing signature fails at construction; each method locates
        // the signature again.
        locate();
    }

    /**
     * @return the public key of the first certificate, so that the key checked
     * is the one whose chain is trusted, else of the KeyValue, else null.
     */
    public PublicKey getVerifyingKey() throws XPathException, GeneralSecurityException {
        KeyInfo keyInfo = read(locate()).getKeyInfo();
        if (keyInfo == null)
            return null;
        // The certificate wins over a KeyValue, so the key checked belongs to the chain a trust
        // check sees.
        return keyInfo.getCertificate() != null ? keyInfo.getCertificate().getPublicKey() : keyInfo.getKeyValue();
    }

    /**
     * @return the certificates of the X509Data, or null.
     */
    public X509Certificate[] getCertificateChain() throws XPathException, GeneralSecurityException {
        KeyInfo keyInfo = read(locate()).getKeyInfo();
        return keyInfo == null ? null : keyInfo.getCertificateChain();
    }

    /**
     * @return the X509SKI of the X509Data, else the SKI of its first
     * certificate, or null.
     */
    public byte[] getKeyIdentifier() throws XPathException, GeneralSecurityException {
        KeyInfo keyInfo = read(locate()).getKeyInfo();
        return keyInfo == null ? null : keyInfo.getKeyIdentifier();
    }

    /**
     * @return the elements the References name, in their order; the
     * document element for URI="".
     * @throws XPathException if a referenced element is not found.
     */
    public Element[] getReferencedElements() throws XPathException, GeneralSecurityException {
        DOMCursor c = locate();
        List references = read(c).getReferences();
        Element[] elements = new Element[references.size()];
        for (int i = 0; i < elements.length; i++)
            elements[i] = resolve(c, (Signature.Reference) references.get(i)).getElement();
        return elements;
    }

    /**
     * @return true only when every Reference digest matches and the
     * SignatureValue verifies with the key.
     */
    public boolean verify(PublicKey key) throws XPathException, GeneralSecurityException {
        return verify(VerifyingKeyFactory.makeVerifyingKey(key));
    }

    /**
     * @return true only when every Reference digest matches and the
     * SignatureValue verifies with the key.
     */
    public boolean verify(VerifyingKey key) throws XPathException, GeneralSecurityException {
        DOMCursor c = locate();
        Signature signature = read(c);
        // A signature whose method differs from the key's is rejected before any digest is taken.
        if (!key.getSignatureMethod().equals(signature.getSignatureMethod()))
            return false;
        List references = signature.getReferences();
        for (int i = 0; i < references.size(); i++) {
            Signature.Reference r = (Signature.Reference) references.get(i);
            // Every Reference must match before the SignatureValue is checked, and the first
            // mismatch returns false. isEqual does not stop at the first differing octet.
            if (!MessageDigest.isEqual(r.digest(resolve(c, r)), r.getDigestValue()))
                return false;
        }
        // c must still be on the ds:Signature here, which is why resolve works on a clone.
        return key.verify(signature.canonicalizeSignedInfo(c), signature.getSignatureValue());
    }

    /** @return a cursor on the ds:Signature at the location, or the first one under it. */
    private DOMCursor locate() throws XPathException {
        DOMCursor c = new DOMCursor(document);
        if (!c.moveToXPath(location) || !c.moveToDescendant(Signature.uri, Signature.name, true))
            throw new XPathException("no signature at " + location);
        return c;
    }

    private Signature read(DOMCursor c) throws GeneralSecurityException {
        try {
            return Signature.fromXml(c);
        } catch (ElementException e) {
            // Read errors reach callers as GeneralSecurityException. Only the message is kept.
            throw new GeneralSecurityException(e.getMessage());
        }
    }

    /** @return a cursor on the element the Reference names: the document element for "", else "#id". */
    private DOMCursor resolve(DOMCursor c, Signature.Reference r) throws XPathException {
        String uri = r.getURI();
        // The clone keeps the caller's cursor on the ds:Signature.
        c = c.cloneCursor();
        // A missing or empty URI means the whole document. Only the "#id" form is followed; any
        // other URI throws XPathException.
        if (uri == null || uri.length() == 0)
            c.moveToTop();
        else if (!uri.startsWith("#") || !c.moveToXPath(XPath.fromID(uri.substring(1))))
            throw new XPathException("reference not found: " + uri);
        return c;
    }
}
