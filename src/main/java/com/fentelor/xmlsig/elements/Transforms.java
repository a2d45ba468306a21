/*
 * Models the XML Signature Transforms element as an ordered list of Transform objects that are
 * read from and written to the DOM through cursors. fromXml collects the child Transform elements
 * in document order and appends a canonicalization step when none of them produces an octet
 * stream. The two transform methods run the chain from either a node-set or raw bytes, converting
 * between the two forms as each step requires. On the node-set path the caller's document may be
 * changed in place, and each transform is then asked to restore it.
 */
package com.fentelor.xmlsig.elements;

import com.fentelor.c14n.CanonicalizerFactory;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.util.Debug;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.elements.transforms.CanonicalizationTransform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Representation of the &lt;Transforms&gt; element, an ordered chain of
 * transforms applied to a node-set or an octet stream.
 */
public class Transforms extends ElementImpl {

    static private String name = "Transforms";
    static private String prefix = Namespaces.XMLSIG.getPrefix();
    static private String uri = Namespaces.XMLSIG.getUri();
    static private String[] ns = {prefix, uri};

    /**
     * Holds the transforms in execution order. setTransforms replaces the whole list, so the
     * Vector built in fromXml becomes the live list.
     */
    private Vector transformVector = new Vector();

    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);

        for (Enumeration enumeration = transformVector.elements(); enumeration.hasMoreElements();) {
            Transform t = (Transform) enumeration.nextElement();
            t.toXml(wc);

        }
    }

    public static Transforms fromXml(DOMCursor cursor) {
        // cc is left on the Transforms element and is then used to walk its Transform children.
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        HmacOutputLength.fromXml(cc);
        cc.getAttribute("Attribute");
        Transforms transforms = new Transforms();
        boolean exitTransformFound = false;
        Vector chain = new Vector();
        boolean more = cc.moveToChild(Transform.uri, Transform.name);
        while (more) {
            Transform transform = Transform.fromXml(cc);
            // Any octet-producing step sets the flag, not only the last one, so a chain such as
            // [c14n, xpath] gets no default appended.
            if (transform.transformsToOctetStream())
                exitTransformFound = true;
            chain.add(transform);
            more = cc.moveToSibling(Transform.uri, Transform.name);
        }
        // the chain must end in an octet stream; default to canonicalization
        if (!exitTransformFound)
            chain.add(new CanonicalizationTransform());
        transforms.setTransforms(chain);
        return transforms;
    }

    private void setTransforms(Vector chain) {
        transformVector = chain;
    }

    public void addTransform(Transform t) {
        transformVector.add(t);
    }

    private DOMCursor asCursor(byte[] b) {

        if (Debug.getLevel() >= Debug.HIGH)
            Debug.out("converting octet stream into node-set", Debug.HIGH);

        XMLResource xmlres = ResourceFactory.getXMLResource();

        try {
            return new DOMCursor(xmlres.parseXML(new ByteArrayInputStream(b), false));
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Runs transforms until the first one that yields bytes, then stops, so any later transforms
     * are skipped. Each step receives both the working cursor and the caller's cursor. Returns
     * null if no step produces bytes, which can happen when the list was filled through
     * addTransform.
     */
    public byte[] transform(DOMCursor cursor) {
        DOMCursor c;
        byte[] bytes = null;
        boolean copied;
        // With the old implementation the subtree is copied into a new write cursor, so transforms
        // alter the copy. Otherwise the cloned cursor shares the caller's document and edits land
        // in it directly.
        if (CanonicalizerFactory.USE_OLD_IMPL) {
            DOMWriteCursor wc = new DOMWriteCursor();
            wc.copyUnder(cursor);
            c = wc;
            copied = true;

        } else {
            c = cursor.cloneCursor();
            copied = false;
        }
        Enumeration enumeration = transformVector.elements();
        while (enumeration.hasMoreElements()) {
            Transform t = (Transform) enumeration.nextElement();
            if (Debug.getLevel() >= Debug.ALL)
                Debug.out("excuting " + t, Debug.ALL);

            if (t.transformsToOctetStream()) {
                bytes = t.transformToOctetStream(c, cursor);
                break;
            } else {
                t.transformToNodeSet(c, cursor);
            }
        }
        // restoreNodeSet is called on every listed transform, including those skipped after the
        // break. Those transforms must tolerate a restore that has nothing to undo.
        if (!copied) {
            // the original document was modified in place; undo the changes
            enumeration = transformVector.elements();
            while (enumeration.hasMoreElements()) {
                Transform t = (Transform) enumeration.nextElement();
                t.restoreNodeSet();
            }
        }
        return bytes;
    }

    /**
     * previousReturnedBytes starts as true because the input is bytes. For [enveloped, c14n], the
     * bytes are first parsed into a DOM, the enveloped step edits that DOM, and c14n then turns it
     * into the returned bytes. If no step produces bytes, the input array is returned.
     */
    public byte[] transform(byte[] b) {
        DOMCursor c = null;
        boolean previousReturnedBytes = true;
        Enumeration enumeration = transformVector.elements();
        while (enumeration.hasMoreElements()) {
            Transform t = (Transform) enumeration.nextElement();
            if (Debug.getLevel() >= Debug.ALL)
                Debug.out("excuting " + t, Debug.ALL);

            boolean toBytes = t.transformsToOctetStream();
            // A step that reads raw bytes cannot follow a node-set output, so badState throws in
            // that case.
            if (t.consumesRawOctetStream()) {
                if (previousReturnedBytes == false)
                    badState(t, null);
                if (toBytes)
                    b = t.transformToOctetStream(b);
                else
                    c = t.transformToNodeSet(b);
            } else {
                // Bytes from the input or from the previous step are parsed into a fresh DOM
                // before a node-set step runs. A node-set output from the previous step is reused
                // as it is.
                if (previousReturnedBytes) {
                    c = asCursor(b);
                }
                if (c == null) {
                    badState(t, c);
                }
                if (toBytes)
                    b = t.transformToOctetStream(c, null);
                else
                    c = t.transformToNodeSet(c, null);
            }
            previousReturnedBytes = toBytes;
        }
        return b;
    }

    private void badState(Transform t, DOMCursor c) {
        throw new IllegalStateException("Transformation order mismatch: " + t +
                                        " cannot consume input " + c);
    }

    public String toString() {
        String s = "[Transforms";
        for (Enumeration enumeration = transformVector.elements();
             enumeration.hasMoreElements();) {
            Transform t = (Transform) enumeration.nextElement();
            s += t;
        }
        s += "]";
        return s;
    }

    /**
     * Probes for the element by attempting placement. An IllegalArgumentException means the
     * element is absent and is logged only at the ALL level.
     */
    static public boolean isAnElementIn(DOMCursor cursor) {
        try {
            ElementImpl.placeCursor(cursor, name, prefix, uri, ns);
            return true;
        } catch (IllegalArgumentException e) {
            Debug.out(e.toString(), Debug.ALL);
            return false;
        }
    }

}
