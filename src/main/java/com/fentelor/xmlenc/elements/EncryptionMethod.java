package com.fentelor.xmlenc.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlenc.AlgorithmType;

/**
 * Models the <code>EncryptionMethod</code> element: the algorithm of its
 * <code>Algorithm</code> attribute.
 */
public class EncryptionMethod extends ElementImpl {

    private static String name = "EncryptionMethod";
    private static String prefix = Namespaces.XMLENC.getPrefix();
    private static String uri = Namespaces.XMLENC.getUri();
    private static String[] ns = {prefix, uri};

    private AlgorithmType algorithmType;

    /**
     * @param algorithmType the algorithm the element names.
     */
    public void setAlgorithmType(AlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    /**
     * @return the algorithm the element names.
     */
    public AlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    /**
     * Reads the element.
     *
     * @param cursor cursor on the element or on its parent.
     * @throws ElementException if the algorithm is not known.
     */
    public static EncryptionMethod fromXml(DOMCursor cursor) throws ElementException {
        DOMCursor c = placeCursor(cursor, name, prefix, uri, ns);
        EncryptionMethod e = new EncryptionMethod();
        // fromUri gives null for an unknown URI. That null is turned into ElementException, so
        // fromXml never returns a method without an algorithm.
        e.setAlgorithmType(AlgorithmType.fromUri(c.getAttribute("Algorithm")));
        if (e.getAlgorithmType() == null)
            throw new ElementException("unknown encryption algorithm: " + c.getAttribute("Algorithm"));
        return e;
    }

    /**
     * Writes the element under the cursor.
     */
    public void toXml(DOMWriteCursor wc) {
        // algorithmType must be set before writing, since getUri is called on it; a new
        // EncryptionMethod has none.
        wc.addUnder(uri, prefix, name).setAttribute("Algorithm", algorithmType.getUri());
    }
}
