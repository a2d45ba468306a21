package com.fentelor.resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Namespace-aware DOM operations that also work on nodes made without
 * namespaces (DOM level 1), whose prefixes are then resolved through the
 * xmlns attributes in scope. Namespace maps use "" for the default namespace.
 */
public class DOMOperations {

    /**
     * The class keeps no state, so one instance can be shared.
     */
    private static final DOMOperations instance = new DOMOperations();

    /** Operations for any document. */
    public DOMOperations() {
    }

    /**
     * Operations for the document of the given node.
     *
     * @param node a node of the document worked on.
     */
    public DOMOperations(Node node) {
    }

    /** @return the shared instance. */
    public static DOMOperations getInstance() {
        return instance;
    }

    /** @return the local name of the node, also for a node made without namespaces. */
    public String getLocalName(Node node) {
        // A null local name marks a node made without namespaces. The text after the first colon
        // is used, so "ds:Signature" gives "Signature", and a name with no colon is kept whole.
        String local = node.getLocalName();
        if (local != null)
            return local;
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** @return the prefix of the node, or null. */
    public String getPrefix(Node node) {
        if (node.getLocalName() != null)
            return node.getPrefix();
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? null : name.substring(0, colon);
    }

    /** @return the namespace URI of the node, or null. */
    public String getNamespaceURI(Node node) {
        if (node.getLocalName() != null)
            return node.getNamespaceURI();
        String prefix = getPrefix(node);
        // The xmlns and xml prefixes are bound by the Namespaces in XML rules and are never
        // declared, so their URIs are fixed before any scope lookup.
        if ("xmlns".equals(prefix) || "xmlns".equals(node.getNodeName()))
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        if ("xml".equals(prefix))
            return XMLConstants.XML_NS_URI;
        Node scope = node;
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            // An unprefixed attribute is in no namespace, because the default namespace does not
            // apply to attributes.
            if (prefix == null)
                return null;
            scope = ((Attr) node).getOwnerElement();
        }
        // A detached attribute, or a node that is not an element, has no namespaces in scope.
        if (scope == null || scope.getNodeType() != Node.ELEMENT_NODE)
            return null;
        return (String) getInScopeNamespaces((Element) scope).get(prefix == null ? "" : prefix);
    }

