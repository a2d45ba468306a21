package com.fentelor.xmlsig.elements;

import com.fentelor.c14n.elements.InclusiveNamespacesElement;
import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.elements.transforms.CanonicalizationTransform;
import com.fentelor.xmlsig.elements.transforms.EnvelopedTransform;
import com.fentelor.xmlsig.elements.transforms.ExclusiveC14nTransform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Vector;

/**
 * Representation of the &lt;Signature&gt; element: a SignedInfo with its
 * CanonicalizationMethod, SignatureMethod and References, the
 * SignatureValue and an optional KeyInfo.
 */
public class Signature extends ElementImpl {

    public static String name = "Signature";
    public static String uri = Namespaces.XMLSIG.getUri();
    static String prefix = Namespaces.XMLSIG.getPrefix();
    static String[] ns = {prefix, uri};

    private static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

    private List inclusivePrefixes;
    private Transform canonicalizationMethod;
    private String signatureMethod;
    /**
     * References are kept in the order added; toXml writes them in that order and fromXml adds
     * them in document order.
     */
    private Vector references = new Vector();
    private byte[] signatureValue;
    private KeyInfo keyInfo;

    /**
     * A signature to be made.
     *
     * @param inclusivePrefixes the prefix list of exclusive canonicalization,
     * or null for inclusive canonicalization.
     * @param signatureMethod URI of the signature method.
     * @param keyInfo key information to carry, or null for none.
     */
    public Signature(List inclusivePrefixes, String signatureMethod, com.fentelor.xmlsig.KeyInfo keyInfo) {
        this.inclusivePrefixes = inclusivePrefixes;
        // canonicalizer() reads inclusivePrefixes, so that field must be set before this call.
        this.canonicalizationMethod = canonicalizer();
        this.signatureMethod = signatureMethod;
        if (keyInfo != null)
            this.keyInfo = new KeyInfo(keyInfo);
    }

    private Signature() {
    }

    /**
     * Each call builds a new transform, so SignedInfo and every Reference hold their own instance.
     * Null prefixes give inclusive canonicalization; any list, even an empty one, gives exclusive
     * canonicalization with an InclusiveNamespaces extension.
     */
    private Transform canonicalizer() {
        if (inclusivePrefixes == null)
            return new CanonicalizationTransform();
        Transform t = new ExclusiveC14nTransform();
        t.extension = new InclusiveNamespacesElement(inclusivePrefixes);
        return t;
    }

    /**
     * Adds a Reference with the enveloped-signature transform and the
     * canonicalization, and its digest over the target.
     *
     * @param referenceUri the URI of the Reference.
     * @param target the element the URI names.
     */
    public void addReference(String referenceUri, DOMCursor target) throws NoSuchAlgorithmException {
        Transforms transforms = new Transforms();
        // The enveloped-signature transform comes first so that the Signature element is dropped
        // from the node-set before canonicalization turns it into octets.
        transforms.addTransform(new EnvelopedTransform());
        transforms.addTransform(canonicalizer());
        Reference r = new Reference(referenceUri, transforms);
        // The digest is taken now, so the target must already hold its final content. Later
        // changes to it do not reach DigestValue.
        r.digestValue = r.digest(target);
        references.add(r);
    }

    /** @return the References, as {@link Reference} objects. */
    public List getReferences() {
        // This is the internal Vector itself, so changes to it change what toXml writes.
        return references;
    }

    /** @return the URI of the signature method. */
    public String getSignatureMethod() {
        return signatureMethod;
    }

    /** @return the signature value, or null before signing. */
    public byte[] getSignatureValue() {
        return signatureValue;
    }

    /** @return the key information, or null. */
    public com.fentelor.xmlsig.KeyInfo getKeyInfo() {
        return keyInfo == null ? null : keyInfo.getKeyInfo();
    }

    /**
     * @param signature cursor on a ds:Signature element of this model.
     * @return its SignedInfo canonicalized by the CanonicalizationMethod.
     */
    public byte[] canonicalizeSignedInfo(DOMCursor signature) {
        // No orig node-set is passed, so the canonicalization works only on the SignedInfo found
        // under this cursor.
        return canonicalizationMethod.transformToOctetStream(child(signature, "SignedInfo"), null);
    }

