package com.fentelor.domutil;

import com.nanobiz.xpath.XPathAPI;
import com.fentelor.datatypes.QName;
import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xpath.XPath;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <P> Cursor class for working with DOM trees.  The cursor can be moved
 * throughout a document and has methods for querying the document starting
 * from the cursor.  The cursor can be cloned, so that there can be
 * simultaneous "streams" of processing in a document.</P>
 *
 * <P> Methods fall into the following general categories:
 *
 * <UL><LI>Cursor movement.  These "move the cursor", but do not alter
 * the document in any way.
 * <LI>XPath query.  These methods move the cursor to the node an XPath
 * selects, or return the values of XPath expressions.
 * <LI>Attribute, text and QName retrieval.  These methods are used to
 * directly read the contents of the targeted element.
 * <LI>Document publication.
 * </UL>
 *
 * <P> Many query methods that do not take XPath parameters assume that
 * the XPath API could be used, so expose namespace prefixes in the
 * document to the programmer via {@link #getNamespaces getNamespaces},
 * {@link #getQNameInContext getQNameInContext}, {@link
 * #getXPathInContext getXPathInContext}, and {@link DOMWriteCursor#setNamespace
 * setNamespace}.
 *
 * @see com.fentelor.domutil.DOMWriteCursor DOMWriteCursor
 */

public class DOMCursor {

    static final DOMOperations staticOps = new DOMOperations();

    static final XMLResource xml = ResourceFactory.getXMLResource();

    private static final DOMCursor[] NO_DOM_CURSORS = new DOMCursor[0];

    /**
     * Not read by any code in this class.
     */
    private static final boolean INSTANCE_DOM_OPS = false;

    /**
     * Operations context.
     */
    DOMOperations ops;

    /**
     * Document for the cursor.
     */
    Document document;

    /**
     * Current element; null if the document is empty.
     */
    Element element;


    /** Create over document.
     *
     * @param document DOM document to wrap.
     *
     * @throws NullPointerException if doc is null
     */
    public DOMCursor(Document document) {
        this.initDocument(document);
    }


    private void initDocument(Document document) {
        // All cursors share the static DOMOperations instance.
        this.ops = DOMCursor.staticOps;

        this.element = document.getDocumentElement();
        this.document = document;
    }


    /** Create over element.  An element that is not attached to its
     * owner document is copied into a new document.
     *
     * @param element DOM element to wrap.
     *
     * @throws NullPointerException if element is null
     */
    public DOMCursor(Element element) {
        this.initElement(element);
    }

    private void initElement(Element element) {
        this.ops = DOMCursor.staticOps;
        boolean docElem;

        this.document = element.getOwnerDocument();
        if (document != null) {
            // walk up to see whether the element is attached to its document
            Node node;
            // Empty loop body: the climb ends at the document or at null, and only the first case
            // means the element is attached.
            for (node = element.getParentNode(); node != null && node != document; node = node.getParentNode())
                ;
            docElem = (node == document);
        } else {
            docElem = false;
        }

        if (docElem) {
            this.element = element;
        } else {
            // Detached or ownerless elements are deep-copied, so later writes through this cursor
            // do not reach the element passed in.
            this.document = DOMCursor.xml.createDocument();
            this.element = (Element) document.importNode(element, true);
            document.appendChild(this.element);
        }
    }


    /** Create over element or document.
     *
     * @param node Document or Element node to wrap.
     *
     * @throws NullPointerException if node is null
     * @throws IllegalArgumentException if node is neither Document nor Element
     */
    public DOMCursor(Node node) throws IllegalArgumentException {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                this.initDocument((Document) node);
                break;
            case Node.ELEMENT_NODE:
                this.initElement((Element) node);
                break;
            default:
                throw (new IllegalArgumentException("not a document or element"));
        }
    }


    /*
     * Package private methods for efficiently cloning a cursor to and
     * from its subclasses.
     */
    DOMCursor(DOMCursor copy, Element e) {

        // Shares document and ops; only the position differs, so moves on the copy never affect
        // this cursor.
        this.ops = copy.ops;
        this.document = copy.document;
        this.element = e;
    }


    /**
     * Return a clone of this cursor.  This cursor can be moved
     * independently of the source cursor.
     *
     * @return clone of cursor.
     */
    public final DOMCursor cloneCursor() {
        return new DOMCursor(this, this.element);
    }

    /** Is document empty?
     *
     * @return true if document is empty.
     */
    public final boolean isDocumentEmpty() {
        return this.element == null;
    }


    /** Move to i^th^ element child.  "0" refers to the same element.
     * "-1" refers to the last child, "1" the first, and so forth.
     *
     * @param index child index for the new location.
     *
     * @return true if the move was successful.
     */
    public final boolean moveToChild(int index) {
        if (element == null)
            return false;

        Element found = null;
        // Positive index counts from the first element child: index 1 stops at the first, index 3
        // takes two more sibling steps.
        if (index > 0) {
            // The loop ends early when children run out, leaving found null, so an index past the
            // end returns false and the cursor stays put.
            for (found = ops.firstElementChild(element); found != null && index > 1; found = ops
                    .nextElementSibling(found), index--) ;
        } else if (index >= 0) {
            return true;
        } else {
            // Negative index counts back from the last element child: -1 is the last and -2 the
            // one before it.
            for (found = ops.lastElementChild(element); found != null && index < -1; found = ops
                    .previousElementSibling(found), index++) ;
        }
        if (found != null) {
            element = found;
            return true;
        } else {
            return false;
        }
    }


    /** Move to first element child of given key.
     *
     * @param namespaceURI required namespaceURI.
     *
     * @param localName required localName.
     *
     * @return true if the move was successful.
     */
    public final boolean moveToChild(String namespaceURI, String localName) {

        if (element == null)
            return false;

        for (Element found = ops.firstElementChild(element); found != null; found = ops.nextElementSibling(found))
            if (ops.matchName(found, namespaceURI, localName)) {
                element = found;
                return true;
            }

        return false;
    }


    /** Move to i^th^ element sibling.  "0" refers to the same element.
     * "-1" refers to the previous sibling, "1" to the next.
     *
     * @param index sibling index for the new location.
     *
     * @return true if the move was successful.
     */
    public final boolean moveToSibling(int index) {
        if (element == null)
            return false;

        Element found = element;
        if (index > 0) {
            // Starts at the current element and steps index times: index 2 reaches the second
            // following element sibling. Running out leaves found null and the cursor unmoved.
            for (; found != null && index > 0; found = ops.nextElementSibling(found), index--) ;
        } else if (index >= 0) {
            return true;
        } else {
            for (; found != null && index < 0; found = ops.previousElementSibling(found), index++) ;
        }
        if (found != null) {
            element = found;
            return true;
        } else
            return false;
    }


    /** Move to 1^st^ following element sibling of given key.
     *
     * @param namespaceURI required namespaceURI.
     *
     * @param localName required localName.
     *
     * @return true if the move was successful.
     */
    public final boolean moveToSibling(String namespaceURI, String localName) {
        Element search = element;
        if (search == null)
            return false;

        for (search = ops.nextElementSibling(search); search != null; search = ops.nextElementSibling(search))
            if (ops.matchName(search, namespaceURI, localName)) {
                element = search;
                return true;
            }

        return false;
    }


    /** Move depth-first to 1^st^ element descendant of given key.
     *
     * @param namespaceURI required namespaceURI.
     *
     * @param localName required localName.
     *
     * @param acceptThis return true if current element matches.
     *
     * @return true if a new (or the same) element of the given name and
     * namespace was found.
     */
    public final boolean moveToDescendant(String namespaceURI, String localName, boolean acceptThis) {

        if (element == null)
            return false;
        if (acceptThis && ops.matchName(element, namespaceURI, localName))
            return true;

        return moveToDescendant(element, namespaceURI, localName);
    }


    /**
     * Depth-first, document order: a child is tested before its own subtree and before later
     * siblings. The current element is never tested here.
     */
    private boolean moveToDescendant(Element parent, String namespaceURI, String localName) {

        for (Element found = ops.firstElementChild(parent); found != null; found = ops.nextElementSibling(found)) {
            if (ops.matchName(found, namespaceURI, localName)) {
                element = found;
                return true;
            }

            if (moveToDescendant(found, namespaceURI, localName))
                return true;
        }

        return false;
    }


    /** Move to parent element.
     *
     * @return true if the move was successful.
     */
    public final boolean moveToParent() {
        if (element != null) {
            Node parent = element.getParentNode();
            // Only an element parent is accepted; at the top element the parent is the document,
            // so the cursor stays and the call returns false.
            if (parent.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element) parent;
                return true;
            }
        }
        return false;
    }

    /** Move to top element of cursor's document.
     *
     * @return true if the document was not empty.
     */
    public final boolean moveToTop() {
        element = document.getDocumentElement();

        return element != null;
    }


    /** At top-level element of cursor's document?
     *
     * @return true if the document was not empty, and we were at top element
     * before issuing this call.  Leaves position unchanged.
     */
    public final boolean atTop() {
        return (element == null) ? false : (element == document.getDocumentElement());
    }


    /**
     * Move to a given XPath, evaluated with current element as
     * context node.
     *
     * @param xpath the XPath to move to.
     *
     * @return true if the move was successful.
     *
     * @throws NullPointerException if xpath is null
     */
    public final boolean moveToXPath(XPath xpath) throws IllegalArgumentException {
        if (element == null)
            return false;

        String xp = xpath.getXPath();

        // These fixed paths are handled directly by cursor movement, without an XPath evaluation.
        if ("/".equals(xp) || "/*".equals(xp))
            return moveToTop();

        if ("/*/*[last()]".equals(xp)) {
            // On failure the cursor goes back where it was, like every other failed move.
            Element from = element;
            if (moveToTop() && moveToChild(-1))
                return true;
            element = from;
            return false;
        }

        // An XPath reducible to an ID lookup is resolved through findID on the whole document. If
        // the ID is not found, the method returns false without trying general evaluation.
        String idValue = xpath.toID();
        if (idValue != null) {
            Element candidate = ops.findID(document, idValue, xpath.getIDDiscriminator());
            if (candidate != null) {
                element = candidate;
                return true;
            }
        } else {
            try {
                // Only an element result moves the cursor; another node type, null, or a
                // ClassCastException from evaluation leaves the position unchanged and returns
                // false.
                Node node = XPathAPI.evaluateToNode(xpath, element);
                if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    return true;
                }
            } catch (ClassCastException ex) {
                return false;
            }
        }

        return false;
    }


    //--------------------------------------------------------------------------
    /**
     * Evaluate to a string.
     *
     * @throws NullPointerException if xpath is null
     */
    public final String evalToString(XPath xpath) {
        return XPathAPI.evaluateToString(xpath, element);
    }


    /** Evaluate to a string.
     *
     * @param docRelative set context node to document node, not element.
     *
     * @throws NullPointerException if xpath is null
     */
    public final String evalToString(XPath xpath, boolean docRelative) {
        return XPathAPI.evaluateToString(xpath, docRelative ? document : element);
    }


    /** Evaluate to value of XPath, 'boolean()' is applied to result.
     *
     * @throws NullPointerException if xpath is null
     */
    public final boolean evalToBoolean(XPath xpath) {
        return XPathAPI.evaluateToBoolean(xpath, element);
    }


    /** Evaluate to value of XPath, 'boolean()' is applied to result.
     *
     * @param docRelative set context node to document node, not element.
     *
     * @throws NullPointerException if xpath is null
     */
    public final boolean evalToBoolean(XPath xpath, boolean docRelative) {
        return XPathAPI.evaluateToBoolean(xpath, docRelative ? document : element);
    }


    /** Evaluate to number, 'number()' is applied to result.
     *
     * @throws NullPointerException if xpath is null
     */
    public final double evalToDouble(XPath xpath) {
        return XPathAPI.evaluateToDouble(xpath, element);
    }


    /** Evaluate to number, 'number()' is applied to result.
     *
     * @param docRelative set context node to document node, not element.
     *
     * @throws NullPointerException if xpath is null
     */
    public final double evalToDouble(XPath xpath, boolean docRelative) {
        return XPathAPI.evaluateToDouble(xpath, docRelative ? document : element);
    }


    /** Evaluate to array of cursors, evaluates xpath to a NodeSet
     * and wraps each element of it in a new cursor.
     *
     * @param xpath XPath selecting elements
     *
     * @return element node-set converted to array of cursors
     *
     * @throws NullPointerException if xpath is null
     */
    public final DOMCursor[] evalToElements(XPath xpath) {
        return evalToElements(xpath, false);
    }


    /** Evaluate to array of cursors, evaluates xpath to a NodeSet,
     * optionally relative to document node instead of element.
     *
     * @param xpath XPath selecting elements
     *
     * @param docRelative set context node to document node, not element.
     *
     * @return element node-set converted to array of cursors
     *
     * @throws NullPointerException if xpath is null
     * @throws IllegalArgumentException if the result is not a node-set of elements
     */
    public final DOMCursor[] evalToElements(XPath xpath, boolean docRelative) {
        // With docRelative true, the context node is the document even if the cursor is on an
        // inner element.
        Object set = XPathAPI.evaluate(xpath, docRelative ? document : element);

        // A null result gives the shared empty array instead of an exception.
        if (set == null)
            return NO_DOM_CURSORS;
        if (!(set instanceof Set))
            throw new IllegalArgumentException("XPath does not evaluate to a NodeSet: "
                    + xpath.getXPath() + " got class: " + set.getClass());

        Set nodeset = (Set) set;
        DOMCursor[] cursors = new DOMCursor[nodeset.size()];
        Iterator i = nodeset.iterator();
        // Nodes are wrapped in the set's iteration order. Each gets a fresh cursor on its own
        // owner document, and a non-element node aborts the whole call.
        for (int j = 0; j < cursors.length; j++) {
            Node node = (Node) i.next();
            if (node.getNodeType() != Node.ELEMENT_NODE)
                throw new IllegalArgumentException("XPath evaluates to a non-element node: "
                        + xpath.getXPath() + " got node type: " + node.getNodeType());
            cursors[j] = new DOMCursor((Element) node);
        }

        return cursors;
    }


    /** Get the value of an attribute with no namespace in the current element.
     *
     * @param localName local name of the attribute
     *
     * @return attribute value, or null if the attribute is absent.
     *
     * @throws IllegalStateException if doc is empty
     */
    public final String getAttribute(String localName) throws IllegalStateException {
        if (element == null)
            throwDocEmpty();
        Attr attr = ops.getAttributeNodeNS(element, null, localName);
        return (attr != null) ? attr.getValue() : null;
    }


    /** Get the value of an attribute in the current element.
     *
     * @param namespaceURI namespace URI of attribute, or null for no namespace
     *
     * @param localName local name of the attribute
     *
     * @return attribute value, or null if the attribute is absent.
     *
     * @throws IllegalStateException if doc is empty
     */
    public final String getAttribute(String namespaceURI, String localName) throws IllegalStateException {
        if (element == null)
            throwDocEmpty();
        Attr attr = ops.getAttributeNodeNS(element, namespaceURI, localName);
        return (attr != null) ? attr.getValue() : null;
    }


    /** Get attribute, parsing value as XPath relative to current element.
     * The attribute has no namespace.
     *
     * @param localName local name of the XPath attribute
     *
     * @return XPath object representing attribute, or null if absent
     */
    public final XPath getXPathAttribute(String localName) throws IllegalStateException {
        return getXPathAttribute(null, localName);
    }


    /** Get attribute, parsing value as XPath relative to current element,
     * with the namespaces in scope at the current element.
     *
     * @param namespaceURI namespace URI of attribute, or null
     * for no namespace
     *
     * @param localName local name of the XPath attribute
     *
     * @return XPath object representing attribute, or null if absent
     */
    public final XPath getXPathAttribute(String namespaceURI, String localName) throws IllegalStateException {
        String val = getAttribute(namespaceURI, localName);
        return (val == null) ? null : getXPathInContext(val);
    }


    /** Create an XPath from the this DOMCursor by walking up the tree
     * to the document, and computing an absolute XPath that matches
     * the current element.
     *
     * @return an XPath referring to the current element.
     */
    public final XPath createXPath() throws IllegalStateException {
        if (element == null)
            throwDocEmpty();
        return this.createXPath((Node) null);
    }


    /** Create an XPath from the this DOMCursor by walking up the tree
     * to the node specified by the DOMCursor, and computing
     * an XPath that matches the current element.
     *
     * @param relativeTo cursor on the same document the XPath is relative to.
     *
     * @return an XPath referring to the current element.
     */
    public final XPath createXPath(DOMCursor relativeTo) throws IllegalArgumentException, IllegalStateException {
        if (element == null)
            throwDocEmpty();
        // Identity check: two cursors on equal but distinct Document objects are rejected.
        if (this.document != relativeTo.document)
            throw (new IllegalArgumentException("relativeTo must be for the same document"));

        return this.createXPath(relativeTo.element);
    }

    /** Does the current element match the specified qname?
     *
     * @param namespaceURI namespaceURI, null for no namespace
     *
     * @param localName localName to match
     *
     * @return true if the current element matches the namespace and name.
     *
     * @see #atElement atElement
     */
    public final boolean matchName(String namespaceURI, String localName) {
        return atElement(namespaceURI, localName);
    }


    /** Get the namespaceURI of the current element.
     *
     * @return Namespace URI of the current element.
     *
     * @throws IllegalStateException if namespaceURI of empty document
     */
    public final String getNamespaceURI() throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        return ops.getNamespaceURI(element);
    }


    /** Get the localName of the current element.
     *
     * @return Local name of the current element.
     *
     * @throws IllegalStateException if localName of empty document
     */
    public final String getLocalName() throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        return ops.getLocalName(element);
    }


    /** Get the string value of the current element.
     *
     * @return Text of the current element, or "" if none.
     *
     * @throws IllegalStateException if text of empty document
     */
    public final String getText() throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        // A null string value is normalized to "", so callers never see null from getText.
        String text = ops.stringValueOfNode(element);
        return (text == null) ? "" : text;
    }


    /** Get the text of the current element, parsed as XPath.
     *
     * @return Text of the current element, parsed as an XPath.
     *
     * @throws IllegalStateException if text of empty document
     */
    public final XPath getXPathText() throws IllegalStateException {
        return getXPathInContext(getText());
    }


    /** Parse a value as XPath with the namespaces in scope at the current
     * element; a value starting with '#' is parsed as an XPointer.
     *
     * @param val value to parse.
     *
     * @return the parsed XPath.
     *
     * @throws IllegalStateException if doc is empty
     */
    public XPath getXPathInContext(String val) {
        if (element == null)
            throwDocEmpty();
        Map ns = ops.getInScopeNamespaces(element);

        // Whitespace around the value is dropped before parsing, so element text with newlines
        // still parses.
        val = val.trim();
        // A leading '#' with at least one more character is read as an XPointer; a bare "#" is
        // parsed as a plain XPath.
        if (val.length() > 1 && val.charAt(0) == '#') {
            return XPath.fromXPointer(val, ns);
        } else
            return new XPath(val, ns);
    }


    /**
     * Parse a trimmed QName string using the namespace prefixes in scope at the current element;
     * throws IllegalStateException if the document is empty.
     */
    public QName getQNameInContext(String val) {
        if (element == null)
            throwDocEmpty();
        return new QName(val.trim(), ops.getInScopeNamespaces(element));
    }


    /** Get namespace prefixes in scope.
     *
     * @return map of namespace prefixes, in case some prefix is used
     * in a string value.
     */
    public Map getNamespaces() {
        if (element == null)
            throwDocEmpty();
        return ops.getInScopeNamespaces(element);
    }


    /** Get current document.
     *
     * @return Document containing cursor.
     */
    public final Document getDocument() {
        return document;
    }


    /** Get current element.
     *
     * @return Element pointed to by cursor.
     */
    public final Element getElement() {
        return element;
    }


    final void throwDocEmpty() throws IllegalStateException {
        throw new IllegalStateException("document is empty");
    }


    /**
     * Create an XPath object representing the current element, relative
     * to the given node rel, or absolute if rel is null.
     *
     * @param rel node the XPath is relative to, or null.
     */
    private XPath createXPath(Node rel) {
        Map nsMap = new HashMap();
        StringBuffer buf = new StringBuffer();
        Node childNode;

        if (rel != null) {
            if (rel == element) {
                buf.append('.');
            } else {
                // Climb from rel, adding one "../" per level, until it reaches the current element
                // or one of its ancestors; steps down from there are added below.
                while (rel != element && !isAncestor(rel, element)) {
                    buf.append("../");
                    rel = rel.getParentNode();
                }
            }
        } else {
            buf.append('/');
            rel = document;
        }

        // Emit one step per level from rel down to the current element; rel is always an ancestor
        // of the element here, so each pass descends one level.
        for (; rel != element; rel = childNode) {
            // Climb from the current element to the child of rel that lies on its ancestor path;
            // this is the next step to emit.
            for (childNode = element; childNode.getParentNode() != rel; childNode = childNode.getParentNode())
                ;

            Element child = (Element) childNode;
            String localName = ops.getLocalName(child);
            String nsPrefix = null;
            String nsURI = ops.getNamespaceURI(child);

            // Only namespaced elements get a prefix, so every step of the built XPath resolves
            // through nsMap rather than through the document's own declarations.
            if (nsURI != null) {
                nsPrefix = ops.getPrefix(child);

                // Reuse the element's own prefix unless an earlier step already bound it to a
                // different URI in nsMap, since one prefix cannot stand for two URIs in one XPath.
                if (nsPrefix != null) {
                    Object uri = nsMap.get(nsPrefix);
                    if (uri != null && !uri.equals(nsURI))
                        nsPrefix = null;
                }

                // No usable prefix: reuse any prefix already mapped to this URI, so one namespace
                // keeps a single prefix through the path.
                if (nsPrefix == null) {
                    Iterator i = nsMap.entrySet().iterator();
                    for (; i.hasNext(); ) {
                        Map.Entry e = (Map.Entry) i.next();
                        if (nsURI.equals(e.getValue())) {
                            nsPrefix = (String) e.getKey();
                            break;
                        }
                    }
                }

                // Still nothing: generate "ns0", "ns1", ... and take the first one not yet in
                // nsMap.
                if (nsPrefix == null)
                    for (int i = 0; ; i++) {
                        nsPrefix = "ns" + i;
                        if (nsMap.get(nsPrefix) == null)
                            break;
                    }

                buf.append(nsPrefix);
                buf.append(':');

                nsMap.put(nsPrefix, nsURI);
            }

            buf.append(localName);

            // determine index
            Element sib = child;
            int index = 1;
            for (; sib != null; ) {
                sib = ops.previousElementSibling(sib);

                if (sib == null)
                    break;
                if (ops.matchName(sib, nsURI, localName))
                    index++;
            }

            if (index > 1) {
                buf.append('[');
                buf.append(index);
                buf.append(']');
            } else {
                // An explicit "[1]" is written even for the first match, so every step names
                // exactly one element.
                buf.append("[1]");
            }

            buf.append('/');
        }

        // Drop the trailing '/' added after the last step. For an absolute path at the top element
        // this gives "/prefix:top[1]"; when rel equals the element the buffer holds only ".".
        int lenMinusOne = buf.length() - 1;
        if (lenMinusOne >= 0 && buf.charAt(lenMinusOne) == '/')
            buf.setLength(lenMinusOne);

        return new XPath(buf.toString(), nsMap);
    }


    /**
     * Is child a descendant of parent.
     *
     * @param parent
     * @param child
     *
     * @return true if child is a descendant of parent.
     */
    private boolean isAncestor(Node parent, Node child) {
        // Walk up from child's parent; stops at parent or at the root (null). True only for a
        // strict ancestor, never for the node itself.
        for (; child != null; ) {
            child = child.getParentNode();
            if (child == parent)
                break;
        }
        return (child == parent);
    }

    /** Does the current element match the given namespace and name?
     *
     * @param namespaceURI namespaceURI, null for no namespace
     *
     * @param localName localName to match
     *
     * @return true if the current element matches the namespace and name.
     */
    public boolean atElement(String namespaceURI, String localName) {
        if (element == null)
            return false;

        return ops.matchName(element, namespaceURI, localName);
    }

    /**
     *
     * @return true if <code>other</code> is contained by this cursor.
     * @param other
     */
    public boolean contains(DOMCursor other) {
        // Containment requires the same document object and includes the element itself.
        if (this.document != other.document)
            return false;
        if (this.element == null || other.element == null)
            return false;
        if (this.element == other.element)
            return true;

        return isAncestor(this.element, other.element);
    }

    /** Test for equality.  Cursors are equal if they refer to the same document and element.
     *
     * @param o
     *
     * @return true if o is equal.
     */
    public boolean equals(Object o) {
        try {
            if (o == null)
                return false;
            // A non-DOMCursor argument causes a ClassCastException here, which is turned into
            // false. Equality is by identity of document and element, not by content.
            DOMCursor other = (DOMCursor) o;
            return this.document == other.document && this.element == other.element;
        } catch (ClassCastException ex) {
            return false;
        }
    }

    /** Hash code that agrees with {@link #equals}: equal cursors share their element.
     *
     * @return the identity hash code of the current element.
     */
    public int hashCode() {
        return System.identityHashCode(element);
    }

    /**
     * Get String representation of document, if the current element is the top, passes
     * the whole document, otherwise passes an element.
     *
     * @return XML representation of the document or the current element.
     */
    public String publish(boolean indent) throws IOException, IllegalStateException {
        if (element == null)
            throwDocEmpty();

        Node node = element;
        // At the top element the whole document node is published, so document-level content is
        // included; otherwise only the element subtree is written.
        if (node == document.getDocumentElement())
            node = document;

        StringWriter out = new StringWriter();
        // Indentation is passed as 1 or 0.
        DOMCursor.xml.publish(node, out, indent ? 1 : 0);
        return out.toString();
    }

    /**
     * Writes the document, if the current element is the top, otherwise the
     * current element, to the given OutputStream.
     */
    public void publish(OutputStream out, boolean showIndent) throws IllegalStateException, IOException {
        if (element == null)
            throwDocEmpty();

        Node node = element;
        if (node == document.getDocumentElement())
            node = document;

        DOMCursor.xml.publish(node, out, showIndent ? 1 : 0);
    }


    /** Return a string representation
     *
     * @return String representation of cursor, containing the current XPath.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("[DOMCursor ");
        // An empty document prints as "/"; otherwise the absolute XPath of the current element is
        // shown.
        if (element == null)
            buf.append('/');
        else
            buf.append(createXPath().getXPath());
        buf.append(']');
        return buf.toString();
    }

}
