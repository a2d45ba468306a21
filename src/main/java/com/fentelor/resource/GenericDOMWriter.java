/*
 * Writes a DOM node as XML or HTML text to a writer, compact or indented. The public print
 * dispatches on the node type and carries a prefix-to-URI scope map down the tree, with the empty
 * string as the default-namespace prefix. printElement builds each element's namespace
 * declarations from its own xmlns attributes, the prefixes its name and attributes use, and, at
 * depth 0, the inherited scope, then recurses into its children with the updated scope. Output
 * reaches the underlying writer only when the public print flushes at its end.
 */
package com.fentelor.resource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a document or an element subtree as XML, compact or indented, or as
 * HTML. Each element gets the namespace declarations it needs; an element
 * subtree also carries the declarations in scope at its top.
 */
public class GenericDOMWriter {

    private static final String INDENT = "  ";
    /**
     * Names are padded with spaces so that indexOf(" name ") matches whole names only: " br " is
     * found, but " b " is not.
     */
    private static final String HTML_EMPTY = " area base br col hr img input link meta param ";

    private static final DOMOperations ops = DOMOperations.getInstance();

    private Writer out;
    private boolean compact;
    private boolean html;

    /**
     * @param out stream the UTF-8 text is written to.
     * @param compact true to add no whitespace, false to indent.
     */
    public GenericDOMWriter(OutputStream out, boolean compact) {
        // Bytes pass through the UTF-8 writer's buffer, so they reach the stream only when print
        // flushes.
        this(new OutputStreamWriter(out, StandardCharsets.UTF_8), compact);
    }

    /**
     * @param out writer the text is written to.
     * @param compact true to add no whitespace, false to indent.
     */
    public GenericDOMWriter(Writer out, boolean compact) {
        this.out = out;
        this.compact = compact;
    }

    /** @param html true to write HTML rather than XML. */
    public void setHTML(boolean html) {
        this.html = html;
    }

