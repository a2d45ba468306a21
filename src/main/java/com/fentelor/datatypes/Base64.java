package com.fentelor.datatypes;

/**
 * Base64 encoding of binary data, as used in XML Signature and Encryption.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @param data bytes to encode.
     * @return the base64 text, on one line.
     */
    public static String encode(byte[] data) {
        // The basic encoder never inserts line breaks.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @param text base64 text; line breaks and spaces are allowed.
     * @return the decoded bytes.
     * @throws IllegalArgumentException if the text is not base64.
     */
    public static byte[] decode(String text) {
        // Whitespace is removed first because the basic decoder rejects line breaks, which base64
        // in XML often has.
        return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }
}
