package com.fentelor.resource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML parsing, publication and serialization of DOM trees.
 * Obtain the implementation from {@link ResourceFactory#getXMLResource}.
 */
public interface XMLResource {

    /** @return a new empty document. */
    Document createDocument();

    /**
     * @return a copy of copySource owned by doc, not yet placed in it.
     */
    Node cloneWithOwner(Document doc, Node copySource, boolean deep);

    /** Parse with whitespace-only text nodes removed. */
    Document parseXML(InputStream is) throws IOException;

    /**
     * @param normalize remove whitespace-only text nodes.
     */
    Document parseXML(InputStream is, boolean normalize) throws IOException;

    /** Parse with whitespace-only text nodes removed. */
    Document parseXML(Reader reader) throws IOException;

    /**
     * @param normalize remove whitespace-only text nodes.
     */
    Document parseXML(Reader reader, boolean normalize) throws IOException;

    /** @return a SAX parser, or null when there is none. */
    org.xml.sax.Parser getSAXParser() throws IOException;

    /** Write the document as compact UTF-8 XML. */
    void publish(Document doc, OutputStream out) throws IOException;

    /** Write the document as compact XML. */
    void publish(Document doc, Writer writer) throws IOException;

    /** Write the document or element as compact UTF-8 XML. */
    void publish(Node doc, OutputStream out) throws IOException;

    /** Write the document or element as compact XML. */
    void publish(Node doc, Writer writer) throws IOException;

    /**
     * @param format 0 compact XML, 1 indented XML, 2 compact HTML, 3 indented HTML.
     */
    void publish(Document doc, OutputStream out, int format) throws IOException;

    /**
     * @param format 0 compact XML, 1 indented XML, 2 compact HTML, 3 indented HTML.
     */
    void publish(Document doc, Writer writer, int format) throws IOException;

    /**
     * @param format 0 compact XML, 1 indented XML, 2 compact HTML, 3 indented HTML.
     */
    void publish(Node doc, OutputStream out, int format) throws IOException;

    /**
     * @param format 0 compact XML, 1 indented XML, 2 compact HTML, 3 indented HTML.
     */
    void publish(Node doc, Writer writer, int format) throws IOException;

    /** Write the node in the binary serialization form. */
    void serialize(Node node, OutputStream out) throws IOException;

    /** Write the node in the binary serialization form. */
    void serialize(Node node, DataOutput writer) throws IOException;

    /** Read a node written by serialize. */
    Node deSerialize(InputStream in) throws IOException;

    /** Read a node written by serialize. */
    Node deSerialize(DataInput in) throws IOException;

    /** @return a stream of the node's serialization form. */
    InputStream getSerializationStream(Node node) throws IOException;
}
