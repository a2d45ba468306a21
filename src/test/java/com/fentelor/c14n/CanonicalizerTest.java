/*
 * Tests XML canonicalization for the four algorithm URIs in several ways: the factory's current
 * and old implementations, a SAX handler fed by an identity transform or a parser, and the
 * CanonXML command-line tool. The parse and node helpers build a fresh DOM from a string on every
 * call. check runs each listed algorithm on both implementations, each against its own new DOM.
 * canonXML swaps System.in and System.out around CanonXML.main. Every assertion compares exact
 * UTF-8 output, so attribute order, namespace placement, escaping and line breaks are all checked
 * byte for byte.
 */
package com.fentelor.c14n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentelor.resource.ResourceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

class CanonicalizerTest {

    /**
     * Short aliases let check take several algorithms at once. The api test shows what each does:
     * INC and INC_C keep an unused namespace declaration, EXC and EXC_C drop it, and only the _C
     * forms keep comments.
     */
    static final String INC = Canonicalizer.NORMAL, INC_C = Canonicalizer.NORMAL_WITH_COMMENTS,
        EXC = Canonicalizer.EXCLUSIVE, EXC_C = Canonicalizer.EXCLUSIVE_WITH_COMMENTS;

    static Document parse(String xml) throws Exception {
        // Every call builds a new Document. Tests that canonicalize the same text twice therefore
        // parse it twice and never share one DOM.
        return ResourceFactory.getXMLResource().parseXML(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
    }

    static String str(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** The document, or with inner its document element's first child. */
    static Node node(String xml, boolean inner) throws Exception {
        Document doc = parse(xml);
        // inner lets a test canonicalize a subtree whose ancestors declare namespaces. Every
        // caller passes a root whose first child is an element.
        return inner ? doc.getDocumentElement().getFirstChild() : doc;
    }

    /** New and old implementations of each algorithm give expected (on a fresh DOM each). */
    static void check(String expected, String xml, boolean inner, String... algs) throws Exception {
        for (String alg : algs) {
            // node(...) is called separately for each implementation, so anything one
            // canonicalizer changes in its DOM cannot affect the other's result. The null second
            // argument means no parent namespaces are supplied. The assertion messages name the
            // algorithm, with "old" added, so a failure shows which implementation broke.
            assertEquals(expected, str(CanonicalizerFactory.getInstance(alg).canonicalize(node(xml, inner), null)), alg);
            assertEquals(expected, str(CanonicalizerFactory.getOldImplementation(alg).canonicalize(node(xml, inner), null)), "old " + alg);
        }
    }

    static String canonXML(String in, String... args) throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)));
            // Autoflush and an explicit UTF-8 encoding make sure the tool's bytes are in out
            // before they are decoded below.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            CanonXML.main(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        return out.toString("UTF-8").trim();
    }

    @Test
    void canonXmlTool() throws Exception {
        String in = "<?xml version=\"1.0\"?>\n<?pi x?><r xmlns:p=\"urn:p\" xmlns:q=\"urn:q\">"
            + "<a ID=\"i1\"><q:x/></a><!--k--><p:b z=\"1\" a=\"2\">t</p:b></r>";
        // With no algorithm flag the output is inclusive and drops the comment. The PI is followed
        // by #xA, z="1" a="2" are sorted to a then z, and the empty q:x becomes a start and end
        // tag pair.
        assertEquals("<?pi x?>\n<r xmlns:p=\"urn:p\" xmlns:q=\"urn:q\"><a ID=\"i1\"><q:x></q:x></a>"
                     + "<p:b a=\"2\" z=\"1\">t</p:b></r>", canonXML(in, "-time"));
        // In exclusive mode the declarations move from r down to the elements that use p and q,
        // and -comments keeps the k comment.
        assertEquals("<?pi x?>\n<r><a ID=\"i1\"><q:x xmlns:q=\"urn:q\"></q:x></a><!--k-->"
                     + "<p:b xmlns:p=\"urn:p\" a=\"2\" z=\"1\">t</p:b></r>", canonXML(in, "-exclusive", "-comments"));
        // -xpath subset: an element by general XPath, or by id('...')
        assertEquals("<p:b xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" a=\"2\" z=\"1\">t</p:b>", canonXML(in, "-xpath", "/*/*[2]"));
        // id('i1') finds a through its ID attribute. Exclusive output declares only q, on the q:x
        // that uses it.
        assertEquals("<a ID=\"i1\"><q:x xmlns:q=\"urn:q\"></q:x></a>", canonXML(in, "-xpath", "id('i1')", "-exclusive"));
        // An XPath that selects nothing makes the tool throw rather than print empty output.
        assertThrows(Exception.class, () -> canonXML(in, "-xpath", "/*/nothing"));
    }

    @Test
    void api() throws Exception {
        // the four URIs: comments kept only WithComments, exclusive drops the unused prefix
        String xml = "<!--c--><r xmlns:p=\"urn:p\"><a/></r>";
        check("<r xmlns:p=\"urn:p\"><a></a></r>", xml, false, INC);
        check("<!--c-->\n<r xmlns:p=\"urn:p\"><a></a></r>", xml, false, INC_C);
        check("<r><a></a></r>", xml, false, EXC);
        check("<!--c-->\n<r><a></a></r>", xml, false, EXC_C);
        // An unknown algorithm URI fails when the canonicalizer is requested, not when it is used.
        assertThrows(UnsupportedOperationException.class, () -> CanonicalizerFactory.getInstance("urn:none"));

        // parentNamespaces: rendered on the apex in inclusive c14n, in exclusive only if listed
        Map parents = Map.of("p", "urn:p");
        // Inclusive canonicalization renders the supplied parent namespace on the apex even though
        // a never uses prefix p.
        assertEquals("<a xmlns:p=\"urn:p\"></a>",
                     str(CanonicalizerFactory.getInstance(INC).canonicalize(parse("<a/>").getDocumentElement(), parents)));
        // exc is stateful: the prefix list set on it below is still in place when the loop further
        // down uses it.
        Canonicalizer exc = CanonicalizerFactory.getInstance(EXC);
        assertEquals("<a></a>", str(exc.canonicalize(parse("<a/>").getDocumentElement(), parents)));
        // Listing p in the inclusive prefix list makes exclusive output render the parent
        // declaration as well.
        exc.setInclusivePrefixList(List.of("p"));
        assertEquals("<a xmlns:p=\"urn:p\"></a>", str(exc.canonicalize(parse("<a/>").getDocumentElement(), parents)));

        // inclusive prefix list, then null removes it (new and old)
        xml = "<r xmlns:p=\"urn:p\" xmlns:q=\"urn:q\"><p:a/></r>";
        for (Canonicalizer c : new Canonicalizer[] {exc, CanonicalizerFactory.getOldImplementation(EXC)}) {
            // Setting ["q"] replaces the earlier ["p"] list rather than adding to it; the result
            // shows no xmlns:p on r.
            c.setInclusivePrefixList(Arrays.asList("q"));
            // q is rendered on r only because it is listed. p is pushed down to p:a, where it is
            // visibly used.
            assertEquals("<r xmlns:q=\"urn:q\"><p:a xmlns:p=\"urn:p\"></p:a></r>", str(c.canonicalize(parse(xml), null)));
            c.setInclusivePrefixList(null);
            assertEquals("<r><p:a xmlns:p=\"urn:p\"></p:a></r>", str(c.canonicalize(parse(xml), null)));
        }

        // SAX path: events from an identity transform give the DOM path's bytes
        xml = "<?pi x?><a xmlns=\"urn:a\" xmlns:p=\"urn:p\"><p:b z=\"1\" p:y=\"&#9;\"><!--k--><c>x&#13;</c></p:b></a><!--e-->";
        for (String alg : new String[] {INC_C, EXC}) {
            Canonicalizer c = CanonicalizerFactory.getInstance(alg);
            SAXHandler h = c.getSAXHandler(null);
            SAXResult result = new SAXResult(h);
            // Registering the handler as the lexical handler too lets comments reach it, which
            // INC_C needs.
            result.setLexicalHandler(h);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(parse(xml)), result);
            // The expected bytes come from a separate instance run on a fresh DOM. getSAXResult
            // returns what the handler collected during the transform.
            assertEquals(str(CanonicalizerFactory.getInstance(alg).canonicalize(parse(xml), null)), str(c.getSAXResult()), alg);
        }
        // SAX path from a namespace-aware parser, with xmlns attributes reported or not
        for (String alg : new String[] {INC, EXC}) {
            for (boolean prefixes : new boolean[] {false, true}) {
                SAXParserFactory f = SAXParserFactory.newInstance();
                f.setNamespaceAware(true);
                // With namespace-prefixes on, the parser also reports xmlns declarations as
                // attributes; both settings must give the same bytes. No lexical handler is set
                // here, so comments are not reported, and only the algorithms without comments are
                // tested.
                f.setFeature("http://xml.org/sax/features/namespace-prefixes", prefixes);
                XMLReader reader = f.newSAXParser().getXMLReader();
                Canonicalizer c = CanonicalizerFactory.getInstance(alg);
                reader.setContentHandler(c.getSAXHandler(null));
                reader.parse(new InputSource(new StringReader(xml)));
                assertEquals(str(CanonicalizerFactory.getInstance(alg).canonicalize(parse(xml), null)), str(c.getSAXResult()), alg);
            }
        }
        // The old implementation has no SAX path at all.
        assertThrows(UnsupportedOperationException.class,
                     () -> CanonicalizerFactory.getOldImplementation(INC).getSAXHandler(null));
    }

    @Test
    void mends() throws Exception {
        // #xA between document-level nodes
        check("<?pi x?>\n<doc a=\"1\"></doc>\n<?q?>", "<?pi x?><doc a=\"1\"/><?q?>", false, INC, EXC);
        // a needed xmlns="" is kept; an unneeded one on an inner apex is dropped
        check("<a xmlns=\"http://a\"><b><c xmlns=\"\"></c></b></a>", "<a xmlns=\"http://a\"><b><c xmlns=\"\"/></b></a>", false, INC, EXC);
        // The inner apex b sits under a default namespace, and its xmlns="" still does not appear
        // in the output.
        check("<b></b>", "<a xmlns=\"urn:x\"><b xmlns=\"\"/></a>", true, INC, EXC);
        // No default namespace is in scope, so xmlns="" on b is superfluous and is dropped.
        check("<a><b></b></a>", "<a><b xmlns=\"\"/></a>", false, INC, EXC);
        check("<e1></e1>", "<e1 xmlns=\"\"/>", false, INC, EXC);
        // exclusive old on a Document whose root declares a namespace
        check("<r><p:x xmlns:p=\"urn:p\"></p:x></r>", "<r xmlns:p=\"urn:p\"><p:x/></r>", false, EXC);
        // a second canonicalize on the same instance returns only its own output
        for (String alg : new String[] {INC, EXC}) {
            // The same old instance is used twice. The second call must not repeat the first
            // call's bytes.
            Canonicalizer c = CanonicalizerFactory.getOldImplementation(alg);
            // The inner apex b inherits the default namespace urn:x, so the declaration is
            // rendered on b.
            assertEquals("<b xmlns=\"urn:x\"></b>", str(c.canonicalize(node("<a xmlns=\"urn:x\"><b/></a>", true), null)));
            assertEquals("<z></z>", str(c.canonicalize(parse("<z/>"), null)), alg);
        }
        // after a SAX parse that fails midway, the next canonicalize returns only its own output
        Canonicalizer c = CanonicalizerFactory.getInstance(INC);
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        XMLReader reader = f.newSAXParser().getXMLReader();
        reader.setContentHandler(c.getSAXHandler(null));
        // The parse fails at the mismatched end tag after the handler has already received the
        // start of a and its text.
        assertThrows(SAXParseException.class, () -> reader.parse(new InputSource(new StringReader("<a>text</b>"))));
        // The partial SAX output must not leak into this later DOM result.
        assertEquals("<z></z>", str(c.canonicalize(parse("<z/>"), null)));
    }

    @Test
    void rules() throws Exception {
        // superfluous declarations dropped; exclusive renders only visibly used prefixes
        String xml = "<a xmlns=\"urn:a\" xmlns:p=\"urn:p\"><b xmlns:p=\"urn:p\" xmlns=\"urn:a\"><c xmlns=\"urn:c\"/></b></a>";
        // Inclusive drops b's redeclarations because they match the values already in scope, and
        // keeps c's default namespace because it differs.
        check("<a xmlns=\"urn:a\" xmlns:p=\"urn:p\"><b><c xmlns=\"urn:c\"></c></b></a>", xml, false, INC);
        // Exclusive drops xmlns:p everywhere because no element or attribute uses prefix p.
        check("<a xmlns=\"urn:a\"><b><c xmlns=\"urn:c\"></c></b></a>", xml, false, EXC);
        // inner apex: inclusive pulls in all in-scope namespaces, exclusive those used, where used
        xml = "<a xmlns:p=\"urn:p\" xmlns:q=\"urn:q\"><b q:at=\"1\"><p:c/></b></a>";
        check("<b xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" q:at=\"1\"><p:c></p:c></b>", xml, true, INC);
        // q is declared on b because b carries the q:at attribute; p is declared on p:c, the first
        // element that uses it.
        check("<b xmlns:q=\"urn:q\" q:at=\"1\"><p:c xmlns:p=\"urn:p\"></p:c></b>", xml, true, EXC);
        // attribute order (xmlns, xmlns:*, unqualified by name, qualified by URI) and escaping
        xml = "<e z=\"1\" b:y=\"2\" a:x=\"3\" xmlns:b=\"urn:a\" xmlns:a=\"urn:b\" xmlns=\"urn:d\""
            + " c=\"&#9;&#13;&#10;&quot;&lt;&gt;&amp;'\">t&#13;\t&lt;&gt;&amp;\"'<![CDATA[<x>]]></e>";
        // Worked order: xmlns, then xmlns:a and xmlns:b by prefix, then unqualified c and z by
        // name, then b:y (urn:a) before a:x (urn:b) by URI. In the attribute, tab, CR and LF
        // become character references, the double quote becomes &quot;, and > stays raw. In text,
        // CR becomes &#xD;, the tab stays, > becomes &gt;, and the CDATA content is escaped like
        // ordinary text. EXC_C gives the same output because this input has no comments and no
        // unused prefixes.
        check("<e xmlns=\"urn:d\" xmlns:a=\"urn:b\" xmlns:b=\"urn:a\" c=\"&#x9;&#xD;&#xA;&quot;&lt;>&amp;'\" z=\"1\" b:y=\"2\" a:x=\"3\">"
              + "t&#xD;\t&lt;&gt;&amp;\"'&lt;x&gt;</e>", xml, false, INC, EXC_C);
    }
}
