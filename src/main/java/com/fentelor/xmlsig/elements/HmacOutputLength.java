package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * Representation of the &lt;HMACOutputLength&gt; element: the number of
 * bits of an HMAC signature value that are kept.
 */
public class HmacOutputLength extends ElementImpl {

    private static String name = "HMACOutputLength";
    private static String uri = Namespaces.XMLSIG.getUri();

    private int length;

    private HmacOutputLength(int length) {
        this.length = length;
    }

    /**
     * Reads the ds:HMACOutputLength child of the element the cursor is on.
     *
     * @return the element read, or null where there is none.
     * @throws NumberFormatException if its text is not a number.
     */
    public static HmacOutputLength fromXml(DOMCursor cursor) {
        // The clone keeps the caller's cursor where it was.
        DOMCursor c = cursor.cloneCursor();
        if (!c.moveToChild(uri, name))
            return null;
        // Whitespace around the number is trimmed. The text is read as decimal, and its sign and
        // range are not checked.
        return new HmacOutputLength(Integer.parseInt(c.getText().trim()));
    }
}
