/*
 * Sends one request to an HTTP URL and prints the XML response, or the details of an HTTP error,
 * to standard output. main reads options into locals and static fields, then either parses
 * standard input as XML (optionally wrapping it in a SOAP envelope) or, in raw mode, stores the
 * unread bytes in rawData alongside a placeholder document. The nested Transport reads rawData and
 * contentType when it writes the request, so main sets both before calling sendRequest.
 */
package com.fentelor.messaging.tools;

import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.messaging.AbstractTransport;
import com.fentelor.messaging.SOAPMessage;
import com.fentelor.messaging.ServiceFailureException;
import com.fentelor.messaging.SimpleRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransportNaked;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;

/**
 * XML tool.
 */
public class SendXML {

    /**
     * Set only in raw mode; while non-null, publishRequest sends these bytes verbatim and ignores
     * the request document.
     */
    static byte[] rawData;
    static XMLResource xmlres = ResourceFactory.getXMLResource();
    /**
     * Request Content-Type; when null, publishRequest sets no Content-Type header at all.
     */
    static String contentType = "application/xml";

    /**
     * Main program.
     */
    public static void main(String[] argv)
	throws Exception
    {
	URL url = null;
	String soapAction = null;
	boolean addSoap = false;
	boolean raw = false;
	for (int i=0 ; i<argv.length ; i++) {
	    if ("-help".equals(argv[i]) || "-h".equals(argv[i]))
		usage();
	    if ("-addsoap".equals(argv[i]))
		addSoap = true;
	    else if ("-raw".equals(argv[i]))
		raw = true;
	    else if ("-soapaction".equals(argv[i])) {
		i++;
		// A value-taking option given as the last argument has no value, so usage prints help and
		// exits with status 2.
		if (i==argv.length)
		    usage();
		soapAction = argv[i];
		// Setting a SOAP action also turns on SOAP wrapping, but wrapping is
		// skipped in raw mode because raw input is never parsed.
		addSoap = true;
	    }
	    else if ("-type".equals(argv[i])) {
		i++;
		if (i==argv.length)
		    usage();
		contentType = argv[i];
		// The literal argument NULL clears the type instead of sending a header whose value is
		// "NULL".
		if ("NULL".equals(contentType))
		    contentType = null;
	    }
	    else if (url==null)
		url = new URL(argv[i]);
	    else
		usage();
	}

	if (url==null)
	    usage();
	Document doc = null;
	if (raw) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    while (true) {
		// Reads one byte at a time until read returns -1 at end of stream.
		int c = System.in.read();
		if (c<0) {
		    rawData = baos.toByteArray();
		    DOMWriteCursor cursor = new DOMWriteCursor();
		    // SimpleRequest needs a Document, but this one is never sent because rawData is set.
		    cursor.addUnder(null, null, "NotUsed");
		    doc = cursor.getDocument();
		    break;
		}
		baos.write(c);
	    }
	} else {
	    // Parse XML received from System.in, no validation
	    doc = xmlres.parseXML(System.in, false);

	    // Wrap it in SOAP
	    if (addSoap) {
		// Replaces the parsed input with the enveloped document, so the body sent is the wrapped
		// form.
		SOAPMessage msg = new SOAPMessage(doc);
		doc = msg.getDocument();
	    }
	}
        AbstractTransport transport = new Transport(url);

	if (soapAction!=null)
	    transport.setHTTPRequestHeader("SOAPAction", soapAction);

	// Retrieve Document containing the response
	try {
	    SimpleRequest request = new SimpleRequest(doc);
	    XmlResponse response = transport.sendRequest(request);

	// Send the XML document to standard output
	    xmlres.publish(response.getXML(), System.out);
    	} catch (ServiceFailureException e) {
	    System.out.println("HTTP error response");
	    // Prefers an XML error body, then raw error bytes, then the exception text.
	    if (e.getDocument() != null) {
	        // The error may have included an XML document
	        xmlres.publish(e.getDocument(), System.out);
    	    } else if (e.getData() != null) {
	        // Decodes the error bytes with the platform default charset.
	        System.out.println(new String(e.getData()));
            } else {
	        System.out.println(e);
            }
        }
    }

    public static void usage() {
	System.err.println("usage: " + SendXML.class.getName() + " [options] URL < XML_FILE\n"  +
			   "   [-addsoap]           # add soap envelope\n" +
			   "   [-soapaction ACTION] # add soap envelope and set action header\n" +
			   "   [-type CONTENT_TYPE  # content-type header, NULL means null\n" +
			   "   [-raw]               # don't parse, just send the file");
	System.exit(2);
    }

    private static class Transport extends XmlTransportNaked {

	private Transport(URL url) {
	    super(url);
	}

	protected void publishRequest(URLConnection conn, Document request)
	    throws IOException
	{
	    // Send the document
	    conn.setRequestProperty("Accept", "application/xml, text/xml");
	    if (contentType!=null)
		conn.setRequestProperty("Content-Type", contentType);
	    // Raw mode sends the stored bytes; otherwise the parsed (possibly wrapped) document is
	    // serialized.
	    if (rawData!=null) {
		conn.setRequestProperty("Content-Length", String.valueOf(rawData.length));
		System.err.println("Sending: " + conn.getRequestProperty("Content-Type") + ' ' + rawData.length);
		// All request headers are set before connect, because they cannot be changed once the
		// connection is open.
		conn.connect();
		OutputStream out = conn.getOutputStream();
		out.write(rawData);
		out.close();
	    }
	    else {
		// First determine the length by writing it to a byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serializing into memory first gives the exact byte count for Content-Length before any
		// data is written.
		xmlres.publish(request, baos);
		conn.setRequestProperty("Content-Length", String.valueOf(baos.size()));
		System.err.println("Sending: " + conn.getRequestProperty("Content-Type") + ' ' + baos.size());
		conn.connect();
		OutputStream out = conn.getOutputStream();
		baos.writeTo(out);
		out.close();
	    }
	}
    }

}
