package com.fentelor.digsig.ops;

import com.fentelor.c14n.Canonicalizer;
import com.fentelor.c14n.CanonicalizerFactory;

import org.w3c.dom.Node;

/**
 * XML Digital Signature W3C Canonicalization Algorithm
 */
public class Xw3cCanonicalizer extends XCanonicalize {

    public static final String NAME = "CanonicalXML";

    public static final String NAMESPACE_URI =
    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    /**
     * These older identifiers are accepted as the same algorithm.
     */
    public static final String[] COMPAT_NAMESPACE_URIs = {
        "http://www.w3.org/TR/2000/WD-xml-c14n-20001011",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20001026",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000907",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000613",
        "http://www.w3.org/2000/09/xmldsig#minimal"
    };

    /**
     * Return the (short) name of the XCanonicalization Algorithm
     */
    public String getName() {
        return NAME;
    }

    /**
     * Return the Namespace URI of the specified XCanonicalization Algorithm
     */
    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    /**
     * Return the compatible Namespace URIS for this XCanonicalization Algorithm
     */
    public String[] getCompatibleNamespaceURIs(){
        return COMPAT_NAMESPACE_URIs;
    }

    // The generic Canonicalizer
    public byte[] getCanonicalForm(Node node ){
        Canonicalizer canonicalizer;
        // The canonicalizer is always looked up with the REC URI, so compatible URIs produce the
        // same output.
        canonicalizer = CanonicalizerFactory.getInstance(
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
            );
        // The second argument is passed as null.
        return canonicalizer.canonicalize(node, null);
    }
}
