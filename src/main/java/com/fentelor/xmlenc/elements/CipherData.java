package com.fentelor.xmlenc.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

/**
 * Models the <code>CipherData</code> element with its
 * <code>CipherValue</code>, the encrypted octets in base64.
 */
public class CipherData extends ElementImpl {

    private static String name = "CipherData";
    private static String prefix = Namespaces.XMLENC.getPrefix();
    private static String uri = Namespaces.XMLENC.getUri();
    private static String[] ns = {prefix, uri};

    private String encryptedValue;

    /**
     * @param encryptedValue the base64 text of the CipherValue.
     */
    public void setEncryptedValue(String encryptedValue) {
        this.encryptedValue = encryptedValue;
    }

    /**
     * @return the base64 text of the CipherValue.
     */
    public String getEncryptedValue() {
        return encryptedValue;
    }

    /**
     * Reads the element.
     *
     * @param cursor cursor on the element or on its parent.
     * @throws IllegalArgumentException if there is no CipherData with a CipherValue.
     */
    public static CipherData fromXml(DOMCursor cursor) {
        // The cursor may be on the CipherData or on its parent; placeCursor moves onto the
        // element.
        DOMCursor c = placeCursor(cursor, name, prefix, uri, ns);
        CipherData e = new CipherData();
        // Only a CipherValue is read, and its text is kept as base64 without being decoded.
        e.setEncryptedValue(placeCursor(c, "CipherValue", prefix, uri, ns).getText());
        return e;
    }

    /**
     * Writes the element under the cursor.
     */
    public void toXml(DOMWriteCursor wc) {
        // Writes a CipherValue nested in a new CipherData; set encryptedValue before calling this.
        wc.addUnder(uri, prefix, name).addUnder(uri, prefix, "CipherValue").setText(encryptedValue);
    }
}
