/*
 * Checks how XMLResource parses and publishes XML. It runs the ParsePublish tool with and without
 * -pretty, publishes a lone element with its namespaces, publishes a built document to a stream
 * under two int options, and round-trips serialize and deSerialize. DOC holds a processing
 * instruction, whitespace text, escaped quotes and angle brackets, an empty element and a comment,
 * so every test covers each kind of node.
 */
package com.fentelor.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XMLResourceTest {

    static final XMLResource xml = ResourceFactory.getXMLResource();
    static final String DOC = "<?pi x?><a xmlns='urn:a' xmlns:p='urn:p'>\n  <p:b c='&quot;&lt;'>x &amp; y</p:b><e/><!--z--></a>";

    /**
     * Same redirection as in SendToolsTest: System.in and System.out are restored in finally, and
     * output is read as UTF-8.
     */
    static String run(String input, String... args) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            ParsePublish.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    void parsePublishEchoesAndIndents() throws Exception {
        // The plain echo keeps the source whitespace and escapes, switches the quotes to double,
        // adds a declaration, and puts a newline after the processing instruction and at the end.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?pi x?>\n"
                     + "<a xmlns=\"urn:a\" xmlns:p=\"urn:p\">\n  <p:b c=\"&quot;&lt;\">x &amp; y</p:b><e/><!--z--></a>\n",
                     run(DOC));
        // -pretty puts e, the comment and the closing tag on their own lines, indented two spaces.
        // The existing whitespace before b is kept, and b's text stays inline.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?pi x?>\n"
                     + "<a xmlns=\"urn:a\" xmlns:p=\"urn:p\">\n  <p:b c=\"&quot;&lt;\">x &amp; y</p:b>\n  <e/>\n  <!--z-->\n</a>\n",
                     run(DOC, "-pretty"));
    }

    @Test
    void elementIsPublishedWithTheNamespacesItNeeds() throws Exception {
        Document doc = xml.parseXML(new ByteArrayInputStream(DOC.getBytes("UTF-8")));
        // The cast needs b to be the first child. That holds only if the one-argument parseXML
        // drops the whitespace text before b. In serializeRoundTrip, the two-argument form with
        // false keeps that text, so b is reached there through getNextSibling.
        Element b = (Element) doc.getDocumentElement().getFirstChild();
        StringWriter w = new StringWriter();
        xml.publish(b, w);
        // Both of a's namespace declarations are copied onto b, ahead of its own attribute, even
        // though b does not use the default namespace.
        assertEquals("<p:b xmlns=\"urn:a\" xmlns:p=\"urn:p\" c=\"&quot;&lt;\">x &amp; y</p:b>", w.toString());

        Document made = xml.createDocument();
        Element root = made.createElementNS("urn:m", "m:root");
        made.appendChild(root);
        // Elements with no namespace, made both with createElementNS(null) and with createElement,
        // are published without any xmlns.
        root.appendChild(made.createElementNS(null, "plain"));
        root.appendChild(made.createElement("br"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Option 0 writes an XML declaration and empty-element tags.
        xml.publish(made, out, 0);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<m:root xmlns:m=\"urn:m\"><plain/><br/></m:root>\n",
                     out.toString("UTF-8"));
        out.reset();
        // Option 2 drops the declaration and writes plain as an open and close pair. br gets a
        // start tag only.
        xml.publish(made, out, 2);
        assertEquals("<m:root xmlns:m=\"urn:m\"><plain></plain><br></m:root>\n", out.toString("UTF-8"));
    }

    @Test
    void serializeRoundTrip() throws Exception {
        Document doc = xml.parseXML(new ByteArrayInputStream(DOC.getBytes("UTF-8")), false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.serialize(doc, out);
        Node back = xml.deSerialize(new ByteArrayInputStream(out.toByteArray()));
        // A deserialized document is compared by node equality, not by text.
        assertTrue(doc.isEqualNode(back));
        // The stream for a single element deserializes to an element that keeps the urn:p
        // namespace.
        Node elem = xml.deSerialize(xml.getSerializationStream(doc.getDocumentElement().getFirstChild().getNextSibling()));
        assertEquals(Node.ELEMENT_NODE, elem.getNodeType());
        assertEquals("urn:p", elem.getNamespaceURI());
    }
}