    /**
     * @return map of the prefixes declared on the element and its ancestors
     * to their namespace URIs, the nearest declaration winning; an undeclared
     * default namespace has no entry.
     */
    public Map getInScopeNamespaces(Element element) {
        Map map = new HashMap();
        // The walk goes from the element outward. The first declaration seen is kept, so an inner
        // one shadows an outer one. The walk stops at the document node.
        for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                String name = a.getNodeName();
                // xmlns maps to "", xmlns:p maps to "p", and any other attribute maps to null and
                // is skipped.
                String prefix = name.equals("xmlns") ? "" : name.startsWith("xmlns:") ? name.substring(6) : null;
                if (prefix != null && !map.containsKey(prefix))
                    map.put(prefix, a.getNodeValue());
            }
        }
        // xmlns="" undeclares the default namespace. Its entry is kept during the walk so outer
        // defaults cannot fill it, and is dropped only afterwards, so undeclared and never
        // declared look alike.
        if ("".equals(map.get("")))
            map.remove("");
        return map;
    }

    /** @return the first element child, or null. */
    public Element firstElementChild(Node parent) {
        Node n = parent.getFirstChild();
        return (n == null || n instanceof Element) ? (Element) n : nextElementSibling(n);
    }

    /** @return the last element child, or null. */
    public Element lastElementChild(Node parent) {
        Node n = parent.getLastChild();
        return (n == null || n instanceof Element) ? (Element) n : previousElementSibling(n);
    }

    /** @return the next element sibling, or null. */
    public Element nextElementSibling(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element))
            n = n.getNextSibling();
        return (Element) n;
    }

    /** @return the previous element sibling, or null. */
    public Element previousElementSibling(Node node) {
        Node n = node.getPreviousSibling();
        while (n != null && !(n instanceof Element))
            n = n.getPreviousSibling();
        return (Element) n;
    }

    /**
     * @param namespaceURI required namespace URI, null (or "") for no namespace.
     * @return true if the node has that namespace and local name.
     */
    public boolean matchName(Node node, String namespaceURI, String localName) {
        String uri = getNamespaceURI(node);
        // Null and "" both mean no namespace, on the node and in the argument.
        if (uri == null || uri.length() == 0)
            return (namespaceURI == null || namespaceURI.length() == 0) && getLocalName(node).equals(localName);
        return uri.equals(namespaceURI) && getLocalName(node).equals(localName);
    }

    /** @return the attribute of that namespace (null for none) and local name, or null. */
    public Attr getAttributeNodeNS(Element element, String namespaceURI, String localName) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            if (matchName(attrs.item(i), namespaceURI, localName))
                return (Attr) attrs.item(i);
        }
        return null;
    }

    /**
     * Set an attribute; a namespaced one takes a prefix already in scope for its URI.
     *
     * @throws IllegalArgumentException if no prefix is in scope for the namespace.
     */
    public void setAttributeNS(Element element, String namespaceURI, String localName, String value) {
        Attr attr = getAttributeNodeNS(element, namespaceURI, localName);
        if (attr != null) {
            attr.setValue(value);
        } else if (namespaceURI == null) {
            element.setAttributeNS(null, localName, value);
        } else {
            for (Iterator i = getInScopeNamespaces(element).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                // The default namespace is skipped because an unprefixed attribute would be in no
                // namespace. When several prefixes map to the URI, the first in HashMap order is
                // used.
                if (namespaceURI.equals(e.getValue()) && !"".equals(e.getKey())) {
                    element.setAttributeNS(namespaceURI, e.getKey() + ":" + localName, value);
                    return;
                }
            }
            throw new IllegalArgumentException("no prefix in scope for " + namespaceURI);
        }
    }

    /** Remove the attribute of that namespace (null for none) and local name, if present. */
    public void removeAttributeNS(Element element, String namespaceURI, String localName) {
        Attr attr = getAttributeNodeNS(element, namespaceURI, localName);
        if (attr != null)
            element.removeAttributeNode(attr);
    }

    /**
     * Set an attribute with the given prefix, declaring the prefix on the
     * element where it is not in scope.
     */
    public void setAttributeByExpandedName(Element element, String namespaceURI, String prefix, String localName,
                                           String value) {
        // The old attribute is removed first, so a copy under another prefix of the same namespace
        // cannot remain beside the new one.
        removeAttributeNS(element, namespaceURI, localName);
        if (namespaceURI == null) {
            element.setAttributeNS(null, localName, value);
            return;
        }
        declare(element, prefix, namespaceURI);
        element.setAttributeNS(namespaceURI, prefix + ":" + localName, value);
    }

    /**
     * Append a new element under parent (an element or an empty document),
     * declaring its prefix where it is not in scope.
     *
     * @param namespaceURI namespace URI, or null for none.
     * @param prefix prefix, or null for the default namespace.
     * @return the new element.
     */
    public Element appendElementByExpandedName(Node parent, String namespaceURI, String prefix, String localName) {
        Document doc = (parent instanceof Document) ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElementNS(namespaceURI, prefix == null ? localName : prefix + ":" + localName);
        // The element is appended before its prefix is declared, so the parent's declarations
        // count and no redundant xmlns is written.
        parent.appendChild(e);
        // A null URI is declared as "", so a no-namespace element under a default namespace gets
        // xmlns="".
        declare(e, prefix, namespaceURI == null ? "" : namespaceURI);
        return e;
    }

    /**
     * Append a deep copy of element, from any document, under parent,
     * keeping the namespaces that were in scope at the source.
     *
     * @return the copy.
     */
    public Element graft(Node parent, Element element) {
        Document doc = (parent instanceof Document) ? (Document) parent : parent.getOwnerDocument();
        Element copy = (Element) doc.importNode(element, true);
        parent.appendChild(copy);
        // The source's scope is read from the original element, because the imported copy has lost
        // its ancestors' declarations.
        keepNamespaces(copy, getInScopeNamespaces(element));
        return copy;
    }

    /** Move element under parent in the same document, keeping its namespaces. */
    public void transplant(Node parent, Element element) {
        // The scope is taken before the move, while the old ancestors still apply.
        Map scope = getInScopeNamespaces(element);
        parent.appendChild(element);
        keepNamespaces(element, scope);
    }

    /** Remove all children of the node. */
    public void removeAllChildren(Node node) {
        while (node.getFirstChild() != null)
            node.removeChild(node.getFirstChild());
    }

    /** @return the XPath string-value of the node. */
    public String stringValueOfNode(Node node) {
        if (node instanceof Document)
            node = ((Document) node).getDocumentElement();
        return node == null ? "" : node.getTextContent();
    }

    /** Declare each prefix of the map (prefix to URI) on the element, where it is not in scope. */
    public void transferNamespaces(Element element, Map namespaces) {
        for (Iterator i = namespaces.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String prefix = (String) e.getKey();
            declare(element, prefix.length() == 0 ? null : prefix, (String) e.getValue());
        }
    }

    /**
     * @param discriminator local name the ID attribute must have, or null for
     * any attribute whose local name is id in any case, in any namespace.
     * @return the first element, in document order, whose ID attribute has
     * that value, or null.
     */
    public Element findID(Document document, String id, String discriminator) {
        // "*" lists every element in document order, so the first match in the document wins.
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            NamedNodeMap attrs = all.item(i).getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                String name = getLocalName(attrs.item(j));
                // With no discriminator, "id", "ID" and "Id" all match, in any namespace.
                if ((discriminator == null ? name.equalsIgnoreCase("id") : name.equals(discriminator))
                    && id.equals(attrs.item(j).getNodeValue()))
                    return (Element) all.item(i);
            }
        }
        return null;
    }

    /** Declare prefix (null for the default namespace) as uri on element unless it is in scope so. */
    private void declare(Element element, String prefix, String uri) {
        Object inScope = getInScopeNamespaces(element).get(prefix == null ? "" : prefix);
        // A prefix not in scope counts as "", so declaring the default namespace as "" where none
        // is in scope writes nothing.
        if (uri.equals(inScope == null ? "" : inScope))
            return;
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                               prefix == null ? "xmlns" : "xmlns:" + prefix, uri);
    }

    /** Declare on a moved or copied element the namespaces of scope that it no longer sees. */
    private void keepNamespaces(Element element, Map scope) {
        // An absent default is added as "", so a copy that had no default namespace gets xmlns=""
        // under a parent that has one. Both callers pass a fresh map, so changing it here is
        // harmless.
        if (!scope.containsKey(""))
            scope.put("", "");
        for (Iterator i = scope.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String prefix = (String) e.getKey();
            declare(element, prefix.length() == 0 ? null : prefix, (String) e.getValue());
        }
    }
}
