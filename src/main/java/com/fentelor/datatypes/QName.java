package com.fentelor.datatypes;

import java.util.Map;

/**
 * Qualified name: a namespace URI, the prefix it is written with and a local
 * name. Two QNames are equal when their namespace URIs and local names are.
 */
public class QName {

    private String namespaceURI;
    private String prefix;
    private String localName;

    /**
     * @param namespaceURI namespace URI, or null for none.
     * @param prefix prefix, or null for none.
     * @param localName local name.
     */
    public QName(String namespaceURI, String prefix, String localName) {
        this.namespaceURI = namespaceURI;
        this.prefix = prefix;
        this.localName = localName;
    }

    /**
     * Parse a prefixed name with the given namespace prefixes; a name with no
     * prefix is in the default namespace (the "" key), if any.
     *
     * @param prefixedName name of the form prefix:local or local.
     * @param prefixToUri map of prefixes to namespace URIs.
     * @throws IllegalArgumentException if the prefix is not in the map.
     */
    public QName(String prefixedName, Map prefixToUri) throws IllegalArgumentException {
        int colon = prefixedName.indexOf(':');
        if (colon < 0) {
            localName = prefixedName;
            // An unprefixed name takes the default namespace. Without a "" key the URI is null
            // rather than an error, and the prefix stays null.
            namespaceURI = (String) prefixToUri.get("");
        } else {
            prefix = prefixedName.substring(0, colon);
            localName = prefixedName.substring(colon + 1);
            namespaceURI = (String) prefixToUri.get(prefix);
            // ":x" gives the prefix "" and so looks up the default namespace. Only a prefix
            // missing from the map throws.
            if (namespaceURI == null)
                throw new IllegalArgumentException("prefix not in scope: " + prefixedName);
        }
    }

    /** @return the namespace URI, or null. */
    public String getNamespaceURI() {
        return namespaceURI;
    }

    /** @return the prefix, or null. */
    public String getNamespacePrefix() {
        return prefix;
    }

    /** @return the local name. */
    public String getLocalName() {
        return localName;
    }

    /** @return prefix:localName, or the local name when there is no prefix. */
    public String toString() {
        // An empty prefix is printed without a colon, so ("", "x") prints as "x".
        return (prefix == null || prefix.length() == 0) ? localName : prefix + ':' + localName;
    }

    /** Equal when namespace URI and local name are. */
    public boolean equals(Object o) {
        // The prefix is ignored, so a:x and b:x bound to the same URI are equal.
        if (!(o instanceof QName))
            return false;
        QName other = (QName) o;
        return localName.equals(other.localName)
            && (namespaceURI == null ? other.namespaceURI == null : namespaceURI.equals(other.namespaceURI));
    }

    public int hashCode() {
        // Built from the same fields as equals, leaving the prefix out, so equal QNames hash
        // alike.
        return localName.hashCode() ^ (namespaceURI == null ? 0 : namespaceURI.hashCode());
    }
}
