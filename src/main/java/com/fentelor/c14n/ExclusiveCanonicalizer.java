package com.fentelor.c14n;

import com.fentelor.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class ExclusiveCanonicalizer
    extends AbstractCanonicalizer {
    private List prefixList = new ArrayList();
    private HashMap ancestralNamespaces = new HashMap();
    private List namespaceStack = new ArrayList();

    ExclusiveCanonicalizer(boolean comments) {
        super(comments);
    }

    void handleAncestralNamespaces(Node contextNode, Map ancestorNamespaces) {
        // A fresh map, so a second canonicalize does not inherit the first one's ancestors.
        ancestralNamespaces = new HashMap(ancestorNamespaces);
    }

    boolean shouldAncestralAttributeBeAdded(Attr attribute,
        Node contextNode) {
        // The local name of a namespace attribute is the declared prefix, or "xmlns" for the
        // default namespace.
        String name = ops.getLocalName(attribute);
        if ("xmlns".equals(name)) {
            // Default namespace declarations from ancestors are always carried over.
            return true;
        } else {
            return prefixList.contains(name);
        }
    }

    /**
     * Null removes the list; an empty list means only visibly used prefixes are kept.
     */
    public void setInclusivePrefixList(List prefixes) {
        prefixList = (prefixes == null) ? new ArrayList() : prefixes;
    }

    void beforeElement(Node node) {

        // remove NS attributes that are not visible in this subtree
        dbg(Debug.ALL, "Add visibly used namespaces for node" + node);

        List namespacesVisibleInAttrsOrElem = new ArrayList();

        String prefix = ops.getPrefix(node);

        // An unprefixed element uses the default namespace, whose declaration has local name
        // "xmlns", so that key stands for it.
        if (prefix == null) {
            prefix = "xmlns";
        }

        dbg(Debug.ALL, "Add " + prefix + " to list");
        namespacesVisibleInAttrsOrElem.add(prefix);

        // list of all prefixes that appear in attributes of the
        // element. These need to be present on the element in the output
        // even if they are not in the prefix list.

        NamedNodeMap attributes = node.getAttributes();

        if (attributes != null) {
            int length = attributes.getLength();

            for (int i = 0; i < length; i++) {
                Attr attr = (Attr) attributes.item(i);
                // Namespace declarations are skipped here; only real attribute prefixes make a
                // namespace visibly used.
                if (AttributeComparator.isNamespaceAttr(attr)) {
                    continue;
                }
                prefix = ops.getPrefix(attr);

                if (prefix != null) {
                    dbg(Debug.ALL, "Add " + prefix + " to list");
                    namespacesVisibleInAttrsOrElem.add(prefix);
                }
            }
        }

        // Pushed once per element; afterElement must pop exactly once for each call, or later
        // siblings see the wrong ancestral namespaces.
        namespaceStack.add(ancestralNamespaces);

        // The saved map stays untouched on the stack; this element and its descendants only change
        // the copy, so afterElement can restore the parent's view.
        ancestralNamespaces = (HashMap) ancestralNamespaces.clone();

        // attributes == null for nodes that are not elements.
        if (attributes != null) {

            for (int i = 0, length = attributes.getLength();
                 i < length; i++) {

                Attr attr = (Attr) attributes.item(i);

                if (attr == null) {
                    continue;
                }

                // collect namespace attributes
                if (!AttributeComparator.isNamespaceAttr(attr)) {
                    continue;
                }
                prefix = ops.getLocalName(attr);

                // Recorded before the visibility check, so a declaration removed here still counts
                // as inherited by descendants that use the prefix.
                ancestralNamespaces.put(prefix, attr);

                if (prefixList.contains(prefix)
                    || namespacesVisibleInAttrsOrElem.contains(prefix)) {
                    continue;
                }

                dbg(Debug.ALL, "Removing namespace " + prefix);

                ((Element) node).removeAttributeNode(attr);

                // Removing the node shifts later items down by one in the live attribute map, so
                // the index steps back to revisit the current slot. The loop bound is read once,
                // so trailing indexes may return null, which the null check skips.
                i--;
            }
        }

        // Re-adds every inherited declaration whose prefix is visibly used or in the inclusive
        // list, including ones declared on ancestors outside the subset.
        Iterator iter = ancestralNamespaces.values().iterator();

        while (iter.hasNext()) {
            Attr attr = (Attr) iter.next();

            prefix = ops.getLocalName(attr);

            if (prefixList.contains(prefix)
                || namespacesVisibleInAttrsOrElem.contains(prefix)) {
                dbg(Debug.ALL, "Adding namespace " + prefix);

                ((Element) node).setAttributeNS(ops.getNamespaceURI(attr),
                    attr.getName(), attr.getValue());
            }
        }
    }

    void afterElement(Node node) {
        ancestralNamespaces =
            (HashMap) namespaceStack.remove(namespaceStack.size() - 1);
    }

    /**
     * Walks up to topOfRootSubset and drops any namespace declaration whose nearest ancestor
     * declaration of the same name has the same value, and an empty default that no ancestor
     * declares.
     */
    protected Node removeExtraNamespaces(Node startNode, Node topOfRootSubset) {

        NamedNodeMap attributes = startNode.getAttributes();

        if (attributes == null) {
            return startNode;
        }

        for (int i = 0, length = attributes.getLength(); i < length; i++) {

            Attr attr = (Attr) attributes.item(i);

            if (attr == null) {
                continue;
            }

            // only namespace attributes are compared with the ancestors
            String value = attr.getValue();

            if (!AttributeComparator.isNamespaceAttr(attr)) {
                continue;
            }

            Node parent = startNode.getParentNode();
            boolean declared = false;

            // The walk stops at the document, which has no attributes.
            while (parent instanceof Element) {
                Attr parentNS = ((Element) parent).getAttributeNode(
                    attr.getName());
                if (parentNS != null) {
                    declared = true;
                    if (parentNS.getValue().equals(value)) {
                        ((Element) startNode).removeAttributeNode(attr);
                        // Compensates for the shift caused by removing from the live map.
                        i--;
                    }
                    // Only the nearest declaring ancestor matters; a different value there means
                    // this declaration is needed.
                    parent = null;
                } else {
                    // The search stops at the subset root even when no declaration was found, so
                    // declarations above it are never consulted.
                    if (parent == topOfRootSubset) {
                        parent = null;
                    } else {
                        parent = parent.getParentNode();
                    }
                }
            }
            // With no default declared above it, an empty default declaration undeclares nothing.
            if (!declared && attr.getName().equals("xmlns") && value.length() == 0) {
                ((Element) startNode).removeAttributeNode(attr);
                i--;
            }
        }

        return startNode;
    }
}
