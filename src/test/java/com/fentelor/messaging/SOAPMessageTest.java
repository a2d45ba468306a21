/*
 * Checks that SOAPMessage wraps a plain document in a SOAP envelope, keeps header blocks and their
 * mustUnderstand flags, and writes and reads back faults in SOAP 1.1 and 1.2. The static helpers
 * parse UTF-8 text into a DOM Document, publish a node back to a string, and take a document's
 * root element. All three go through one shared XMLResource. TransportTest imports parse and
 * element, so the helpers stay static and package-visible.
 */
package com.fentelor.messaging;

import static org.junit.jupiter.api.Assertions.*;

import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SOAPMessageTest {

    /**
     * Shared by every helper here and, through the imported helpers, by TransportTest.
     */
    static final XMLResource xml = ResourceFactory.getXMLResource();

    static Document parse(String text) throws IOException {
        // The text is turned into UTF-8 bytes because parseXML reads a stream.
        return xml.parseXML(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), false);
    }

    static String text(Node node) throws IOException {
        StringWriter w = new StringWriter();
        // publish writes only the node's own markup, with no XML declaration, so the results can
        // be compared as plain strings.
        xml.publish(node, w);
        return w.toString();
    }

    static Element element(String text) throws IOException {
        return parse(text).getDocumentElement();
    }

    @Test
    void wrapsAndKeepsHeadersAndBody() throws Exception {
        // The root is not a SOAP envelope, so the constructor wraps it. The default version is
        // 1.1, and getBody returns the original a element.
        Document doc = parse("<a xmlns='urn:a'><b/></a>");
        SOAPMessage msg = new SOAPMessage(doc);
        assertTrue(SOAPMessage.isSOAPMessage(doc));
        assertEquals(SOAPMessage.VERSION_1_1, msg.getVersion());
        assertEquals("a", msg.getBody().getLocalName());

        // addHeader puts the new block before the existing ones, so h3 added after h1 and h2 reads
        // back first: h3 h1 h2.
        msg.setHeaders(new Element[] {element("<h1 xmlns='urn:h'/>"), element("<h2 xmlns='urn:h'/>")});
        msg.addHeader(element("<h3 xmlns='urn:h'/>"));
        Element[] headers = msg.getHeaders();
        assertEquals("h3 h1 h2", headers[0].getLocalName() + ' ' + headers[1].getLocalName() + ' '
                     + headers[2].getLocalName());
        // Headers are found by namespace URI and local name.
        Element h1 = msg.getHeader("urn:h", "h1");
        // The flag is written as "1" on an attribute in the envelope's own namespace. The
        // unflagged h3, which is headers[0], reads back false.
        msg.setMustUnderstand(h1, true);
        assertEquals("1", h1.getAttributeNS(SOAPMessage.VERSION_1_1, "mustUnderstand"));
        assertTrue(msg.getMustUnderstand(h1));
        assertFalse(msg.getMustUnderstand(headers[0]));
        // The envelope's first child is the Header element, prefixed s, and h1 carries
        // s:mustUnderstand.
        assertEquals("<s:Header xmlns:s=\"" + SOAPMessage.VERSION_1_1 + "\"><h3 xmlns=\"urn:h\"/>"
                     + "<h1 xmlns=\"urn:h\" s:mustUnderstand=\"1\"/><h2 xmlns=\"urn:h\"/></s:Header>",
                     text(doc.getDocumentElement().getFirstChild()));

        // Passing null clears every header, and getHeaders then gives an empty array rather than
        // null.
        msg.setHeaders(null);
        assertEquals(0, msg.getHeaders().length);
        // extractBody returns a document whose root is the body block, with no envelope around it.
        assertEquals("<a xmlns=\"urn:a\"><b/></a>", text(msg.extractBody().getDocumentElement()));
        // an envelope is not wrapped again
        assertEquals("Envelope", new SOAPMessage(doc).getDocument().getDocumentElement().getLocalName());
    }

    @Test
    void faultIsWrittenAndReadBackInBothVersions() throws Exception {
        // Index 0 is SOAP 1.1 and index 1 is SOAP 1.2; the expected text below is chosen by i.
        String[] versions = {SOAPMessage.VERSION_1_1, SOAPMessage.VERSION_1_2};
        for (int i = 0; i < 2; i++) {
            // The second argument chooses the envelope version used for the wrap.
            SOAPMessage msg = new SOAPMessage(parse("<a xmlns='urn:a'/>"), versions[i]);
            // The SOAPFault arguments are the code, string, actor and a detail element whose text
            // is why.
            msg.setFault(new SOAPFault(SOAPFault.CLIENT, "bad", "urn:actor", element("<d xmlns='urn:d'>why</d>")));
            String sent = text(msg.getDocument());
            // SOAP 1.1 Fault children are unqualified, and are read back in that form
            assertTrue(sent.contains(i == 0 ? "<s:Fault><faultcode>s:Client</faultcode><faultstring>bad</faultstring>"
                                     : ">s2:Sender</s:Value>"), sent);

            // Version 1.1 is passed for every round, yet getVersion returns the version of the
            // parsed envelope. The namespace already on the document therefore wins over the
            // argument.
            SOAPMessage back = new SOAPMessage(parse(sent), SOAPMessage.VERSION_1_1);
            assertEquals(versions[i], back.getVersion());
            SOAPFault fault = back.getFault();
            // A fault made with CLIENT is written as s:Client in 1.1 and s2:Sender in 1.2. Both
            // read back as the same SENDER instance.
            assertSame(SOAPFault.SENDER, fault.getFaultCode(), sent);
            assertEquals("bad", fault.getFaultString());
            assertEquals("urn:actor", fault.getFaultActor());
            assertEquals("why", fault.getFaultDetail().getTextContent());
            // A fault beside the body block does not hide the body.
            assertEquals("a", back.getBody().getLocalName());
            // Passing null removes the fault.
            back.setFault(null);
            assertNull(back.getFault());
        }
    }
}
