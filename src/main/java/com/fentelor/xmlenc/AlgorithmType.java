package com.fentelor.xmlenc;

/**
 * The XML Encryption algorithms, by their URIs, with the JCE cipher that
 * does each.
 */
public enum AlgorithmType {

    /** Triple DES in CBC mode, for data; the XML Encryption padding is done by hand. */
    TRIPLEDES("http://www.w3.org/2001/04/xmlenc#tripledes-cbc", "DESede/CBC/NoPadding"),

    /** RSA with PKCS#1 v1.5 padding, for key transport. */
    RSA1_5("http://www.w3.org/2001/04/xmlenc#rsa-1_5", "RSA");

    private final String uri;
    /**
     * The name given to Cipher.getInstance. Triple DES uses NoPadding because Decryptor checks and
     * strips the padding itself.
     */
    private final String jceAlgorithm;

    AlgorithmType(String uri, String jceAlgorithm) {
        this.uri = uri;
        this.jceAlgorithm = jceAlgorithm;
    }

    /** @return the URI of the algorithm, as in an EncryptionMethod. */
    public String getUri() {
        return uri;
    }

    /** @return the name of the JCE cipher that does the algorithm. */
    public String getJceAlgorithm() {
        return jceAlgorithm;
    }

    /**
     * @param uri URI of an algorithm.
     * @return the algorithm with that URI, or null if none has it.
     */
    public static AlgorithmType fromUri(String uri) {
        AlgorithmType[] all = values();
        for (int i = 0; i < all.length; i++) {
            // A null uri matches nothing, so the result is null rather than an exception.
            if (all[i].uri.equals(uri))
                return all[i];
        }
        return null;
    }
}
