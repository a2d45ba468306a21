/*
 * An exclusive canonicalization variant that passes an InclusiveNamespaces prefix list to the
 * canonicalizer before canonicalizing the cursor's element, when the extension holds one. It
 * inherits the octet-stream-only behavior of CanonicalizationTransform.
 */
package com.fentelor.xmlsig.elements.transforms;

import com.fentelor.c14n.Canonicalizer;
import com.fentelor.c14n.CanonicalizerFactory;
import com.fentelor.c14n.elements.InclusiveNamespacesElement;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.elements.ElementExtension;

import java.util.Collections;

/**
 * This class is a local extension to the c14n Transform class to wrap
 * the c14n class hierarchy.
 */
public class ExclusiveC14nTransform extends CanonicalizationTransform {

    /**
     * This static field hides the parent's algorithmUri, so the constructor and
     * transformToOctetStream here use the exclusive identifier.
     */
    public static String algorithmUri = Canonicalizer.EXCLUSIVE;

    public ExclusiveC14nTransform() {
        super(algorithmUri);
    }


    public byte[] transformToOctetStream(DOMCursor cursor, DOMCursor orig) {
        Canonicalizer canonicalizer = CanonicalizerFactory.getInstance(algorithmUri);
        // The instanceof test is false for null. Any other extension type is ignored, and the
        // canonicalizer then runs with no explicit prefix list from this transform.
        if (this.extension != null && this.extension instanceof InclusiveNamespacesElement) {
            canonicalizer.setInclusivePrefixList(
                ((InclusiveNamespacesElement) this.extension).toList());
        }
        return canonicalizer.canonicalize(cursor.getElement(), null);
    }

    public ElementExtension createExtension() {
        // The default extension is an empty prefix list.
        return new InclusiveNamespacesElement(Collections.EMPTY_LIST);
    }

    public String toString() {
        return "[ExclusiveC14nTransform]";
    }

}
