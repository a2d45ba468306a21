package com.fentelor.c14n;

import com.fentelor.util.Namespaces;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * This interface defines the API to be used by the Canonicalizer.  The
 * general usage mechanism is to obtain an instance from a
 * <code>CanonicalizerFactory</code> and perform a step that is further
 * specified by the implementation of the given algorithm.
 *
 */
public interface Canonicalizer {
    /**
     * Algorithm to perform Canonical XML v1.0 without comments
     */
    String NORMAL =
	"http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    /**
     * Algorithm to perform Canonical XML v1.0 with comments
     */
    String NORMAL_WITH_COMMENTS =
	"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

    /**
     * Algorithm to perform Exclusive Canonical XML v1.0 without comments
     */
    String EXCLUSIVE = Namespaces.EXCC14N.getUri();

    /**
     * Algorithm to perform Exclusive Canonical XML v1.0 with comments
     */
    String EXCLUSIVE_WITH_COMMENTS =
	EXCLUSIVE + "WithComments";

    /**
     * Canonicalize the DOM Node, its children and its ancestors as specified by the XML specification.
     *
     * @param node      The DOM node to be canonicalized.
     * @param parentNamespaces  Namespace mappings for ancestor nodes of the
     * node being canonicalized that should form part of the input for
     * canonicalization. The passed <code>Map</code> must map namespace
     * prefixes as <code>String</code>s to namespace URIs also as <code>String</code>s.
     * @return the canonicalized XML data
     */
    byte[] canonicalize(Node node, Map parentNamespaces);


    /**
     * Sets the prefix list to forcibly include in canonical output if they are in scope on
     * a given node.
     * 
     * @param prefixList Contains a list of String objects, which map to the namespaces
     * that must be included in canonicalization output.  Passing <code>null</code>
     * will remove the currently set list, if any.
     */
    void setInclusivePrefixList(List prefixList);

    /**
     * Returns an instance of a Document Handler (SAXHandler) that will
     * perform canonicalization for the given <code>parentNamespaces</code>.
     *
     * @param parentNamespaces  Namespace mappings for ancestor nodes of the
     * node being canonicalized that should form part of the input for
     * canonicalization. The passed <code>Map</code> must map namespace
     * prefixes as <code>String</code>s to namespace URIs also as <code>String</code>s.
     */
    SAXHandler getSAXHandler(Map parentNamespaces)
	throws UnsupportedOperationException;

    /**
     * If a SAXHandler was created for canonicalization of this implementation, then this method
     * will return the binary data of the processed input.  It will throw an <code>UnsupportedOperationException</code>
     * if no SAXHandler was created.
     *
     * @return Byte array of canonicalized XML data.
     */
    byte[] getSAXResult()
	throws UnsupportedOperationException;

}
