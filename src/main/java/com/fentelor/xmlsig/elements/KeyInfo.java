package com.fentelor.xmlsig.elements;

import com.fentelor.datatypes.Base64;
import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.domutil.elements.ElementException;
import com.fentelor.domutil.elements.ElementImpl;
import com.fentelor.util.Namespaces;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * Representation of the &lt;KeyInfo&gt; element around a
 * {@link com.fentelor.xmlsig.KeyInfo}: an X509Data with the certificates,
 * or else a KeyValue with an RSA or DSA public key.
 */
public class KeyInfo extends ElementImpl {

    private static String name = "KeyInfo";
    private static String prefix = Namespaces.XMLSIG.getPrefix();
    private static String uri = Namespaces.XMLSIG.getUri();
    private static String[] ns = {prefix, uri};

    private com.fentelor.xmlsig.KeyInfo keyInfo;

    /**
     * An element with no key information yet.
     */
    public KeyInfo() {
        this(new com.fentelor.xmlsig.KeyInfo());
    }

    /**
     * @param keyInfo the key information the element carries.
     */
    public KeyInfo(com.fentelor.xmlsig.KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * @return the key information the element carries.
     */
    public com.fentelor.xmlsig.KeyInfo getKeyInfo() {
        return keyInfo;
    }

    /**
     * @return true if the cursor is on a KeyInfo element or on the parent of one.
     */
    public static boolean isAnElementIn(DOMCursor cursor) {
        DOMCursor c = cursor.cloneCursor();
        // The clone keeps the check from moving the caller's cursor.
        return c.atElement(uri, name) || c.moveToChild(uri, name);
    }

    /**
     * Reads the KeyValue, and the certificates and the X509SKI of the X509Data.
     *
     * @param cursor cursor on the element or on its parent.
     * @throws ElementException if a key or a certificate cannot be read.
     */
    public static KeyInfo fromXml(DOMCursor cursor) throws ElementException {
        DOMCursor cc = placeCursor(cursor, name, prefix, uri, ns);
        com.fentelor.xmlsig.KeyInfo ki = new com.fentelor.xmlsig.KeyInfo();
        DOMCursor c = cc.cloneCursor();
        // KeyValue and X509Data are both read when present. getKeyValue then returns the KeyValue,
        // while Verifier.getVerifyingKey prefers the certificate.
        if (c.moveToChild(uri, "KeyValue"))
            ki.setKeyValue(readKeyValue(c));
        c = cc.cloneCursor();
        if (c.moveToChild(uri, "X509Data")) {
            X509Data data = X509Data.fromXml(c);
            ki.setCertificateChain(data.getCertificateChain());
            // When there is no X509SKI, getKeyIdentifier falls back on the SKI of the first
            // certificate.
            ki.setKeyIdentifier(data.getSKI());
        }
        return new KeyInfo(ki);
    }

    private static PublicKey readKeyValue(DOMCursor c) throws ElementException {
        try {
            if (c.moveToChild(uri, "RSAKeyValue"))
                return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(readBinary(c, "Modulus"), readBinary(c, "Exponent")));
            // Only RSA and DSA are read; any other KeyValue content ends in "unsupported
            // KeyValue".
            if (c.moveToChild(uri, "DSAKeyValue"))
                return KeyFactory.getInstance("DSA").generatePublic(
                    new DSAPublicKeySpec(readBinary(c, "Y"), readBinary(c, "P"), readBinary(c, "Q"),
                                         readBinary(c, "G")));
        } catch (GeneralSecurityException e) {
            // toString keeps the exception class name in the message.
            throw new ElementException(e.toString());
        }
        throw new ElementException("unsupported KeyValue");
    }

    private static BigInteger readBinary(DOMCursor c, String child) {
        // Signum 1 reads the octets as unsigned, so 0x80 gives 128, not -128.
        return new BigInteger(1, Base64.decode(placeCursor(c, child, prefix, uri, ns).getText()));
    }

    /**
     * Writes the element under the cursor: an X509Data when there are
     * certificates, else a KeyValue for an RSA or DSA key.
     */
    public void toXml(DOMWriteCursor wc) {
        wc = wc.addUnder(uri, prefix, name);
        PublicKey key = keyInfo.getKeyValue();
        // Certificates win: with a chain, no KeyValue is written even when a key is set. A key
        // that is neither RSA nor DSA, with no chain, leaves an empty KeyInfo.
        if (keyInfo.getCertificateChain() != null) {
            new X509Data(keyInfo.getCertificateChain()).toXml(wc);
        } else if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) key;
            DOMWriteCursor kv = wc.addUnder(uri, prefix, "KeyValue").addUnder(uri, prefix, "RSAKeyValue");
            writeBinary(kv, "Modulus", rsa.getModulus());
            writeBinary(kv, "Exponent", rsa.getPublicExponent());
        } else if (key instanceof DSAPublicKey) {
            DSAPublicKey dsa = (DSAPublicKey) key;
            DOMWriteCursor kv = wc.addUnder(uri, prefix, "KeyValue").addUnder(uri, prefix, "DSAKeyValue");
            writeBinary(kv, "P", dsa.getParams().getP());
            writeBinary(kv, "Q", dsa.getParams().getQ());
            writeBinary(kv, "G", dsa.getParams().getG());
            writeBinary(kv, "Y", dsa.getY());
        }
    }

    /** Writes a ds:CryptoBinary: the unsigned big-endian bytes, in base64. */
    private static void writeBinary(DOMWriteCursor wc, String child, BigInteger value) {
        byte[] b = value.toByteArray();
        // toByteArray adds a leading zero when the top bit is set, so 128 gives 00 80 and is
        // written as 80. A zero value keeps its single zero octet.
        if (b[0] == 0 && b.length > 1)
            b = Arrays.copyOfRange(b, 1, b.length);
        wc.addUnder(uri, prefix, child).setText(Base64.encode(b));
    }
}
