package com.fentelor.domutil;

import com.fentelor.xpath.XPath;

import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <P> Cursor class for modifying DOM trees.  The cursor can be moved
 * throughout a document and has methods for <EM>writing</EM> to the document, starting
 * at the cursor position.
 * The cursor can be cloned, so that there can be
 * simultaneous "streams" of modifications to a document.</P>
 *
 * @see com.fentelor.domutil.DOMCursor DOMCursor
 */
public class DOMWriteCursor extends DOMCursor {

    /**
     * Creates an empty document.
     */
    public DOMWriteCursor() {
        this(DOMCursor.xml.createDocument());
    }


    /**
     * Create cursor over document.
     */
    public DOMWriteCursor(Document document) {
        super(document);
    }

    /**
     * Create cursor over element.
     */
    public DOMWriteCursor(Element element) {
        super(element);
    }


    /**
     * Create cursor over element or document.
     */
    public DOMWriteCursor(Node node) throws IllegalArgumentException {
        super(node);
    }


    /*
     * Private constructor for efficiently cloning a cursor.
     */
    private DOMWriteCursor(DOMWriteCursor copy, Element e) {

        super(copy, e);
    }


    /**
     * Return a clone of this cursor. This cursor can be moved
     * independently of the source cursor.
     *
     * @return clone of cursor.
     */
    public DOMWriteCursor cloneWriteCursor() {
        return new DOMWriteCursor(this, this.element);
    }


