package com.fentelor.digsig.ops;

import org.w3c.dom.Node;

/**
 * Base of the XML Signature canonicalization algorithms.
 */
public abstract class XCanonicalize {

    /** @return the (short) name of the algorithm. */
    public abstract String getName();

    /** @return the algorithm's URI. */
    public abstract String getNamespaceURI();

    /** @return older URIs accepted as the same algorithm. */
    public abstract String[] getCompatibleNamespaceURIs();

    /**
     * @param node document or element to canonicalize.
     * @return the canonical form.
     */
    public abstract byte[] getCanonicalForm(Node node);
}
