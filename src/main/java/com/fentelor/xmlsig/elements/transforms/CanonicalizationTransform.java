/*
 * A terminal transform that turns a node-set into canonical bytes. It accepts only DOM input, and
 * its byte-input and node-set-output entry points reject input through throwBadState. The
 * no-argument constructor registers the inclusive canonicalization URI, while the String
 * constructor lets subclasses register another algorithm.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.c14n.CanonicalizerFactory;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.xmlsig.elements.Transform;

/**
 * This class is a local extension to the core Transform class to wrap
 * the c14n class hierarchy.
 */
public class CanonicalizationTransform extends Transform {

    public static String algorithmUri = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    public CanonicalizationTransform() {
        super(algorithmUri);
    }

    public CanonicalizationTransform(String algUri) {
        super(algUri);
    }

    /**
     * Returning true makes Transforms stop the node-set chain at this step and keeps fromXml from
     * appending a default canonicalization.
     */
    public boolean transformsToOctetStream() {
        return true;
    }

    public boolean consumesRawOctetStream() {
        return false;
    }

    public byte[] transformToOctetStream(byte[] b) {
        throwBadState(this, b);
        return null;
    }

    public byte[] transformToOctetStream(DOMCursor cursor, DOMCursor orig) {
        // Obtains the canonicalizer by this class's algorithmUri field and canonicalizes the
        // element the cursor is positioned on.
        return CanonicalizerFactory.getInstance(algorithmUri).canonicalize(cursor.getElement(), null);

    }

    public DOMCursor transformToNodeSet(DOMCursor cursor, DOMCursor orig) {
        throwBadState(this, cursor);
        return null;
    }

    public DOMCursor transformToNodeSet(byte[] b) {
        throwBadState(this, b);
        return null;
    }

    public String toString() {
        return "[CanonicalizationTransform]";
    }

}
