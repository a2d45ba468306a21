package com.fentelor.xmlsig.elements;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

import java.math.BigInteger;

/**
 * Representation of the &lt;X509IssuerSerial&gt; element: a certificate
 * named by its issuer and serial number.
 */
public class X509IssuerSerial extends ElementImpl {

    private static String name = "X509IssuerSerial";
    private static String prefix = Namespaces.XMLSIG.getPrefix();
    private static String uri = Namespaces.XMLSIG.getUri();
    private static String[] ns = {prefix, uri};

    private String issuerName;
    private BigInteger serialNumber;

    private X509IssuerSerial(String issuerName, BigInteger serialNumber) {
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
    }

    /**
     * @return true if the cursor is on an X509IssuerSerial element or on
     * the parent of one.
     */
    public static boolean isAnElementIn(DOMCursor cursor) {
        // The clone keeps the caller's cursor where it was.
        DOMCursor c = cursor.cloneCursor();
        // A cursor on the element itself counts before any child is looked for.
        return c.atElement(uri, name) || c.moveToChild(uri, name);
    }

    /**
     * @param cursor cursor on the element or on its parent.
     * @throws IllegalArgumentException if the element or a child is missing.
     */
    public static X509IssuerSerial fromXml(DOMCursor cursor) {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        String issuer = placeCursor(cc, "X509IssuerName", prefix, uri, ns).getText();
        String serial = placeCursor(cc, "X509SerialNumber", prefix, uri, ns).getText();
        // The text is trimmed, so " 12345\n" reads as 12345. Text that is empty or not decimal
        // throws NumberFormatException. BigInteger holds serials too long for a long.
        return new X509IssuerSerial(issuer, new BigInteger(serial.trim()));
    }

    /**
     * Writes the element under the cursor.
     */
    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        wc.addUnder(uri, prefix, "X509IssuerName").setText(issuerName);
        // Written in decimal with no whitespace, so fromXml reads back the same number.
        wc.addUnder(uri, prefix, "X509SerialNumber").setText(serialNumber.toString());
    }

    public String toString() {
        return "[X509IssuerSerial X509IssuerName=" + issuerName + " X509SerialNumber=" + serialNumber + "]";
    }
}
