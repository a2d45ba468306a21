package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementExtension;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.elements.transforms.CanonicalizationTransform;
import com.fentelor.xmlsig.elements.transforms.EnvelopedTransform;
import com.fentelor.xmlsig.elements.transforms.ExclusiveC14nTransform;

/**
 * Representation of a &lt;Transform&gt; element: one step of a
 * {@link Transforms} chain, taking a node-set or an octet stream and giving
 * either. Subclasses implement the algorithms.
 */
public abstract class Transform extends ElementImpl {

    public static String name = "Transform";
    public static String uri = Namespaces.XMLSIG.getUri();
    static String prefix = Namespaces.XMLSIG.getPrefix();
    static String[] ns = {prefix, uri};

    private String algorithm;

    /** The element this transform was read from, or null. */
    private DOMCursor here;

    /** Content of the element beyond its Algorithm, or null. */
    protected ElementExtension extension;

    /**
     * @param algorithmUri the Algorithm of the transform.
     */
    public Transform(String algorithmUri) {
        this.algorithm = algorithmUri;
    }

    /** @return true if the transform gives an octet stream, false for a node-set. */
    public abstract boolean transformsToOctetStream();

    /** @return true if the transform takes an octet stream as it is. */
    public abstract boolean consumesRawOctetStream();

    /** Transforms an octet stream to an octet stream. */
    public abstract byte[] transformToOctetStream(byte[] b);

    /**
     * Transforms a node-set to an octet stream.
     *
     * @param cursor the node-set, which may be a copy of orig.
     * @param orig the node-set in the signed document, or null.
     */
    public abstract byte[] transformToOctetStream(DOMCursor cursor, DOMCursor orig);

    /**
     * Transforms a node-set to a node-set.
     *
     * @param cursor the node-set, which may be a copy of orig.
     * @param orig the node-set in the signed document, or null.
     */
    public abstract DOMCursor transformToNodeSet(DOMCursor cursor, DOMCursor orig);

    /** Transforms an octet stream to a node-set. */
    public abstract DOMCursor transformToNodeSet(byte[] b);

    /**
     * Creates the extension this algorithm reads from its element.
     *
     * @return an instance to read with, or null (the default) for none.
     */
    public ElementExtension createExtension() {
        return null;
    }

    /**
     * Undoes the changes a node-set transform made to the document; this
     * default has none to undo.
     */
    public void restoreNodeSet() {
    }

    /**
     * Reads a ds:Transform element into the transform its Algorithm names.
     *
     * @param cursor cursor on the element or on its parent.
     * @throws IllegalArgumentException if the element is missing or its
     * algorithm is not supported.
     */
    public static Transform fromXml(DOMCursor cursor) {
        return fromXml(cursor, name);
    }

    /**
     * Reads an element of the form of ds:Transform, such as
     * ds:CanonicalizationMethod, into the transform its Algorithm names.
     */
    static Transform fromXml(DOMCursor cursor, String elementName) {
        // The cursor may be on the element itself or on its parent.
        DOMCursor cc = placeCursor(cursor, elementName, prefix, uri, ns);
        String algorithm = cc.getAttribute("Algorithm");
        Transform t;
        // Only these three algorithms are known. Any other URI, or an absent Algorithm (null),
        // ends in the throw below.
        if (CanonicalizationTransform.algorithmUri.equals(algorithm))
            t = new CanonicalizationTransform();
        else if (ExclusiveC14nTransform.algorithmUri.equals(algorithm))
            t = new ExclusiveC14nTransform();
        else if (EnvelopedTransform.algorithmUri.equals(algorithm))
            t = new EnvelopedTransform();
        else
            throw new IllegalArgumentException("unsupported transform: " + algorithm);
        // createExtension gives an empty instance to read with. Its fromXml result, read from cc,
        // replaces that instance.
        t.extension = t.createExtension();
        if (t.extension != null)
            t.extension = t.extension.fromXml(cc);
        // Kept so that getHereLocation can find this element again later.
        t.here = cc;
        return t;
    }

    /**
     * Writes a ds:Transform element with the Algorithm and the extension
     * under the cursor.
     */
    public void toXml(DOMWriteCursor wc) {
        toXml(wc, name);
    }

    /**
     * Writes an element of the form of ds:Transform under the cursor.
     */
    void toXml(DOMWriteCursor wc, String elementName) {
        // wc moves onto the new element, so Algorithm and the extension go on it and not on the
        // parent.
        wc = wc.addUnder(uri, prefix, elementName);
        wc.setAttribute("Algorithm", algorithm);
        if (extension != null)
            extension.toXml(wc);
    }

    /**
     * Finds the element this transform was read from, in the document the
     * cursor is on. When cursor is on a copy of orig, the place is found in
     * the copy by the path from orig to the element.
     *
     * @param cursor the node-set being transformed.
     * @param orig the node-set in the signed document, or null.
     * @return a cursor on the element, or null if it is not found.
     */
    protected DOMCursor getHereLocation(DOMCursor cursor, DOMCursor orig) {
        // A transform built in code and not read from XML has no element to find.
        if (here == null)
            return null;
        // In the same document, a clone is returned so that moving it does not move here.
        if (here.getDocument() == cursor.getDocument())
            return here.cloneCursor();
        // In another document, the place can be found only when orig is in here's document, that
        // is, when the cursor is on a copy of it.
        if (orig == null || here.getDocument() != orig.getDocument())
            return null;
        DOMCursor c = cursor.cloneCursor();
        // The path from orig to here is replayed from the cursor. c is returned only if the whole
        // path was found.
        return c.moveToXPath(here.createXPath(orig)) ? c : null;
    }

    /**
     * @throws IllegalStateException always: t cannot take an octet stream.
     */
    protected static void throwBadState(Transform t, byte[] b) {
        // Declared void but always throws, so code after a call to it is never reached.
        throw new IllegalStateException("Transformation order mismatch: " + t +
                                        " cannot consume an octet stream");
    }

    /**
     * @throws IllegalStateException always: t cannot take a node-set.
     */
    protected static void throwBadState(Transform t, DOMCursor c) {
        throw new IllegalStateException("Transformation order mismatch: " + t +
                                        " cannot consume node-set " + c);
    }
}
