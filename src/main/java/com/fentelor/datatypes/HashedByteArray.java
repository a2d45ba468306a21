/*
 * Wraps a byte array as a map or set key: equal contents mean equal objects, and the hash is the
 * byte sum fixed at construction.
 */
package com.fentelor.datatypes;

import java.util.Arrays;

public class HashedByteArray {
    private byte[] bytes;
    private int hashCode;

    public HashedByteArray (byte[] bytes) {
        this.bytes = bytes;
        for(int i = 0; i < bytes.length; i++) {
            // Signed sum: {1, -1} hashes to 0, like an empty array.
            hashCode += bytes[i];
        }
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public boolean equals(Object object) {
        if (object == this)
            return true;
        else
        try {
            HashedByteArray compareTo = (HashedByteArray) object;
            return Arrays.equals(compareTo.bytes, this.bytes);
        }
        catch ( java.lang.ClassCastException e) {
            return false;
        }
    }

    public int hashCode() {
        return hashCode;
    }

}