    /**
     * Set an attribute in the current element, with no namespace.
     * A null value removes the attribute.
     *
     * @param localName local name of the attribute.
     *
     * @param value new value of the attribute.
     *
     * @throws IllegalStateException if doc is empty
     */
    public final void setAttribute(String localName, String value) throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        // A null value removes the attribute rather than storing an empty string.
        if (value != null)
            ops.setAttributeNS(element, null, localName, value);
        else
            ops.removeAttributeNS(element, null, localName);
    }


    /**
     * Set an attribute in the current element.  A null value removes the attribute.
     *
     * @param namespaceURI namespace URI of the attribute, or null.
     * @param desiredPrefix prefix to use for the namespace, or null.
     * @param localName local name of the attribute.
     *
     * @param value new value of the attribute.
     *
     * @throws NullPointerException if namespaceURI XOR desiredPrefix is null
     * @throws IllegalStateException if doc is empty
     */
    public final void setAttribute(String namespaceURI, String desiredPrefix, String localName, String value)
            throws IllegalStateException {
        // Prefix and namespace URI must both be present or both absent; this is checked even
        // before the empty-document test.
        if ((namespaceURI == null) != (desiredPrefix == null))
            throw new NullPointerException("namespaceURI and desiredPrefix must both be null or non-null");

        if (element == null)
            throwDocEmpty();

        if (value != null)
            ops.setAttributeByExpandedName(element, namespaceURI, desiredPrefix, localName, value);
        else
            ops.removeAttributeNS(element, namespaceURI, localName);
    }


    /**
     * Set an XPath as the value of an attribute in the current element,
     * with no attribute namespace.
     *
     * @param localName local name of the attribute.
     *
     * @param xpath XPath to set as attribute value.
     *
     * @throws IllegalStateException if doc is empty
     */
    public final void setXPathAttribute(String localName, XPath xpath) throws IllegalStateException {
        setXPathAttribute(null, null, localName, xpath);
    }


    /**
     * Set an XPath as the value of an attribute in the current element,
     * declaring the XPath's namespaces in the current element.
     *
     * @param namespaceURI namespace URI of the attribute, or null.
     * @param desiredPrefix prefix to use for the namespace, or null.
     * @param localName local name of the attribute.
     *
     * @param xpath XPath to set as attribute value.
     *
     * @throws NullPointerException if namespaceURI XOR desiredPrefix is null
     * @throws IllegalStateException if doc is empty
     */
    public final void setXPathAttribute(String namespaceURI, String desiredPrefix, String localName, XPath xpath)
            throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        String val = null;
        if (xpath != null) {
            // The XPath's prefixes are declared on the current element so that its value still
            // resolves when read back via getXPathAttribute.
            setNamespaces(xpath.getNamespaceMap());
            val = xpath.getXPath();
            // A null XPath string is stored as an empty value; a null XPath removes the attribute.
            if (val == null)
                val = "";
        }

        setAttribute(namespaceURI, desiredPrefix, localName, val);
    }


    /**
     * Set text directly in the current element, replacing all of its children.
     *
     * @param text new value of the element.
     *
     * @throws IllegalStateException if doc is empty
     */
    public final void setText(String text) throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        // All children are removed first; a null or empty text then leaves the element with no
        // children at all.
        ops.removeAllChildren(element);

        if (text != null && text.length() > 0)
            element.appendChild(document.createTextNode(text));
    }


    /**
     * Set XPath as text directly in the current element, replacing all of its
     * children and declaring the XPath's namespaces in the current element.
     *
     * @param xpath new value of the element.
     *
     * @throws IllegalStateException if doc is empty
     */
    public final void setXPathText(XPath xpath) throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        String val = null;
        if (xpath != null) {
            // A null xpath passes null on to setText, which clears the element.
            setNamespaces(xpath.getNamespaceMap());
            val = xpath.getXPath();
        }

        setText(val);
    }


    /** Declare a namespace in the current element.
     *
     * @param prefix prefix of new namespace.
     *
     * @param URI URI of new namespace.
     *
     * @throws IllegalStateException if doc is empty
     */
    public void setNamespace(String prefix, String URI) {
        // A single declaration goes through setNamespaces, so it has the same empty-document
        // check.
        this.setNamespaces(Collections.singletonMap(prefix, URI));
    }


    /** Declare namespaces in the current element.
     *
     * @param namespaces map of prefixes to URIs.
     *
     * @throws IllegalStateException if doc is empty
     */
    public void setNamespaces(Map namespaces) {
        if (element == null)
            throwDocEmpty();

        ops.transferNamespaces(element, namespaces);
    }


    /** Add a child element.  In an empty document the new element
     * becomes the top element and the current element.
     *
     * @param namespaceURI namespace URI of the new element.
     * @param prefix prefix to use for the namespace.
     * @param localName local name of the new element.
     *
     * @return a new DOMWriteCursor pointing at the new element.
     */
    public final DOMWriteCursor addUnder(String namespaceURI, String prefix, String localName) {
        Node parent = element;
        // In an empty document, the document node itself becomes the parent.
        if (parent == null)
            parent = document;

        Element e = ops.appendElementByExpandedName(parent, namespaceURI, prefix, localName);

        // In an empty document the new element becomes the top element, and this cursor moves onto
        // it as well as the returned one.
        if (element == null)
            element = e;

        return new DOMWriteCursor(this, e);
    }


    /** Add a sibling element before the current element.
     *
     * @param namespaceURI namespace URI of the new element.
     * @param prefix prefix to use for the namespace.
     * @param localName local name of the new element.
     *
     * @return a new DOMWriteCursor pointing at the new element.
     *
     * @throws IllegalStateException if doc is empty, or element is top of document
     */
    public final DOMWriteCursor addBefore(String namespaceURI, String prefix, String localName)
            throws IllegalStateException {
        if (element == null)
            throwDocEmpty();
        // The document node allows only one element child, so nothing can be placed beside the top
        // element.
        if (element == document.getDocumentElement())
            throw new IllegalStateException("cannot add before top element");

        Node parent = element.getParentNode();
        Element e = ops.appendElementByExpandedName(parent, namespaceURI, prefix, localName);
        // The element is created by appending, then detached and reinserted before the current
        // element, so it ends up as the current element's preceding sibling.
        parent.removeChild(e);
        parent.insertBefore(e, element);

        return new DOMWriteCursor(this, e);
    }


    /** Copy an element under position of cursor.
     *
     * @param copyFrom DOMCursor for copying element and its children.
     *
     * @return a new DOMWriteCursor pointing at the new copy element.
     *
     * @throws IllegalStateException if the document of copyFrom is empty
     */
    public final DOMWriteCursor copyUnder(DOMCursor copyFrom) {
        if (copyFrom.element == null)
            throwDocEmpty();

        Node parent = element;
        // In an empty document the copy becomes the top element, as with addUnder.
        if (parent == null)
            parent = document;

        // The copy is grafted into this document; the source cursor and its document are not
        // modified.
        Element e = ops.graft(parent, copyFrom.element);

        if (element == null)
            element = e;

        return new DOMWriteCursor(this, e);
    }


    /** Copy an element before the position of the cursor.
     *
     * @param copyFrom DOMCursor for copying element and its children.
     *
     * @return a new DOMWriteCursor pointing at the new copy element.
     *
     * @throws IllegalStateException if doc is empty, or element is top of document.
     */
    public final DOMWriteCursor copyBefore(DOMCursor copyFrom) throws IllegalStateException {
        if (element == null || copyFrom.element == null)
            throwDocEmpty();
        if (element == document.getDocumentElement())
            throw new IllegalStateException("cannot add before top element");

        Node parent = element.getParentNode();
        Element e = ops.graft(parent, copyFrom.element);
        // Same append-then-relocate pattern as addBefore, using a grafted copy.
        parent.removeChild(e);
        parent.insertBefore(e, element);

        return new DOMWriteCursor(this, e);
    }


    /** Replace the current element with a copy of another element,
     * and move to the copy.
     *
     * @param copyFrom DOMCursor for copying element and its children.
     *
     * @throws IllegalStateException if doc is empty
     */
    public final void copyOver(DOMCursor copyFrom) throws IllegalStateException {
        if (element == null || copyFrom.element == null)
            throwDocEmpty();

        // The top element cannot take a sibling, so it is removed first. remove() leaves the
        // cursor null because the parent is the document, then copyUnder appends the copy as the
        // new top element and moves this cursor onto it.
        if (element == document.getDocumentElement()) {
            remove();
            copyUnder(copyFrom);
        } else {
            // The copy is inserted before the current element while it still exists, so it keeps
            // the same position; after remove() the cursor is moved onto the copy.
            DOMWriteCursor wc = copyBefore(copyFrom);
            remove();
            element = wc.element;
        }
    }


    /** Move an element of the same document underneath current element.
     *
     * @param moveFrom DOMCursor to move.
     *
     * @throws IllegalStateException if doc is empty
     * @throws IllegalArgumentException if moveFrom is top element of its document,
     * or the cursors are on different documents.
     */
    public final void moveUnder(DOMCursor moveFrom) throws IllegalStateException, IllegalArgumentException {
        // The document check comes first, so cross-document moves are rejected even when this
        // document is empty.
        if (this.document != moveFrom.document)
            throw (new IllegalArgumentException("cannot move between documents--use copy instead"));
        if (element == null)
            throwDocEmpty();

        Element e = moveFrom.element;
        // Moving the top element would leave the document without one.
        if (e == document.getDocumentElement())
            throw new IllegalArgumentException("cannot move the top element");

        // If moveFrom's element is this element or one of its ancestors, the DOM rejects the
        // insertion.
        ops.transplant(element, e);
    }


    /** Move an element of the same document before the current element.
     *
     * @param moveFrom DOMCursor to move.
     *
     * @throws IllegalStateException if doc is empty, or element is top of document.
     * @throws IllegalArgumentException if moveFrom is top element of its document,
     * or the cursors are on different documents.
     */
    public final void moveBefore(DOMCursor moveFrom) throws IllegalStateException, IllegalArgumentException {
        if (this.document != moveFrom.document)
            throw (new IllegalArgumentException("cannot move between documents--use copy instead"));
        if (element == null)
            throwDocEmpty();
        Element docElem = document.getDocumentElement();
        if (element == docElem)
            throw new IllegalStateException("cannot add before top element");

        Element e = moveFrom.element;
        if (e == docElem)
            throw new IllegalArgumentException("cannot move the top element");

        Node parent = element.getParentNode();
        // transplant appends e under the parent first; it is then relocated in front of the
        // current element.
        ops.transplant(parent, e);
        parent.removeChild(e);
        parent.insertBefore(e, element);
    }

    /**
     * Delete current element from its parent and advance to the next sibling,
     * else the previous sibling, else the parent element.
     *
     * @throws IllegalStateException if doc is empty.
     */
    public final void remove() throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        Node parent = element.getParentNode();
        Element newElem = null;
        // Only an element parent gives a fallback position. When the top element is removed the
        // document becomes empty and the cursor is set to null.
        if (parent.getNodeType() == Node.ELEMENT_NODE) {
            // The fallback order is next sibling, then previous sibling, then parent. The sibling
            // is chosen before removal, while the element still links to its siblings.
            newElem = ops.nextElementSibling(element);
            if (newElem == null) {
                newElem = ops.previousElementSibling(element);
                if (newElem == null) {
                    newElem = (Element) parent;
                }
            }
        }
        parent.removeChild(element);
        element = newElem;
    }


    /** Clear all children of current element.
     *
     * @throws IllegalStateException if doc is empty.
     */
    public final void clear() throws IllegalStateException {
        if (element == null)
            throwDocEmpty();

        ops.removeAllChildren(element);
    }

}
