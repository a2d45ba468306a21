/*
 * Tests read-only DOMCursor navigation and XPath queries over a parsed document. It then checks
 * that createXPath builds absolute and relative paths leading back to the same element. Finally it
 * has DOMWriteCursor build, copy, move and remove elements while placing namespace declarations. A
 * cursor made on a Document starts at its document element, and each move returns whether it
 * succeeded.
 */
package com.fentelor.domutil;

import static org.junit.jupiter.api.Assertions.*;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DOMCursorTest {

    static final String NS = "urn:x";

    static Document parse(String xml) throws Exception {
        return ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
    }

    @Test
    void navigatesAndQueries() throws Exception {
        Document doc = parse("<r xmlns='urn:x' xmlns:q='urn:q'><a Id='one'>t1</a><b/><a q:k='v'>q:name</a><c><a/></c></r>");
        DOMCursor c = new DOMCursor(doc);
        // -1 counts from the end: r's children are a, b, a, c, so this lands on c.
        assertTrue(c.moveToChild(-1));
        assertEquals("c", c.getLocalName());
        // -2 from c, at position 4, lands on b at position 2.
        assertTrue(c.moveToSibling(-2));
        assertEquals("b", c.getLocalName());
        // From b, the next sibling named a in urn:x is the second a, the one with q:k.
        assertTrue(c.moveToSibling(NS, "a"));
        assertEquals("v", c.getAttribute("urn:q", "k"));
        // The prefix q in the text "q:name" is resolved through the element's in-scope
        // declarations, giving urn:q.
        assertEquals(new com.fentelor.datatypes.QName("urn:q", null, "name"), c.getQNameInContext(c.getText()));
        // From the second a, at position 3, three siblings forward is past the last child, so the
        // move fails.
        assertFalse(c.moveToSibling(3));
        // The parent is r, the top, and there is no moving above it.
        assertTrue(c.moveToParent() && c.atTop());
        assertFalse(c.moveToParent());
        // The a found here is the one inside c, as the next line checks through its parent.
        assertTrue(c.moveToDescendant(NS, "c", false) && c.moveToDescendant(NS, "a", true));
        assertEquals("c", new DOMCursor(c.getElement().getParentNode()).getLocalName());

        // "#one" finds the element whose Id is one, the first a.
        assertTrue(c.moveToXPath(c.getXPathInContext("#one")));
        assertEquals("t1", c.getText());
        assertTrue(c.moveToXPath(new XPath("/x:r/x:a[2]", Collections.singletonMap("x", NS))));
        assertEquals("q:name", c.getText());
        // All three a elements match, including the one nested in c.
        assertEquals(3, c.evalToElements(new XPath("//x:a", Collections.singletonMap("x", NS)), true).length);
        // Evaluated from the second a, r has two a children; the nested a is a grandchild and is
        // not counted.
        assertEquals(2.0, c.evalToDouble(new XPath("count(../*[local-name()='a'])")));
        // An XPath that yields a string cannot be returned as elements.
        assertThrows(IllegalArgumentException.class, () -> c.evalToElements(new XPath("string(.)")));
        // count(...) yields a number, so there is no node to move to and the move reports false.
        assertFalse(c.moveToXPath(new XPath("count(//*)")));
    }

    @Test
    void createXPathFindsTheSameElement() throws Exception {
        Document doc = parse("<p:r xmlns:p='urn:p'><a/><p:a/><p:a><b xmlns='urn:p2'/></p:a></p:r>");
        DOMCursor c = new DOMCursor(doc);
        c.moveToChild(3);
        // The target is b in default namespace urn:p2, inside the third child. The path must bind
        // urn:p2 and tell the unprefixed a apart from the two p:a siblings.
        c.moveToChild(1);
        XPath abs = c.createXPath();
        DOMCursor top = new DOMCursor(doc);
        DOMCursor d = top.cloneCursor();
        assertTrue(d.moveToXPath(abs));
        // equals and hashCode both reflect the cursor's position, so two cursors on the same
        // element are equal.
        assertEquals(c, d);
        assertEquals(c.hashCode(), d.hashCode());

        DOMCursor sibling = new DOMCursor(doc);
        sibling.moveToChild(1);
        XPath rel = c.createXPath(sibling);
        // The relative path starts from the first child a, so it has to go up before coming down
        // to b.
        assertTrue(rel.getXPath().startsWith("../"));
        assertTrue(sibling.moveToXPath(rel));
        assertEquals(c, sibling);
        assertEquals(c.toString(), d.toString());
    }

    @Test
    void writeCursorEditsKeepNamespaces() throws Exception {
        DOMWriteCursor w = new DOMWriteCursor();
        DOMWriteCursor item = w.addUnder(NS, "x", "root").addUnder(NS, "x", "item");
        item.setAttribute("urn:a", "a", "attr", "1");
        item.setText("hello");
        item.setXPathAttribute("loc", new XPath("/y:z", Collections.singletonMap("y", "urn:y")));
        XPath back = item.getXPathAttribute("loc");
        assertEquals("urn:y", back.getNamespaceMap().get("y"));
        // Each namespace is declared on the element that first uses it. The y prefix from the
        // XPath attribute is declared on item as well, which lets getXPathAttribute resolve it
        // again.
        assertEquals("<x:root xmlns:x=\"urn:x\"><x:item xmlns:a=\"urn:a\" xmlns:y=\"urn:y\" a:attr=\"1\" loc=\"/y:z\">hello</x:item></x:root>",
                     w.publish(false).substring(39).trim());

        DOMCursor other = new DOMCursor(parse("<o xmlns:k='urn:k'><k:v>1</k:v></o>"));
        other.moveToChild(1);
        // The copy keeps k:v's namespace URI, urn:k, in its new place under root.
        DOMWriteCursor copy = w.copyUnder(other);
        assertEquals("urn:k", copy.getNamespaceURI());
        item.moveBefore(copy);
        // After the move, v is root's first child.
        assertTrue(w.moveToChild(1));
        assertEquals("v", w.getLocalName());
        // Removing v leaves the cursor on item.
        w.remove();
        assertEquals("item", w.getLocalName());
        // copyOver replaces item with a copy of v, and there is no sibling left after it.
        w.copyOver(other);
        assertEquals("v", w.getLocalName());
        assertFalse(w.moveToSibling(1));
        w.moveToTop();
        // No element may be added beside the document element.
        assertThrows(IllegalStateException.class, () -> w.addBefore(null, null, "no"));
        w.remove();
        // Removing the document element leaves an empty document.
        assertTrue(w.isDocumentEmpty());
    }
}
