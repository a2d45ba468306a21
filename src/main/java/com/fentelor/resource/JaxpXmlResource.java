/*
 * Parses XML into DOM documents and writes them back out as text, with a pool of JAXP document
 * builders shared by the parse and create methods. Each of those methods takes a builder from the
 * pool, uses it, and pushes it back in a finally block, so one builder serves many calls. Parsing
 * can normalize the tree and then strip whitespace-only text nodes. Publishing goes through
 * GenericDOMWriter, with a format number choosing compact or indented output and XML or HTML, and
 * binary serialization goes through a fresh DOMSerialization on each call.
 */
package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/** XMLResource implementation for JAXP */
class JaxpXmlResource implements XMLResource {
   /**
    * Pool of idle DocumentBuilder instances; getBuilder pops one or makes a new one, and
    * releaseBuilder pushes it back after use.
    */
   Stack parsers = new Stack();

   /**
    * Maps an entity name with its trailing semicolon, such as "lt;", to the character it stands
    * for; the static block below fills it from the pairs array.
    */
   static final Hashtable XML_CONTROL_CHARS = new Hashtable();
   static final String[][] XML_CONTROL_CHARS_PAIRS = {
       {"amp;", "&"},
       {"lt;", "<"},
       {"gt;", ">"}
   };

   static {
      for (int i = 0; i < XML_CONTROL_CHARS_PAIRS.length; i++) {
         XML_CONTROL_CHARS.put(XML_CONTROL_CHARS_PAIRS[i][0], XML_CONTROL_CHARS_PAIRS[i][1]);
      }
   }
   
   public JaxpXmlResource() {}

   /**
    * Returns a pooled builder if one is idle; otherwise it configures a new factory as namespace
    * aware, non-validating and entity-expanding, and returns null if the factory cannot produce a
    * builder.
    */
   private DocumentBuilder getBuilder() {
      try {
         return (DocumentBuilder) parsers.pop();
      } catch (EmptyStackException ese) {
         try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            dbf.setExpandEntityReferences(true);
            
            DocumentBuilder db = dbf.newDocumentBuilder();

            // The factory setting is only a request, so the builder itself is checked, and a
            // parser that ignores namespaces is rejected.
            if (!db.isNamespaceAware()) {
               throw new UnsupportedOperationException("JAXP XML engine is not namespace aware");
            }

            // external entities always resolve to empty content
            db.setEntityResolver(new EntityResolver() {
               public InputSource resolveEntity(String publicId, String systemId) {
                  return new InputSource(new StringReader(""));
               }
            });
            
            return db;
         } catch (ParserConfigurationException pce) {
         }
      }