    /**
     * Write the node and flush.
     *
     * @param node a Document, Element or other node.
     */
    public void print(Node node) throws IOException {
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            if (!html)
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // Each top-level child starts with an empty scope and is followed by a newline, even
            // in compact mode.
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                print(n, 0, new HashMap());
                out.write('\n');
            }
        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getParentNode() instanceof Element) {
            // An element taken from inside a tree starts with its parent's in-scope namespaces,
            // which printElement writes out at depth 0, so the text parses on its own.
            print(node, 0, ops.getInScopeNamespaces((Element) node.getParentNode()));
        } else {
            print(node, 0, new HashMap());
        }
        out.flush();
    }

    private void print(Node node, int depth, Map scope) throws IOException {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                printElement((Element) node, depth, scope);
                break;
            case Node.TEXT_NODE:
                out.write(escape(node.getNodeValue(), false));
                break;
            case Node.CDATA_SECTION_NODE:
                out.write(html ? escape(node.getNodeValue(), false) : "<![CDATA[" + node.getNodeValue() + "]]>");
                break;
            case Node.COMMENT_NODE:
                out.write("<!--" + node.getNodeValue() + "-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                String data = node.getNodeValue();
                out.write("<?" + node.getNodeName() + (data.length() > 0 ? " " + data : "") + "?>");
                break;
            case Node.DOCUMENT_TYPE_NODE:
                DocumentType dt = (DocumentType) node;
                out.write("<!DOCTYPE " + dt.getName()
                          + (dt.getPublicId() != null ? " PUBLIC \"" + dt.getPublicId() + "\"" : "")
                          + (dt.getSystemId() != null ? (dt.getPublicId() != null ? " \"" : " SYSTEM \"")
                             + dt.getSystemId() + "\"" : "")
                          + (dt.getInternalSubset() != null ? " [" + dt.getInternalSubset() + "]" : "") + ">");
                break;
            // Any other node type writes its children at the same depth and with the same scope.
            default:
                for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
                    print(n, depth, scope);
        }
    }

    private void printElement(Element element, int depth, Map inherited) throws IOException {
        // The scope is copied so that this element's declarations reach its descendants but not
        // its siblings or its parent.
        Map scope = new HashMap(inherited);
        String name = element.getNodeName();
        out.write('<' + name);
        NamedNodeMap attrs = element.getAttributes();
        // LinkedHashMap keeps declarations in order: the element's own xmlns attributes first,
        // then the needed ones, then the inherited ones.
        Map declared = new LinkedHashMap();
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.item(i).getNodeName();
            if (attrName.equals("xmlns") || attrName.startsWith("xmlns:"))
                declared.put(attrName.equals("xmlns") ? "" : attrName.substring(6), attrs.item(i).getNodeValue());
        }
        // what the element and its attributes need, then what a subtree's top carries from its ancestors
        need(declared, scope, ops.getPrefix(element), ops.getNamespaceURI(element));
        for (int i = 0; i < attrs.getLength(); i++) {
            String prefix = ops.getPrefix(attrs.item(i));
            // Unprefixed attributes are skipped because they are in no namespace and the default
            // namespace does not apply to them.
            if (prefix != null && !prefix.equals("xmlns"))
                need(declared, scope, ops.getPrefix(attrs.item(i)), ops.getNamespaceURI(attrs.item(i)));
        }
        // At the top of the output, each inherited binding the element does not redeclare is
        // added, so that every prefix used below is declared.
        if (depth == 0)
            for (Iterator i = inherited.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                if (!declared.containsKey(e.getKey()))
                    declared.put(e.getKey(), e.getValue());
            }
        for (Iterator i = declared.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String prefix = (String) e.getKey();
            // Below depth 0, a declaration is written only when it differs from the scope, where a
            // missing entry counts as "". For example, with a mapped to u in scope, a child's
            // xmlns:a="u" is dropped.
            if (depth == 0 || !e.getValue().equals(scope.get(prefix) == null ? "" : scope.get(prefix)))
                out.write(" xmlns" + (prefix.length() == 0 ? "" : ":" + prefix) + "=\""
                          + escape((String) e.getValue(), true) + '"');
            scope.put(prefix, e.getValue());
        }
        // xmlns attributes were already written with the declarations above.
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!a.getNodeName().equals("xmlns") && !a.getNodeName().startsWith("xmlns:"))
                out.write(' ' + a.getNodeName() + "=\"" + escape(a.getValue(), true) + '"');
        }
        // An element with no children self-closes in XML. In HTML, void names such as br get a
        // bare ">", and others get an explicit end tag, as in <div></div>.
        if (element.getFirstChild() == null) {
            if (!html)
                out.write("/>");
            else
                out.write(HTML_EMPTY.indexOf(' ' + name.toLowerCase() + ' ') >= 0 ? ">" : "></" + name + '>');
            return;
        }
        out.write('>');
        // Indentation is turned off for mixed content, so that no whitespace is added to text.
        boolean indent = !compact;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                indent = false;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (indent)
                newLine(depth + 1);
            print(n, depth + 1, scope);
        }
        if (indent)
            newLine(depth);
        out.write("</" + name + '>');
    }

    /** Add to declared the declaration of prefix as uri when it is neither declared nor in scope so. */
    private static void need(Map declared, Map scope, String prefix, String uri) {
        String p = (prefix == null) ? "" : prefix;
        String u = (uri == null) ? "" : uri;
        // A declaration pending on this element overrides the inherited scope. For example, an
        // element in no namespace under a default of u gets u equal to "", which differs from u,
        // so xmlns="" is declared.
        Object now = declared.containsKey(p) ? declared.get(p) : scope.get(p);
        if (!u.equals(now == null ? "" : now))
            declared.put(p, u);
    }

    private void newLine(int depth) throws IOException {
        out.write('\n');
        for (int i = 0; i < depth; i++)
            out.write(INDENT);
    }

    /**
     * &, < and > are always escaped. \r becomes &#13; so that it is not lost to line-end
     * normalization on parsing. In attributes, tab and newline become character references because
     * attribute-value normalization would turn them into spaces.
     */
    private static String escape(String s, boolean attribute) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '\r': buf.append("&#13;"); break;
                case '"': buf.append(attribute ? "&quot;" : "\""); break;
                case '\t': buf.append(attribute ? "&#9;" : "\t"); break;
                case '\n': buf.append(attribute ? "&#10;" : "\n"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
