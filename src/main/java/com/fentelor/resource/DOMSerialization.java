package com.fentelor.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Binary serialization of a document or element: a flag telling which, the
 * length of the XML text, then the compact UTF-8 XML itself.
 */
public class DOMSerialization {

    /**
     * Write the node to the stream.
     *
     * @param node a Document or Element.
     */
    public void serialize(Node node, OutputStream out) throws IOException {
        // The DataOutputStream only wraps out; the caller's stream is flushed at the end but never
        // closed.
        DataOutputStream data = new DataOutputStream(out);
        serialize(node, (DataOutput) data);
        data.flush();
    }

    /**
     * Write the node to the data output.
     *
     * @param node a Document or Element.
     */
    public void serialize(Node node, DataOutput out) throws IOException {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // print flushes its writer, so xml holds every UTF-8 byte before its size is taken below.
        new GenericDOMWriter(xml, true).print(node);
        out.writeBoolean(node.getNodeType() == Node.DOCUMENT_NODE);
        // A byte count, not a character count; deSerialize reads exactly this many bytes.
        out.writeInt(xml.size());
        out.write(xml.toByteArray());
    }

    /** @return the Document or Element read from the stream. */
    public Node deSerialize(InputStream in) throws IOException {
        return deSerialize((DataInput) new DataInputStream(in));
    }

    /** @return the Document or Element read from the data input. */
    public Node deSerialize(DataInput in) throws IOException {
        // Fields are read in the order serialize writes them: flag, length, XML text.
        boolean isDocument = in.readBoolean();
        byte[] xml = new byte[in.readInt()];
        in.readFully(xml);
        // false keeps whitespace-only text nodes, so the text written comes back unchanged.
        Document doc = ResourceFactory.getXMLResource().parseXML(new ByteArrayInputStream(xml), false);
        // For an element, the root of a newly parsed document is returned, not the node that was
        // written.
        return isDocument ? (Node) doc : doc.getDocumentElement();
    }

    /** @return a stream of the serialization form of the node. */
    public InputStream getSerializationStream(Node node) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialize(node, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