      return null;
   }
   
   private synchronized void releaseBuilder(DocumentBuilder builder) {
      parsers.push(builder);
   }

   /**
    * The builder goes back into the pool in the finally block even when newDocument throws.
    */
   public Document createDocument() {
      DocumentBuilder builder = getBuilder();
      
      try {
         return builder.newDocument();
      } finally {
         if (builder != null) {
            releaseBuilder(builder);
         }
      }
   }

   /**
    * importNode copies the source into the ownership of doc; the source node and its own document
    * are left unchanged.
    */
   public Node cloneWithOwner(Document doc, Node copySource, boolean deep) {
	   return doc.importNode(copySource, deep);
   }
   
   public Document parseXML(InputStream is) throws IOException {
      return parseXML(is, true);
   }
   
   /**
    * When normalize is set, adjacent text nodes are merged first and only then are whitespace-only
    * text nodes removed. Without the merge, a run such as "x" followed by "  " in separate nodes
    * would lose its spaces.
    */
   public Document parseXML(InputStream is, boolean normalize) throws IOException{
      DocumentBuilder builder = getBuilder();
      
      try {       
         Document ret = builder.parse(new InputSource(is));
         
         if (normalize) {
            ret.getDocumentElement().normalize() ;
		    fixTextNodes(ret);
         }
         
         return ret;
      } catch (SAXException sa) {
         // SAX parse errors reach the caller as IOException, carrying only the message text.
         throw new IOException(sa.getMessage());
      } finally {
         if (builder != null) {
            releaseBuilder(builder);
         }
      }
   }


   
   /**
    * Parses with normalization on, as the InputStream overload does.
    */
   public Document parseXML(Reader reader) throws IOException {
      return parseXML(reader, true);
   }
   
   public Document parseXML(Reader reader, boolean normalize) throws IOException{
      DocumentBuilder builder = getBuilder();
      
      try {       
         Document ret = builder.parse(new InputSource(reader));
         
         if (normalize) {
            ret.getDocumentElement().normalize();
			fixTextNodes(ret);
         }
         
         return ret;
      } catch (SAXException sa) {
         throw new IOException(sa.getMessage());
      } finally {
         if (builder != null) {
            releaseBuilder(builder);
         }
      }
   }

    /**
     * Walks a Document tree and removes any text nodes that contain
     * only whitespace.
     *
     * @param node DOM node in which to fix nodes.
     */
	private void fixTextNodes (Node node)	
	{
		// Starts from whatever node is passed; parseXML passes the Document itself, so the whole
		// tree is walked.
		if ( node.getNodeType() == Node.TEXT_NODE ) 
		{
			String value = node.getNodeValue() ;
			if ( value.trim().length() == 0 ) 
			{
				// A text node has no children, so the walk stops here once it is removed.
				node.getParentNode().removeChild(node) ;
				return ;
			}
		}
		
		NodeList children = node.getChildNodes() ;
		if ( children == null )
			return ;
		
		int len = children.getLength() ;
		
		// Walks children from last to first, so removing child i does not shift the children still
		// to visit; for [space, element, space] index 2 goes first, then 1, then 0.
		for ( int i = len-1 ; i >= 0 ; i-- ) 
		{
			fixTextNodes(children.item(i)) ;
		}
	}
	
	public org.xml.sax.Parser getSAXParser() throws IOException {
		return null;
	}

   /**
    * Writes compact XML, the same output as format 0.
    */
   public void publish(Document doc, OutputStream out) throws IOException {
      GenericDOMWriter publisher = new GenericDOMWriter(out, true);
      publisher.print(doc);
   }

   public void publish(Document doc, Writer writer) throws IOException {
      GenericDOMWriter publisher = new GenericDOMWriter(writer, true);
      publisher.print(doc);
   }

   public void publish(Node doc, OutputStream out) throws IOException {
      GenericDOMWriter publisher = new GenericDOMWriter(out, true);
      publisher.print(doc);
   }

   public void publish(Node doc, Writer writer) throws IOException {
      GenericDOMWriter publisher = new GenericDOMWriter(writer, true);
      publisher.print(doc);
   }

   // formats 0 and 2 are written compact, formats 2 and 3 as HTML
   public void publish(Document doc, OutputStream out, int format) throws IOException {
      // Format 1, or any value other than 0, 2 and 3 (for example 5), gives compact false with no
      // HTML mode, so it writes indented XML.
      boolean compact = (format == 0 || format == 2);
      GenericDOMWriter publisher = new GenericDOMWriter(out, compact);
      
      if (format == 2 || format == 3) {
         publisher.setHTML(true);
      }
      
      publisher.print(doc);
   }

   public void publish(Document doc, Writer writer, int format) throws IOException {
      boolean compact = (format == 0 || format == 2);
      GenericDOMWriter publisher = new GenericDOMWriter(writer, compact);
      
      if (format == 2 || format == 3) {
         publisher.setHTML(true);
      }
      
      publisher.print(doc);
   }

   public void publish(Node doc, OutputStream out, int format) throws IOException {
      boolean compact = (format == 0 || format == 2);
      GenericDOMWriter publisher = new GenericDOMWriter(out, compact);
      
      if (format == 2 || format == 3) {
         publisher.setHTML(true);
      }
      
      publisher.print(doc);
   }

   public void publish(Node doc, Writer writer, int format) throws IOException {
      boolean compact = (format == 0 || format == 2);
      GenericDOMWriter publisher = new GenericDOMWriter(writer, compact);
      
      if (format == 2 || format == 3) {
         publisher.setHTML(true);
      }
      
      publisher.print(doc);
   }

   /**
    * Each serialize and deSerialize call creates a new DOMSerialization, so no state is kept
    * between calls.
    */
   public void serialize(Node node, OutputStream out) throws IOException {
      new DOMSerialization().serialize(node, out);
   }
   
   public void serialize(Node node, DataOutput writer) throws IOException {
      new DOMSerialization().serialize(node, writer);
   }
   
   public Node deSerialize(InputStream in) throws IOException {
      return new DOMSerialization().deSerialize(in);
   }
   
   public Node deSerialize(DataInput in) throws IOException{
      return new DOMSerialization().deSerialize(in);
   }

   public InputStream getSerializationStream(Node node) throws IOException {
      return new DOMSerialization().getSerializationStream(node);
   }
}
