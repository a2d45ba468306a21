/*
 * Writes canonical XML as UTF-8 bytes into an in-memory buffer, in one of two ways: by walking a
 * DOM subtree in canonicalize, or from SAX events sent to the handler that getSAXHandler returns,
 * with getSAXResult collecting the bytes. Both paths end in the same element, text, PI and comment
 * writers, which share the writer, the depth counter and the atTopElement flag. inScopeNamespaces
 * records every binding seen and is pushed and popped per element; in exclusive mode
 * renderedNamespaces records only bindings already written. Each canonicalize or getSAXHandler
 * call resets this state, so runs on one instance must not overlap.
 */
package com.fentelor.c14n;

import com.fentelor.resource.DOMOperations;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * This is a streaming implementation of the Canonicalizer
 *
 */

class StreamCanonicalizer
    implements Canonicalizer {
    /**
     * Namespace URI of xmlns attributes; every namespace attribute this class creates is put in
     * it.
     */
    private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

    private static final String UTF8 = "UTF8";
    private static final String PI_PREFIX = "<?";
    private static final String PI_SUFFIX = "?>";
    private static final String ELEM_PREFIX = "<";
    private static final String ELEM_SUFFIX = ">";
    private static final String ELEM_END_PREFIX = "</";
    private static final char SPACE = ' ';
    private static final char QUOTE = '"';
    private static final String EQUAL_QUOTE = "=\"";
    private static final String COMMENT_PREFIX = "<!--";
    private static final String COMMENT_SUFFIX = "-->";

    /**
     * Source of the shared document that detached attribute nodes are created in.
     */
    private static final XMLResource xml =
        ResourceFactory.getXMLResource();

    // Use a static doc to create all attribute nodes. These attribute nodes
    // are not added to any document.
    private static final Document staticDoc = xml.createDocument();

    /**
     * Sorts each element's attribute list just before it is written, in both modes.
     */
    private static final AttributeComparator attributeComparator =
        new AttributeComparator();

    /**
     * Replaced in each canonicalize call by an instance built for the node being processed; the
     * SAX path keeps the one set in the constructor.
     */
    private DOMOperations ops;
    private boolean exclusive;
    private boolean includeComments;
    /**
     * Prefixes that exclusive mode renders even when not visibly used; null means none. Normal
     * mode does not read it.
     */
    private List includePrefixes;

   /**
    * All bindings in scope at the current element, including those seeded from parentNamespaces
    * and, on the DOM path, from the start node's parent.
    */
   private NamespaceSupport inScopeNamespaces;
   /**
    * Exclusive mode only: bindings already written at the current element or above. It is null in
    * normal mode, which is why push and pop check for null.
    */
   private NamespaceSupport renderedNamespaces;

    /**
     * True until the first start tag is complete. The top element must redeclare inherited
     * namespaces, and the flag decides whether document-level line breaks go after or before PIs
     * and comments.
     */
    private boolean atTopElement;
    /**
     * Count of open elements; zero means output is at document level.
     */
    private int depth;

    private ByteArrayOutputStream baos;
    private OutputStreamWriter writer;

    StreamCanonicalizer(boolean exclusive, boolean includeComments) {
        this.exclusive = exclusive;
        this.includeComments = includeComments;
        ops = DOMOperations.getInstance();
        // 8192 is only the starting capacity; the buffer grows as needed and is reused by every
        // run.
        baos = new ByteArrayOutputStream(8192);
        try {
            writer = new OutputStreamWriter(baos, UTF8);
        } catch (IOException ie) {
            throw new RuntimeException(ie);
        }
    }

   public void setInclusivePrefixList(List prefixes) {
      this.includePrefixes = prefixes;
   }

   /**
    * Seeds the namespace context, walks the subtree starting at node, and returns the bytes
    * written. The element's own declarations are added as it is processed.
    */
   public byte [] canonicalize(Node node, Map parentNamespaces) {
      ops = new DOMOperations(node);
      inScopeNamespaces = new NamespaceSupport();
      renderedNamespaces = (exclusive ? new NamespaceSupport() : null);
      if (parentNamespaces != null) {
         addToNamespaceContext(inScopeNamespaces, parentNamespaces);
      }
      // Only an element below the document element inherits bindings from its parent; a document
      // element, document or other node starts from parentNamespaces alone.
      if (node.getNodeType() == Node.ELEMENT_NODE) {
         Element elem = (Element) node;
         if (elem != elem.getOwnerDocument().getDocumentElement()) {
            elem = (Element) elem.getParentNode();
            addToNamespaceContext(inScopeNamespaces, ops.getInScopeNamespaces(elem));
         }
      }

      // The buffer is reused, so each canonicalization starts from an empty buffer and returns a
      // fresh copy. The writer is new, so chars an aborted run left buffered in it are dropped.
      writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
      baos.reset();
      atTopElement = true;
      depth = 0;
      try {
         processNode(node);
         // The flush moves chars still held in the writer into baos before the copy is taken.
         writer.flush();
      } catch (IOException ie) {
         throw new RuntimeException(ie);
      }
      return baos.toByteArray();
   }

   /**
    * Same reset as canonicalize, but with no DOM to read ancestors from, so only parentNamespaces
    * seeds the context. Output from the returned handler's events goes to the shared buffer until
    * getSAXResult is called.
    */
   public SAXHandler getSAXHandler(Map parentNamespaces)
      throws UnsupportedOperationException {

      inScopeNamespaces = new NamespaceSupport();
      renderedNamespaces = (exclusive ? new NamespaceSupport() : null);
      if (parentNamespaces != null) {
         addToNamespaceContext(inScopeNamespaces, parentNamespaces);
      }

      writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
      baos.reset();
      atTopElement = true;
      depth = 0;
      return new Handler();
   }

   /**
    * A null key or value becomes the empty string, so a null prefix binds the default namespace.
    * For example, {null: "urn:a"} declares "" bound to urn:a.
    */
   private void addToNamespaceContext(NamespaceSupport context, Map add) {
      Iterator i = add.keySet().iterator();
      while (i.hasNext()) {
         String prefix = (String) i.next();
         String uri = (String) add.get(prefix);
         if (prefix == null) {
            prefix = "";
         }
         if (uri == null) {
            uri = "";
         }
         inScopeNamespaces.declarePrefix(prefix, uri);
      }

   }

   /**
    * Passes SAX events to the same writers the DOM walk uses and wraps each IOException in a
    * SAXException. Document, DTD, entity and skipped-entity events write nothing.
    */
   private class Handler implements SAXHandler {

      /** Declarations a parser reports apart from the attributes, held for the next start tag. */
      private List declarations = new ArrayList();

      public void setDocumentLocator(Locator locator) {
      }

      public void startDocument() throws SAXException {
      }

      public void endDocument() throws SAXException {
      }

      /**
       * The default namespace arrives as prefix "", which createNamespaceAttr turns into a plain
       * xmlns attribute held until the next start tag.
       */
      public void startPrefixMapping(String prefix, String uri)
         throws SAXException {
         declarations.add(createNamespaceAttr(prefix, uri));
      }

      public void endPrefixMapping(String prefix) throws SAXException {
      }

      public void startElement(String uri,
                               String local,
                               String qName,
                               Attributes atts)
         throws SAXException {

         int length = atts.getLength();
         List attributes = null;
         // An element with no attributes and no pending declarations passes null, which
         // processElemStart replaces with an empty list.
         if (length > 0 || !declarations.isEmpty()) {
            attributes = new ArrayList(length);
            for (int i = 0; i < length; i++) {
               // Attributes are created in a shared document so the same comparator and DOM
               // helpers serve both the SAX and DOM paths. An xmlns attribute is in the xmlns
               // namespace, whatever URI the parser gives it.
               String name = atts.getQName(i);
               Attr attr = staticDoc.createAttributeNS(name.equals("xmlns") ||
                  name.startsWith("xmlns:") ? NS_XMLNS : atts.getURI(i), name);
               attr.setValue(atts.getValue(i));
               attributes.add(attr);
            }
            // A pending declaration is added only if the parser did not also report it as an
            // attribute, so the same xmlns attribute is never listed twice.
            for (int i = 0; i < declarations.size(); i++) {
               Attr attr = (Attr) declarations.get(i);
               if (atts.getIndex(attr.getName()) < 0) {
                  attributes.add(attr);
               }
            }
            // Cleared here so that declarations are not carried onto a later element.
            declarations.clear();
         }
         // The prefix is the part of qName before the colon. For example, qName "a:b" with local
         // "b": lengths 3 and 1 differ, so prefix = substring(0, 3 - 1 - 1) = "a". Equal lengths
         // leave the prefix null.
         String prefix = null;
         int qnameLength = qName.length();
         int localLength = local.length();
         if (localLength != qnameLength) {
            prefix = qName.substring(0, qnameLength - localLength - 1);
         }
         try {
            processElemStart(qName, prefix, uri, attributes);
         } catch (IOException ie) {
            throw new SAXException(ie);
         }
      }

      public void endElement(String uri,
                             String name,
                             String qName)
         throws SAXException {
         try {
            processElemEnd(qName);
         } catch (IOException ie) {
            throw new SAXException(ie);
         }
      }

      public void characters(char[] ch,
                             int start,
                             int length)
         throws SAXException {
         try {
            processChars(ch, start, length);
         } catch (IOException ie) {
            throw new SAXException(ie);
         }
      }

      /**
       * Ignorable whitespace is written and escaped like any other text.
       */
      public void ignorableWhitespace(char[] ch,
                                      int start,
                                      int length)
         throws SAXException {
         try {
            processChars(ch, start, length);
         } catch (IOException ie) {
            throw new SAXException(ie);
         }
      }

      public void processingInstruction(String target,
                                        String data)
         throws SAXException {
         try {
            processPI(target, data);
         } catch (IOException ie) {
            throw new SAXException(ie);
         }
      }

      public void skippedEntity(String name)
         throws SAXException {
      }

      public void startDTD(String name,
                           String publicId,
                           String systemId)
         throws SAXException {
      }

      public void endDTD()
         throws SAXException {
      }

      public void startEntity(String name)
         throws SAXException {
      }

      public void endEntity(String name)
         throws SAXException {
      }

      /**
       * CDATA content still arrives through characters and is escaped as text, so the section
       * markers do not appear in the output.
       */
      public void startCDATA()
         throws SAXException {

      }

      public void endCDATA()
         throws SAXException {

      }

      public void comment(char[] ch,
                          int start,
                          int length)
         throws SAXException {
         try {
            processComment(ch, start, length);
         } catch (IOException ie) {
            throw new SAXException(ie);
         }
      }
   }

   /**
    * Flushes the writer and copies the buffer; call it after the handler's last event.
    */
   public byte [] getSAXResult()
      throws UnsupportedOperationException {
        try {
            writer.flush();
        } catch (IOException ie) {
            throw new RuntimeException(ie);
        }
        return baos.toByteArray();
    }

   /**
    * Depth-first walk: start output, then each child in document order, then end output. Only
    * elements produce end output.
    */
   private void processNode(Node node) throws IOException{
      processNodeStart(node);
      for (Node child = node.getFirstChild();
           child != null;
           child = child.getNextSibling()) {

         processNode(child);
      }
      processNodeEnd(node);
   }

   private void processNodeStart(Node node) throws IOException {
      List attributes;
      int type = node.getNodeType();
      switch (type) {
         // The live attribute map is copied into a list, because attribute processing removes,
         // adds and sorts entries without touching the DOM.
         case Node.ELEMENT_NODE:
            attributes = null;
            NamedNodeMap map = node.getAttributes();
            if (map != null) {
               int length = map.getLength();
               if (length > 0) {
                  attributes = new ArrayList(length);
                  for (int i = 0; i < length; i++) {
                     attributes.add(map.item(i));
                  }
               }
            }
            processElemStart(node.getNodeName(), ops.getPrefix(node), ops.getNamespaceURI(node), attributes);
            break;

         // A CDATA section is written as escaped text with no CDATA markers.
         case Node.CDATA_SECTION_NODE:
         case Node.TEXT_NODE:
            processChars(node.getNodeValue());
            break;
         case Node.PROCESSING_INSTRUCTION_NODE:
            String data = node.getNodeValue();
            processPI(node.getNodeName(), data);
            break;
         case Node.COMMENT_NODE:
            processComment(node.getNodeValue());
            break;
         // Document, doctype and other node types write nothing themselves, but processNode still
         // visits their children.
         default:
      }
   }

   private void processNodeEnd(Node node) throws IOException {
      int type = node.getNodeType();
      switch (type) {
         case Node.ELEMENT_NODE:
            processElemEnd(node.getNodeName());
            break;
         default:
      }
   }

    /**
     * A space and the data are written only when the data is non-empty. For example, target "t"
     * with data "x" gives <?t x?>, and empty data gives <?t?>.
     */
    private void processPI(String target, String data)
         throws IOException {
        docLevelBreak(true);
        writer.write(PI_PREFIX);
        writer.write(target);
        if (data != null && data.length() > 0) {
            writer.write(SPACE);
            writer.write(data);
        }
        writer.write(PI_SUFFIX);
        docLevelBreak(false);
    }

    /**
     * Writes a PI from a char range the same way as the String form, but without any
     * document-level line breaks.
     */
    private void processPI(String target, char[] ch, int start, int length)
         throws IOException {
        writer.write(PI_PREFIX);
        writer.write(target);
        if (ch != null && length > 0) {
            writer.write(SPACE);
            writer.write(ch, start, length);
        }
        writer.write(PI_SUFFIX);
    }

    /**
     * Comments produce no output unless the instance was built with includeComments.
     */
    private void processComment(String comment)
         throws IOException {
        if (includeComments) {
            docLevelBreak(true);
            writer.write(COMMENT_PREFIX);
            writer.write(comment);
            writer.write(COMMENT_SUFFIX);
            docLevelBreak(false);
        }
    }

    private void processComment(char[] ch, int start, int length)
         throws IOException {
        if (includeComments) {
            docLevelBreak(true);
            writer.write(COMMENT_PREFIX);
            writer.write(ch, start, length);
            writer.write(COMMENT_SUFFIX);
            docLevelBreak(false);
        }
    }

    /**
     * Canonical XML puts #xA between document-level nodes: after each PI or comment before the
     * document element, before each one after it.
     */
    private void docLevelBreak(boolean before) throws IOException {
        // Before the document element atTopElement is true, so only the after call (before ==
        // false) writes the break; after it, only the before call writes one. For example, a
        // comment before the root gives "<!--c-->\n", and one after it gives "\n<!--c-->". Inside
        // an element depth is above zero, so no break is written.
        if (depth == 0 && atTopElement != before) {
            writer.write('\n');
        }
    }

    private void processChars(String data)
         throws IOException {
        // Escaped with the text-node rules of the shared base class; attribute values use
        // escape(true, ...).
        data = AbstractCanonicalizer.escape(false, data);
        writer.write(data);
    }

    private void processChars(char[] ch, int start, int length)
         throws IOException {
        String escaped = AbstractCanonicalizer.escape(false, ch, start, length);

        // A null result is taken to mean the range needs no escaping, so the original chars are
        // written.
        if (escaped != null) {
            writer.write(escaped);
        } else {
            writer.write(ch, start, length);
        }
    }

    /**
     * Opens a new context in both namespace tables before any attribute is handled, so this
     * element's declarations are popped again by processElemEnd. atTopElement is cleared only
     * after the attributes, because both attribute paths treat the first element specially.
     */
    private void processElemStart(String qName,
                                  String prefix,
                                  String uri,
                                  List attributes)
         throws IOException {

        // The attribute list must be mutable, since both paths may add namespace attributes to it.
        if (attributes == null) {
            attributes = new ArrayList();
        }

        writer.write(ELEM_PREFIX);
        writer.write(qName);

        inScopeNamespaces.pushContext();
        if (renderedNamespaces != null) {
           renderedNamespaces.pushContext();
        }

        if (exclusive) {
            processAttrsExclusive(qName, prefix, uri, attributes);
        } else {
            processAttrsNormal(attributes);
        }
        writer.write(ELEM_SUFFIX);
        atTopElement = false;
        depth++;
    }

    /**
     * On the top element, each in-scope binding the element does not declare itself is added as an
     * xmlns attribute, then all are sorted, written and declared. Below the top element, a
     * namespace attribute is written only if it changes the URI bound to its prefix.
     */
    private void processAttrsNormal(List attributes)
         throws IOException {
        if (atTopElement) {
           Iterator prefixes = new AllPrefixes(inScopeNamespaces);
           while (prefixes.hasNext()) {
              String prefix = (String) prefixes.next();
              String uri = inScopeNamespaces.getURI(prefix);

              boolean found = false;
              for (int i = 0; i < attributes.size() && !found; i++) {
                 Attr attr = (Attr) attributes.get(i);
                 if (AttributeComparator.isNamespaceAttr(attr)) {
                    if (prefix.equals(getNamespaceAttrPrefix(attr))) {
                       found = true;
                    }
                 }
              }
              if (!found) {
                 // For example, with xmlns:a="urn:a" inherited and the top element declaring only
                 // xmlns:b, the attribute xmlns:a="urn:a" is added and written next to it.
                 attributes.add(createNamespaceAttr(prefix, uri));
              }
           }

           if (attributes.size() > 1) {
              Collections.sort(attributes, attributeComparator);
           }

           for (int i = 0; i < attributes.size(); i++) {
              Attr attr = (Attr) attributes.get(i);
              renderAttr(attr);
              if (AttributeComparator.isNamespaceAttr(attr)) {
                 String prefix = getNamespaceAttrPrefix(attr);
                 String uri = attr.getNodeValue();
                 inScopeNamespaces.declarePrefix(prefix, uri);
              }
           }
        } else {

           if (attributes.size() > 1) {
              Collections.sort(attributes, attributeComparator);
           }

           for (int i = 0; i < attributes.size(); i++) {
              Attr attr = (Attr) attributes.get(i);
              if (AttributeComparator.isNamespaceAttr(attr)) {
                 String prefix = getNamespaceAttrPrefix(attr);
                 String uri = attr.getNodeValue();
                 String prevUri = inScopeNamespaces.getURI(prefix);
                 // For example, a child repeating xmlns:a="urn:a" that is already in scope is
                 // skipped, while xmlns:a="urn:z" is written and rebinds a within this element's
                 // context.
                 if (!uriEqual(prevUri, uri)) {
                    renderAttr(attr);
                    inScopeNamespaces.declarePrefix(prefix, uri);
                 }
              } else {
                 renderAttr(attr);
              }
           }
        }
    }

    /**
     * First strips every namespace attribute except one that gives an inclusive prefix a new
     * binding. Then it adds a declaration for the element's own prefix and each attribute prefix
     * whose rendered binding differs, and finally sorts and writes everything. Only
     * renderedNamespaces decides what is declared again.
     */
    private void processAttrsExclusive(String qName,
                                       String prefix,
                                       String uri,
                                       List attributes)
         throws IOException {
        for (int i = 0; i < attributes.size(); i++) {
           Attr attr = (Attr) attributes.get(i);
           if (AttributeComparator.isNamespaceAttr(attr)) {
              String declaredPrefix = getNamespaceAttrPrefix(attr);
              String currentUri = inScopeNamespaces.getURI(declaredPrefix);
              String attrUri = attr.getNodeValue();
              // The in-scope table is updated whether or not the declaration is kept, so later
              // lookups in this element and its children see the new URI.
              boolean inScope = uriEqual(currentUri, attrUri);
              boolean mustInclude = !inScope && includePrefixes != null && includePrefixes.contains(declaredPrefix);

              if (!inScope) {
                 inScopeNamespaces.declarePrefix(declaredPrefix, attrUri);
              }

              if (mustInclude) {
                 renderedNamespaces.declarePrefix(declaredPrefix, attrUri);
              } else {
                 // Removal shifts the next entry into slot i, so i is stepped back to recheck that
                 // slot.
                 attributes.remove(i);
                 i--;
              }
           }
        }
        // The top element also renders the inclusive prefixes inherited
        // from the context that are not rendered yet.
        if (atTopElement) {

           Iterator prefixes = new AllPrefixes(inScopeNamespaces);
           while (prefixes.hasNext()) {
              String p = (String) prefixes.next();
              // getPrefixes also reports the built-in xml prefix, which is never declared.
              if (p.equals("xml")) {
                 continue;
              }
              if (includePrefixes == null || !includePrefixes.contains(p)) {
                 continue;
              }
              // Skips a prefix this element has already rendered through its own kept declaration.
              if (renderedNamespaces.getURI(p) != null) {
                 continue;
              }
              String attrUri = inScopeNamespaces.getURI(p);
              attributes.add(createNamespaceAttr(p, attrUri));
              inScopeNamespaces.declarePrefix(p, attrUri);
              renderedNamespaces.declarePrefix(p, attrUri);
           }
        }

        // An unprefixed element in no namespace has prefix "" and uri "". The fresh rendered table
        // returns null for "", and uriEqual treats null as "", so no xmlns="" is added. For
        // example, element a:e in urn:a with a not yet rendered adds xmlns:a="urn:a".
        prefix = (prefix == null ? "" : prefix);
        uri = (uri == null ? "" : uri);
        String currentUri = renderedNamespaces.getURI(prefix);

        if (!uriEqual(currentUri, uri)) {
           attributes.add(createNamespaceAttr(prefix, uri));
           renderedNamespaces.declarePrefix(prefix, uri);
        }

        for (int i = 0; i < attributes.size(); i++) {
           Attr attr = (Attr) attributes.get(i);
           if (AttributeComparator.isNamespaceAttr(attr)) {
              continue;
           }
           // An unprefixed attribute is in no namespace and needs no declaration.
           prefix = ops.getPrefix(attr);
           if (prefix == null) {
              continue;
           }
           uri = ops.getNamespaceURI(attr);
           uri = (uri == null ? "" : uri);
           currentUri = renderedNamespaces.getURI(prefix);
           // For example, attribute b:x in urn:b adds xmlns:b="urn:b" unless b is already rendered
           // with that URI on this element or above it.
           if (!uriEqual(currentUri, uri)) {
              attributes.add(createNamespaceAttr(prefix, uri));
              renderedNamespaces.declarePrefix(prefix, uri);
           }
        }

        if (attributes.size() > 1) {
           Collections.sort(attributes, attributeComparator);
        }

        for (int i = 0; i < attributes.size(); i++) {
           Attr attr = (Attr) attributes.get(i);
           renderAttr(attr);
        }
   }

    /**
     * Writes one attribute as a space, the name, =", the escaped value and a closing quote.
     * Declarations of the xml prefix are never written, and on the top element xmlns="" is
     * dropped, because no element above it in the output declares a default namespace.
     */
    private void renderAttr(Attr attribute) throws IOException{
        String value = attribute.getNodeValue();
        if (AttributeComparator.isNamespaceAttr(attribute)) {
           String declaredPrefix = getNamespaceAttrPrefix(attribute);
           // Remove the redundant xml namespace attribute
           if (declaredPrefix.equals("xml")) {
              return;
           }

           if (atTopElement && declaredPrefix.length() == 0 && value.length() == 0) {
              return;
           }

        }
        writer.write(SPACE);
        writer.write(attribute.getNodeName());
        writer.write(EQUAL_QUOTE);
        value = AbstractCanonicalizer.escape(true, value);
        writer.write(value);
        writer.write(QUOTE);
    }

    /**
     * Pops the contexts pushed by processElemStart, so bindings declared on this element stop
     * applying to its siblings.
     */
    private void processElemEnd(String qName)
         throws IOException {
        writer.write(ELEM_END_PREFIX);
        writer.write(qName);
        writer.write(ELEM_SUFFIX);
        depth--;
        inScopeNamespaces.popContext();
        if (renderedNamespaces != null) {
           renderedNamespaces.popContext();
        }
    }

    /**
     * Null and empty count as equal, so an unbound prefix matches a declaration with an empty URI.
     */
    private boolean uriEqual(String uri1, String uri2) {
        if (uri1 == null) {
            uri1 = "";
        }
        if (uri2 == null) {
            uri2 = "";
        }
        return uri1.equals(uri2);
    }

    /**
     * Returns the prefix a declaration binds: "" for xmlns and "a" for xmlns:a.
     */
    private String getNamespaceAttrPrefix(Attr attr) {
       String name = ops.getLocalName(attr);
       if ("xmlns".equals(name)) {
          name = "";
       }
       return name;
    }

    /**
     * Creates a detached attribute in staticDoc: an empty prefix gives xmlns, and any other prefix
     * p gives xmlns:p.
     */
    private Attr createNamespaceAttr(String prefix, String uri) {
       String name = (prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix);
       Attr attr = staticDoc.createAttributeNS(NS_XMLNS, name);
       attr.setValue(uri);
       return attr;
    }

    /**
     * Returns the prefixes from NamespaceSupport.getPrefixes, which leaves out the default prefix,
     * then returns "" once at the end if a default namespace is bound.
     */
    private static class AllPrefixes implements Iterator {

       private NamespaceSupport namespaces;
       private Enumeration prefixes;

       AllPrefixes(NamespaceSupport namespaces) {
          this.namespaces = namespaces;
          this.prefixes = namespaces.getPrefixes();
          // The constructor's call to hasNext drops an already empty enumeration; its result is
          // not used.
          hasNext();
       }

       public boolean hasNext() {
          if (prefixes != null) {
             if (prefixes.hasMoreElements()) {
                return true;
             } else {
                prefixes = null;
             }
          }
          // only want the empty prefix if it has a non-null URI
          if (namespaces != null && namespaces.getURI("") != null) {
             return true;
          }
          return false;
       }

       public Object next() {
          if (prefixes != null) {
             if (prefixes.hasMoreElements()) {
                return prefixes.nextElement();
             } else {
                prefixes = null;
             }
          }
          if (namespaces != null && namespaces.getURI("") != null) {
             // Clearing namespaces makes every later hasNext and next call report the end.
             namespaces = null; // avoid returning the empty prefix more than once
             return "";
          }
          throw new NoSuchElementException();
       }

       public void remove() {
          throw new UnsupportedOperationException();
       }
    }

}
