package com.fentelor.c14n;

import com.fentelor.resource.DOMOperations;
import com.fentelor.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This is an abstract implementation of a Canonicalizer.  It provides
 * all of the boiler plate code that is common in the various
 * Canonicalizer implementaions.
 */
abstract class AbstractCanonicalizer 
    implements Canonicalizer
{
    static final DOMOperations ops = DOMOperations.getInstance();
    private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
    private Set          removeSet;
    private boolean      useComments = false;
    private PrintWriter  out = null;
    private ByteArrayOutputStream baos = null;


    AbstractCanonicalizer(boolean useComments) {
        this.useComments = useComments;
        // The writer encodes as UTF-8 into baos; canonicalize resets it, so each call returns only
        // its own output.
        this.baos = new ByteArrayOutputStream();
        try {
            this.out  = new PrintWriter
                (new OutputStreamWriter(baos, "UTF8"));
        } catch (IOException unexpected) {
            // seems this should never happen
            throw new IllegalArgumentException(unexpected.toString());
        }
    }

    /**
     * Canonicalize the DOM Node, its children and its ancestors as specified by the XML specification.
     *
     * @param node      The DOM node to be canonicalized.
     * @param parentNamespaces  Namespace mappings for ancestor nodes of the
     * node being canonicalized; not used by this implementation.
     * @return the canonicalized XML data
     */
    public byte[] canonicalize(Node node, Map parentNamespaces) {
	// Fresh per call: it holds the elements that got a temporary empty xmlns attribute, so they
	// can be stripped again once output is done.
	removeSet = new HashSet();
	baos.reset();

	Document doc = node.getOwnerDocument();
	if (doc == null)
	    doc = (Document) node;

	// Ancestor namespace declarations are copied onto the node itself, in the xmlns namespace,
	// before output. This mutates the caller's DOM and is not undone afterwards.
	addNamespacesFromParents(node);

	process(node, node);
	// Flush before reading baos, otherwise characters still buffered in the writer would be
	// missing from the result.
	out.flush();
	// remove the attributes we added
	for (Iterator i = removeSet.iterator(); i.hasNext();) {
	    // Only elements are ever added to removeSet, so the cast holds.
	    Node elem = (Node) i.next();
	    dbg(Debug.ALL,
		"Removing attribute xmlns in node " + elem);
	    ((Element) elem).removeAttribute("xmlns");
	}
	
	byte[] b = baos.toByteArray();
	Debug.out("Canonicalizer returns length: " + b.length, 
		  Debug.ALL);
	return b;
    }

    /**
     * SAX based canonicalization is not supported by this implementation.
     *
     * @param parentNamespaces  Namespace mappings for ancestor nodes of the
     * node being canonicalized.
     * @throws UnsupportedOperationException always
     */
    public SAXHandler getSAXHandler(Map parentNamespaces)
	throws UnsupportedOperationException
    {
	throw new UnsupportedOperationException();
    }

    /**
     * SAX based canonicalization is not supported by this implementation.
     *
     * @throws UnsupportedOperationException always
     */
    public byte[] getSAXResult() 
	throws UnsupportedOperationException
    {
	throw new UnsupportedOperationException();
    }

    void dbg(int level, String s) {
	Debug.out(s, level);
    }

    /**
     * gather up namespace defs from parents.  these should not be
     * included in the output being canonicalized.
     *
     * this is used to factor out the difference between the old normal 
     * and exclusive implementaions
     *
     */
    abstract void handleAncestralNamespaces(Node node, Map parentNamespaces);

    abstract boolean shouldAncestralAttributeBeAdded(Attr ancestor, Node targetNode);
    abstract void beforeElement(Node node);
    abstract void afterElement(Node node);



    /**
     * gather up namespace attributes from parent elements of node
     *
     * @param node node to gather up ancestors attributes for.
     */
    Map gatherNamespacesFromParents(Node node) {
        Vector nodes = new Vector();
        Node parent = node;
        nodes.add(node);
        // The document node is skipped because it carries no attributes to collect.
        while ((parent = parent.getParentNode()) != null) {
            if (parent.getNodeType() != Node.DOCUMENT_NODE) {
                nodes.add(parent);
            }
        }
        nodes.trimToSize();

        // After reversing, the walk runs from the outermost ancestor down to the node, so a closer
        // declaration overwrites a further one with the same key. For example, the root declares
        // xmlns:a="u1" and the parent declares xmlns:a="u2"; the map ends with a -> u2.
        Collections.reverse(nodes);

        // reverse order -- the first ones found are the closest,
        // so they must be added *last* to the list of namespace
        // defs that we're gonna be adding.
        // furthermore -- all attributes from the node are added
        // so we need to ensure that we add any namespace attribute
        // of the node.

        Map parentsNamespaces = new HashMap();
        for (int i = 0; i < nodes.size(); i++) {
            Node n = (Node) nodes.get(i);
            dbg(Debug.ALL,
                "Collect namespaces from node " + n);
            NamedNodeMap map = n.getAttributes();
            if (map != null) {
                int mapLen = map.getLength();
                for (int j = 0; j < mapLen; j++) {
                    Attr attr = (Attr) map.item(j);
                    if (AttributeComparator.isNamespaceAttr(attr)) {
                        dbg(Debug.ALL, 
                            "Collect namespace: " 
                            + attr 
                            + " from " 
			    + n.getNodeName());
                        // closer nodes overwrite definitions of
                        // the same name from further ancestors
			parentsNamespaces.put(ops.getLocalName(attr), attr);
                    }
                }
            }
        }
        return parentsNamespaces;
    }


    protected void addNamespacesFromParents(Node node) {
	Map parentsNamespaces = gatherNamespacesFromParents(node);
	// The subclass may edit the map before it is applied. The mapped attributes are then filtered
	// one by one through shouldAncestralAttributeBeAdded.
	handleAncestralNamespaces(node, parentsNamespaces);

	for (Iterator iter = parentsNamespaces.values().iterator();
	     iter.hasNext();) {
	    Attr attr = (Attr) iter.next();
	    String name = attr.getName();
	    String value = attr.getValue();
	    if (!shouldAncestralAttributeBeAdded(attr, node)) {
		dbg(Debug.ALL, 
		    "Not adding attribute " + name + " to node" + node);
		continue;
	    }
	    dbg(Debug.ALL, "Adding attribute " + name + " to node" + node);
	    // Assumes node is an Element whenever any ancestral attribute is accepted; a Document node
	    // here would fail the cast.
	    Element elem = (Element) node;
	    // add it in the xmlns namespace so it looks like a 
	    // normal namespace...
	    elem.removeAttribute(name);
	    // Both the plain and the namespaced forms are removed first, so an existing declaration
	    // with the same name cannot leave a duplicate next to the new one.
	    elem.removeAttributeNS(NS_XMLNS, name);
	    elem.setAttributeNS(NS_XMLNS, name, value);
	}
    }

    private void process(Node n, Node topNode) {
        nodeStart(n, topNode);

        boolean afterRoot = false;
        for (Node child = n.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            // Canonical XML puts #xA between document-level nodes: after each PI or comment
            // before the document element, before each one after it.
            int t = child.getNodeType();
            boolean sep = n.getNodeType() == Node.DOCUMENT_NODE
                && (t == Node.PROCESSING_INSTRUCTION_NODE || t == Node.COMMENT_NODE && useComments);
            if (sep && afterRoot) out.print('\n');
            process(child, topNode);
            if (sep && !afterRoot) out.print('\n');
            afterRoot |= t == Node.ELEMENT_NODE;
        }

        nodeEnd(n);
    }

    
    private void nodeStart(Node node, Node topNode) {
        int          type = node.getNodeType();
        NamedNodeMap map;

        switch (type) {
        case Node.ELEMENT_NODE:
	    // The subclass hook runs before the start tag is written, so it can still change the
	    // attributes printed below.
	    beforeElement(node);
            out.print('<');
            out.print(node.getNodeName());
            // Output namespace declarations and attributes.
	    if (node == topNode || node.getParentNode() instanceof Document) {
		// things w/out an explicit namespace def *must* be kept
		// without a namespace; the document element is a top node too
		removeExtraTopNodeNamespaces(node);
	    } else {
		removeExtraNamespaces(node, topNode);
	    }

	    map = node.getAttributes();
	    // Attributes are printed in canonical order: namespace declarations first, then the rest
	    // by namespace URI and local name.
	    Attr[] attrs = sortAttributes(map);
	    for (int i = 0; i < attrs.length; i++) {
		Attr attr = attrs[i];
		out.print(' ');
		out.print(attr.getNodeName());
		out.print("=\"");
		out.print(escape(true, attr.getNodeValue()));
		out.print('"');
	    }

	    out.print(">");
            break;
	case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            // CDATA content is escaped like plain text, so it is emitted without the CDATA
            // markers.
            out.print(escape(false, node.getNodeValue()));
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            out.print("<?");
            out.print(node.getNodeName());
            String data = node.getNodeValue();
            if (data != null && data.length() > 0) {
                out.print(' ');
                out.print(data);
            }
            break;
        case Node.COMMENT_NODE:
            if (useComments) {
                out.print("<!--");
                out.print(node.getNodeValue());
            }
            break;
        case Node.DOCUMENT_NODE:
            break;
        case Node.ATTRIBUTE_NODE:
            // Attributes are printed by their owning element and are never children in the DOM, so
            // meeting one here means process() was given an attribute.
            throw new IllegalStateException("Illegal node: " + node.getNodeName());
        case Node.ENTITY_REFERENCE_NODE:
        case Node.ENTITY_NODE:
        case Node.NOTATION_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        case Node.DOCUMENT_TYPE_NODE:
            break;            
        }
    }

    /**
     * remove an empty default namespace declaration from the
     * top node
     *
     * @param topNode the top node of our processing
     */
     
    protected void removeExtraTopNodeNamespaces(Node topNode) {
	Element elem = (Element) topNode;
	// Also for an inner top node: no output ancestor has a default namespace to undeclare.
	Attr attr = elem.getAttributeNode("xmlns");
	if (attr != null && attr.getValue().length() == 0) {
	    // we must remove it...
	    elem.removeAttributeNode(attr);
	}
    }

    /**
     * Removes namespace declarations from node that are already declared
     * with the same value on the nearest ancestor (up to topNode) that
     * declares them.
     *
     * @param node
     * @param topNode
     * @return Returns node.
     */
    protected Node removeExtraNamespaces(Node node, Node topNode) {

	Vector nodes = new Vector();
	Node parent = node;
	// Collects ancestors up to and including topNode, nearest first, so the first ancestor that
	// declares the name decides.
	while (parent != topNode && (parent = parent.getParentNode()) != null) {
	    if (parent.getNodeType() != Document.DOCUMENT_NODE) {
		nodes.add(parent);
	    }
	}
	nodes.trimToSize();

	Attr attr;
	Attr defaultNs;
	String name;

	Vector removeVector = new Vector();
	NamedNodeMap map = node.getAttributes();
        int mapLen = map.getLength();
	for (int i = 0; i < mapLen; i++) {
	    attr = (Attr) map.item(i);
	    name = attr.getNodeName();

	    if (!name.startsWith("xmlns")) {
		continue;
	    }

	    // ok, walk up parents and see if this attr is set
	    ancestors: for (int j = 0; j < nodes.size(); j++) {
		Node n = (Node) nodes.get(j);
		// The outermost ancestor, if it has no default declaration, gets xmlns="" added
		// temporarily and is recorded in removeSet. canonicalize() removes these after output.
		defaultNs = ((Element) n).getAttributeNode("xmlns");
		if (defaultNs == null && j == nodes.size() - 1) {
		    dbg(Debug.ALL, 
			"No default namespace found -- adding " +
			"to element " + n);
		    ((Element)n).setAttribute("xmlns", "");
		    removeSet.add(n);
		}
		NamedNodeMap attrMap = n.getAttributes();
		if (attrMap == null) {
		    dbg(Debug.ALL, 
			"No attributes found in element " + n + 
			" -- adding empty default namespace");
		    ((Element)n).setAttribute("xmlns", "");
		    removeSet.add(n);
		    attrMap = n.getAttributes();
		}
		int lenAttrMap = attrMap.getLength();
                for (int k = 0; k < lenAttrMap; k++) {
                    Attr nodeAttr = (Attr)attrMap.item(k);
                    if (name.equals(nodeAttr.getNodeName())) {
                        // so, this node is criticial
                        String ourValue = attr.getValue();
			String nodeValue = nodeAttr.getValue();
                        // A declaration is dropped only when the nearest declaring ancestor has
                        // the same value. A differing value is kept, and in either case the search
                        // stops at that ancestor.
                        if (ourValue.equals(nodeValue)){
                            // if their values are the same,
                            // then we can ignore it...
			    removeVector.add(attr);
                        }
                        break ancestors;
                    }
                }
            }
        }
	// Removal happens after the scan, because removing items from map during the indexed loop
	// would shift later indexes.
	for (Enumeration e = removeVector.elements(); e.hasMoreElements();) {
	    attr = (Attr) e.nextElement();
	    map.removeNamedItem(attr.getNodeName());
	}
        return node;
    }
    
    
    private void nodeEnd(Node node)
    {
        int type = node.getNodeType();
        switch (type) {
        case Node.ELEMENT_NODE:
            out.print("</");
            out.print(node.getNodeName());
            out.print('>');
	    afterElement(node);
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            out.print("?>");
            break;
        case Node.COMMENT_NODE:
            if (useComments) {
                out.print("-->");
            }
            break;
        }
    }


    protected final static Attr[] sortAttributes(NamedNodeMap attrs) {
        
        // A null map, as for non-element nodes, gives an empty array.
        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr array[] = new Attr[len];
        for (int i = 0; i < len; i++) {
            array[i] = (Attr)attrs.item(i);
        }
        Arrays.sort(array, new AttributeComparator());
        
        return array;
    }

    static String escape(boolean isAttr, String s) {
        if (s == null) {
            return s;
        }
        
        int len = s.length();
        if (len == 0) {
            return s;
        }
        
        StringBuffer buf = null;
	
	// With the old implementation a buffer always exists, so the result is a new string even when
	// nothing needed escaping.
	if (CanonicalizerFactory.USE_OLD_IMPL)
	    buf = new StringBuffer();

        for (int i = 0; i < len; i++) {
            String esc;
            char ch = s.charAt(i);
            esc = isAttr ? escapeAttrChar(ch) : escapeTextChar(ch);
            if (esc != null) {
                if (buf == null) {
                    // The buffer is created lazily at the first escaped char, seeded with the
                    // unescaped prefix. Input needing no escape is returned as the same string.
                    if (i > 0) {
                        buf = new StringBuffer(s.substring(0, i));
                    }
                    else {
                        buf = new StringBuffer(len * 2);
                    }
                }
                buf.append(esc);
            }
            else if (buf != null) {
                buf.append(ch);
            }
        }

	String ss = buf != null ? buf.toString() : s;
	if (Debug.getLevel() > Debug.ALL) {
	    Debug.out("C14n escape(): " + ss, Debug.ALL);
	    Debug.out("C14n escape() length: "+ss.length(), Debug.ALL);
	}
        return ss;
    }

    static String escape(boolean isAttr, char ch[], int off, int len) {
        if (len == 0) {
            // Returns null both for empty input and for input needing no escaping; callers must
            // then use the original chars.
            return null;
        }
        
        StringBuffer buf = null;

        // FIXME: can do better here using an arraycopy or two
        // instead of buffering character by character...
        for (int i = off; i < off + len; i++) {
            String esc;
            char c = ch[i];
            esc = isAttr ? escapeAttrChar(c) : escapeTextChar(c);
            if (esc != null) {
                if (buf == null) {
                    if (i > off) {
                        buf = new StringBuffer(new String(ch, off, i - off));
                    }
                    else {
                        buf = new StringBuffer(len * 2);
                    }
                }
                buf.append(esc);
            }
            else if (buf != null) {
                buf.append(c);
            }
        }

	String retVal = buf != null ? buf.toString() : null;
	if (Debug.getLevel() > Debug.ALL) {
	    String ss =  retVal != null ? retVal : new String(ch, off, len);
	    Debug.out("C14n escape(): " + ss, Debug.ALL);
	    Debug.out("C14n escape() length: "+ss.length(), Debug.ALL);
	}

	return retVal;
    }

    private static String escapeTextChar(char ch) {
        switch (ch) {
        case '<':
            return "&lt;";
        case '>':
            return "&gt;";
        case '&':
            return "&amp;";
        // CR is escaped so it is not normalized away on reparse. '>' is escaped in text only,
        // while tab, LF and quote are escaped only in attribute values.
        case 0xD:
            return "&#xD;";
        }
        return null;
    }

    private static String escapeAttrChar(char ch) {
        switch (ch) {
        case '"':
            return "&quot;";
        case 0x9:
            return "&#x9;";
        case 0xA:
            return "&#xA;";
        case 0xD:
            return "&#xD;";
        case '<':
            return "&lt;";
        case '&':
            return "&amp;";
        }
        return null;
    }
}
