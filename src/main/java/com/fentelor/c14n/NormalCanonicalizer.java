/*
 * Hooks of the shared base class for inclusive canonicalization. Nothing is tracked per element
 * and no prefix list is kept. Each ancestral attribute offered is carried over, except an empty
 * default namespace declaration.
 */
package com.fentelor.c14n;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

class NormalCanonicalizer
    extends AbstractCanonicalizer {
    NormalCanonicalizer(boolean comments) {
        super(comments);
    }

    /**
     * Inclusive mode takes no prefix list, so the call has no effect.
     */
    public void setInclusivePrefixList(List prefixes) {
    }

    void handleAncestralNamespaces(Node contextNode, Map ancestorNamespaces) {
    }

    void beforeElement(Node node) {
    }

    void afterElement(Node node) {
    }

    boolean shouldAncestralAttributeBeAdded(Attr attribute,
        Node contextNode) {

        // An empty default namespace declaration is not carried over
        // from the ancestors.
        String name = ops.getLocalName(attribute);
        // For example, an ancestor's xmlns="" gives false, while xmlns="urn:a" or a prefixed
        // declaration gives true.
        if ("xmlns".equals(name)) {
            String value = attribute.getValue();
            if ("".equals(value)) {
                return false;
            }
        }
        return true;
    }
}
