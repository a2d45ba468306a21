package com.fentelor.xmlsig;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.pelrovik.verifier.TrustVerificationException;
import org.pelrovik.verifier.TrustVerifier;

/**
 * The key information of a signature or an encrypted key: a public key,
 * a certificate chain, or both.
 */
public class KeyInfo {

    private static final String SKI_OID = "2.5.29.14";

    private PublicKey keyValue;
    private X509Certificate[] chain;
    private byte[] keyIdentifier;

    /**
     * @param keyValue the public key.
     */
    public void setKeyValue(PublicKey keyValue) {
        this.keyValue = keyValue;
    }

    /**
     * @return the public key set, else the key of the first certificate, so
     * that certificates alone still give a verifying key, else null.
     */
    public PublicKey getKeyValue() {
        // A chain, when set, must hold at least one certificate. An empty array throws here, in
        // getCertificate and in getKeyIdentifier.
        if (keyValue == null && chain != null)
            return chain[0].getPublicKey();
        return keyValue;
    }

    /**
     * Sets a chain of the one certificate.
     */
    public void setCertificate(X509Certificate certificate) {
        // Replaces any chain set earlier.
        this.chain = new X509Certificate[] {certificate};
    }

    /**
     * @return the first certificate of the chain, or null.
     */
    public X509Certificate getCertificate() {
        return chain == null ? null : chain[0];
    }

    /**
     * @param chain the certificates, end entity first; the array is kept as given.
     */
    public void setCertificateChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    /**
     * @return the certificates, end entity first, or null.
     */
    public X509Certificate[] getCertificateChain() {
        return chain;
    }

    /**
     * @param keyIdentifier the subject key identifier that names the key, as
     * an X509SKI does.
     */
    public void setKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    /**
     * @return the subject key identifier set, else that of the certificate,
     * or null.
     */
    public byte[] getKeyIdentifier() {
        if (keyIdentifier != null)
            return keyIdentifier;
        return chain == null ? null : getSKIExtension(chain[0]);
    }

    /**
     * Reads the key identifier of the subject key identifier extension
     * (2.5.29.14) of a certificate.
     *
     * @return the key identifier bytes, or null if the certificate has no
     * such extension.
     */
    public static byte[] getSKIExtension(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(SKI_OID);
        if (ext == null)
            return null;
        // the extension value is an OCTET STRING holding the DER of the
        // KeyIdentifier, itself an OCTET STRING
        int start = contentOffset(ext, contentOffset(ext, 0));
        // Everything to the end of the array is taken without reading the inner length, so this
        // relies on the inner OCTET STRING being last.
        return Arrays.copyOfRange(ext, start, ext.length);
    }

    /**
     * @return the offset of the content of the DER value at offset.
     */
    private static int contentOffset(byte[] der, int offset) {
        int length = der[offset + 1] & 0xff;
        // In the short form the content starts at offset+2. In the long form, such as 0x81, the
        // low seven bits count the length octets that follow, so 0x81 puts the content at
        // offset+3.
        return offset + 2 + (length > 0x7f ? length & 0x7f : 0);
    }

    /**
     * Asks the verifier whether the chain, when there is one, else the key,
     * is trusted; with neither, asks for trust without credentials.
     *
     * @throws TrustVerificationException if not trusted.
     */
    public void verifyTrust(TrustVerifier verifier) throws TrustVerificationException {
        // A chain wins over a key when both are set.
        if (chain != null)
            verifier.verifyTrust(chain);
        else if (keyValue != null)
            verifier.verifyTrust(keyValue);
        else
            verifier.verifyTrust();
    }
}