    /**
     * Writes the ds:Signature element, with an empty SignatureValue before
     * signing.
     *
     * @param wc cursor on the element the signature goes under or before.
     * @param before true to put the signature before the element.
     * @return a cursor on the ds:Signature element.
     */
    public DOMWriteCursor toXml(DOMWriteCursor wc, boolean before) {
        // wc moves onto the new Signature element, and everything written below goes under it.
        wc = before ? wc.addBefore(uri, prefix, name) : wc.addUnder(uri, prefix, name);
        DOMWriteCursor si = wc.addUnder(uri, prefix, "SignedInfo");
        // Children are written in schema order: CanonicalizationMethod, SignatureMethod, then each
        // Reference. SignatureValue and KeyInfo follow SignedInfo.
        canonicalizationMethod.toXml(si, "CanonicalizationMethod");
        si.addUnder(uri, prefix, "SignatureMethod").setAttribute("Algorithm", signatureMethod);
        for (int i = 0; i < references.size(); i++) {
            Reference r = (Reference) references.get(i);
            DOMWriteCursor rc = si.addUnder(uri, prefix, "Reference");
            rc.setAttribute("URI", r.uri);
            r.transforms.toXml(rc);
            // Only SHA-1 is declared, which matches what Reference.digest computes.
            rc.addUnder(uri, prefix, "DigestMethod").setAttribute("Algorithm", SHA1);
            rc.addUnder(uri, prefix, "DigestValue").setText(Base64.encode(r.digestValue));
        }
        // Before signing, signatureValue is null, and the element is written with null text.
        wc.addUnder(uri, prefix, "SignatureValue").setText(
            signatureValue == null ? null : Base64.encode(signatureValue));
        if (keyInfo != null)
            keyInfo.toXml(wc);
        return wc;
    }

    /**
     * @param cursor cursor on the element or on its parent.
     * @throws ElementException if the KeyInfo cannot be read.
     * @throws IllegalArgumentException if a required child is missing, or an
     * algorithm is not supported.
     */
    public static Signature fromXml(DOMCursor cursor) throws ElementException {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        Signature s = new Signature();
        DOMCursor si = child(cc, "SignedInfo");
        s.canonicalizationMethod = Transform.fromXml(si, "CanonicalizationMethod");
        s.signatureMethod = child(si, "SignatureMethod").getAttribute("Algorithm");
        // si steps from SignedInfo onto each Reference in turn. The Transforms check and child()
        // below look under the current Reference.
        for (boolean more = si.moveToChild(uri, "Reference"); more; more = si.moveToSibling(uri, "Reference")) {
            Transforms transforms;
            if (Transforms.isAnElementIn(si)) {
                transforms = Transforms.fromXml(si);
            } else {
                // A Reference without Transforms is given inclusive canonicalization, so its
                // digest is checked over canonical octets.
                transforms = new Transforms();
                transforms.addTransform(new CanonicalizationTransform());
            }
            // Any other DigestMethod is rejected, because Reference.digest computes only SHA-1.
            if (!SHA1.equals(child(si, "DigestMethod").getAttribute("Algorithm")))
                throw new IllegalArgumentException("unsupported DigestMethod");
            // The URI is null when the attribute is absent.
            Reference r = new Reference(si.getAttribute("URI"), transforms);
            r.digestValue = Base64.decode(child(si, "DigestValue").getText());
            s.references.add(r);
        }
        s.signatureValue = Base64.decode(child(cc, "SignatureValue").getText());
        // KeyInfo is optional and stays null when absent.
        if (KeyInfo.isAnElementIn(cc))
            s.keyInfo = KeyInfo.fromXml(cc);
        return s;
    }

    /**
     * Looks for the child in the XMLSIG namespace. A missing child throws
     * IllegalArgumentException.
     */
    private static DOMCursor child(DOMCursor c, String childName) {
        return placeCursor(c, childName, prefix, uri, ns);
    }

    /**
     * A ds:Reference: a URI, the transforms of what it names and its digest.
     */
    public static class Reference {

        private String uri;
        private Transforms transforms;
        private byte[] digestValue;

        Reference(String uri, Transforms transforms) {
            this.uri = uri;
            this.transforms = transforms;
        }

        /** @return the URI, or null when the attribute is absent. */
        public String getURI() {
            return uri;
        }

        /** @return the DigestValue. */
        public byte[] getDigestValue() {
            return digestValue;
        }

        /**
         * @param target the element the URI names.
         * @return the SHA-1 digest of the target after the transforms.
         */
        public byte[] digest(DOMCursor target) throws NoSuchAlgorithmException {
            // A new MessageDigest is made on each call, so no digest state is shared between
            // calls.
            return MessageDigest.getInstance("SHA-1").digest(transforms.transform(target));
        }
    }
}
