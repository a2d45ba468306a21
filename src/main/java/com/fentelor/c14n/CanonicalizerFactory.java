/*
 * Maps a canonicalization algorithm URI to a new canonicalizer instance. getInstance builds a
 * StreamCanonicalizer in exclusive or normal mode unless USE_OLD_IMPL is set, in which case it
 * delegates to getOldImplementation, which chooses between NormalCanonicalizer and
 * ExclusiveCanonicalizer. Both paths throw UnsupportedOperationException for any other URI.
 */
package com.fentelor.c14n;

/**
 * This is a factory class to obtain specific canonicalization implementaions.
 */
public class CanonicalizerFactory {
    /**
     * Fixed at class initialization, so setting the property later has no effect.
     */
    public static final boolean USE_OLD_IMPL = System.getProperty("OLDC14N") != null;
    
    public static Canonicalizer getInstance(String namespaceUri) {
        
        if (USE_OLD_IMPL) {
            return getOldImplementation(namespaceUri);
        } else {
        
            // Of the four accepted URIs only the two WithComments ones end with this suffix; a
            // null URI throws NullPointerException here.
            boolean includeComments = namespaceUri.endsWith("WithComments");
            if (namespaceUri.equals(Canonicalizer.NORMAL)
                || namespaceUri.equals(Canonicalizer.NORMAL_WITH_COMMENTS)) {
                return new StreamCanonicalizer(false, includeComments);
            }
            else if (namespaceUri.equals(Canonicalizer.EXCLUSIVE)
                     || namespaceUri.equals(Canonicalizer.EXCLUSIVE_WITH_COMMENTS)) {
                return new StreamCanonicalizer(true, includeComments);
            }
            else {
                throw new UnsupportedOperationException(namespaceUri 
                                                        + " has no associated canonicalizer");
            }
        }
    }

    public static Canonicalizer getOldImplementation(String namespaceUri) {

        boolean includeComments = namespaceUri.endsWith("WithComments");
        if (namespaceUri.equals(Canonicalizer.NORMAL)
            || namespaceUri.equals(Canonicalizer.NORMAL_WITH_COMMENTS)) {
            return new NormalCanonicalizer(includeComments);
        }
        else if (namespaceUri.equals(Canonicalizer.EXCLUSIVE)
                 || namespaceUri.equals(Canonicalizer.EXCLUSIVE_WITH_COMMENTS)) {
            return new ExclusiveCanonicalizer(includeComments);
        }
        else {
            throw new UnsupportedOperationException(namespaceUri 
                                                    + " has no associated canonicalizer");
        }
    }
}
