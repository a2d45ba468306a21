package com.fentelor.messaging.tools;

import com.fentelor.dime.DIMEGenerator;
import com.fentelor.dime.DIMEParser;
import com.fentelor.dime.DIMERecord;
import com.fentelor.dime.DIMERecordFormatType;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.messaging.ServiceFailureException;
import com.fentelor.messaging.SimpleRequest;
import com.fentelor.messaging.XmlResponse;
import com.fentelor.messaging.XmlTransportNaked;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.util.Namespaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * DIME tool.
 * This class is a Soap client which supports DIME attachments.
 * It reads a SOAP form XML request from standard input.
 * In the output, dime attachments are written to "tmp".
 */
public class SendDIME {
    final static String SOAP_URI = Namespaces.SOAPENV.getUri();
    final static String DIME_CONTENT = "application/dime";

    static XMLResource xmlres = ResourceFactory.getXMLResource();

    /**
     * Header flag bits are laid out for writeDimePart, which writes them as the first 16-bit field
     * of each part; PART_ONLY is used when the message has a single record, so that record carries
     * both begin and end.
     */
    final static int DIME_VERSION = 1 << 11;
    final static int MSG_BEGIN    = 1 << 10;
    final static int MSG_END      = 1 << 9;
    final static int TYPE_MEDIA   = 1 << 4;
    final static int TYPE_URI     = 1 << 5;

    /**
     * The first record holds the SOAP envelope, typed by URI; attachment records are typed by
     * media type, and only the last one sets MSG_END.
     */
    final static int PART_FIRST = DIME_VERSION | MSG_BEGIN |
	TYPE_URI;
    final static int PART_MIDDLE = DIME_VERSION | TYPE_MEDIA;
    final static int PART_LAST = DIME_VERSION | MSG_END | TYPE_MEDIA;
    final static int PART_ONLY = DIME_VERSION | MSG_BEGIN | MSG_END |
	TYPE_URI;

    static boolean OLD_CODE = false;
    static XMLResource xml = ResourceFactory.getXMLResource();
    static byte[] dimeData;
    static ArrayList files = new ArrayList();
    static ArrayList fileNames = new ArrayList();
    static boolean dump=false, raw=false, loopback=false;

    public static void usage() {
	System.err.println("usage: " + SendDIME.class.getName() + "\n" +
			   "  URL [-soapaction ACTION] [-raw | ATTACHMENT_FILE...]\n" +
			   "      [-dump] < XML_REQUEST [> XML_RESPONSE]");
	System.exit(2);
    }

    /**
     * Main program.
     */
    public static void main(String[] argv)
	throws Exception
    {

	URL url = null;
	String soapAction = null;

	for (int i=0 ; i<argv.length ; i++) {
	    if ("-help".equals(argv[i]) || "-h".equals(argv[i]))
		usage();
	    if ("-raw".equals(argv[i]))
		raw = true;
	    else if ("-dump".equals(argv[i]))
		dump = true;
	    else if ("-loopback".equals(argv[i]))
		loopback = true;
	    else if ("-oldcode".equals(argv[i]))
		OLD_CODE = true;
	    else if ("-soapaction".equals(argv[i])) {
		i++;
		if (i==argv.length)
		    usage();
		soapAction = argv[i];
	    }
	    else if (loopback || url != null) {
		if (raw)
		    usage();

		// If its a file, add it to the list of files to be attached
		FileInputStream in = new FileInputStream(argv[i]);
		// The file is read in a single read() of available() bytes, so the attachment holds
		// whatever that call returns.
		byte[] buf = new byte[in.available()];
		in.read(buf);
		in.close();
		files.add(buf);
		fileNames.add(argv[i]);
	    }
	    else url = new URL(argv[i]);
	}

	if (!loopback && url==null)
	    usage();

	Document doc;
	// Raw mode sends stdin unchanged as the DIME body; the placeholder document only satisfies
	// SimpleRequest, since publishRequest sends dimeData whenever it is set.
	if (raw) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    while (true) {
		int c = System.in.read();
		if (c<0) {
		    dimeData = baos.toByteArray();
		    DOMWriteCursor cursor = new DOMWriteCursor();
		    cursor.addUnder(null, null, "NotUsed");
		    doc = cursor.getDocument();
		    break;
		}
		baos.write(c);
	    }
	} else {
	    // Parse XML received from System.in, no validation
	    doc = xmlres.parseXML(System.in, false);

	    // Encapsulate the XML Document into a DIME message, which is
	    // stored in dimeData
	    publishDime(doc);
	}

	if (loopback) {
	    System.err.println("Loopback");
	    if (dump)
		dump(true, dimeData);
	    // Loopback parses the request just built, as if it had come back as a response; the lists
	    // are cleared first so parsed attachments do not pile up on top of the ones that were
	    // sent.
	    files.clear();
	    fileNames.clear();
	    doc = parseDime();
	    if (dump)
		dump(false, dimeData);
	}
	else {
	    Transport transport = new Transport(url);

	    if (soapAction!=null)
		transport.setHTTPRequestHeader("SOAPAction", soapAction);

	    try {
		// Send/recv the dime message and parse the response DIME message
		SimpleRequest request = new SimpleRequest(doc);
		XmlResponse response = transport.sendRequest(request);
		doc = response.getXML();
    	    } catch (ServiceFailureException e) {
		System.out.println("HTTP error response");
		if (e.getDocument() != null) {
		    // The error may have included an XML document
		    xmlres.publish(e.getDocument(), System.out);
	    	}
		// Check for and write any binary response
		else if (e.getData() != null) {
		    System.out.println(new String(e.getData()));
		}
		else {
		    System.out.println(e);
		}
		return;
	    }
	}

	// Attachments from the response, or from loopback, are written to files tmp0, tmp1 and so on
	// in record order.
	writeDimeFiles();

	// Send the XML document to standard output
	xmlres.publish(doc, System.out);
    }

    static void publishDime(Document doc) throws IOException {
	// Publish the SOAP request to an internal byte array
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	xml.publish(doc, baos);
	byte[] docBytes = baos.toByteArray();

	// Encode the SOAP request into a DIME structure
	baos = new ByteArrayOutputStream();
	
	int fileCount = files.size();
	// Soap request is written to the record in record one
	if (OLD_CODE) {
	    DataOutputStream out = new DataOutputStream(baos);

	    // With no attachments the SOAP record must both begin and end the message.
	    writeDimePart(out, docBytes, SOAP_URI, null,
			  (fileCount==0 ? PART_ONLY : PART_FIRST));

	    // Attachments start at record two
	    for (int i=0 ; i<fileCount ; i++) {
		byte[] fileData = (byte[]) files.get(i);
		String fileName = (String) fileNames.get(i);
		// MSG_END goes only on the final attachment, so a reader knows where the message stops.
		writeDimePart(out, fileData, "application/binary", fileName,
			      (fileCount==i+1 ? PART_LAST : PART_MIDDLE));
	    }
	}
	else {
	    DIMEGenerator gen = new DIMEGenerator(baos);

	    // Soap request is written to the record in record one
	    gen.addRecord(new DIMERecord(docBytes, DIMERecordFormatType.URI, SOAP_URI, null, true, fileCount==0, false));

	    // Attachments start at record two
	    for (int i=0 ; i<fileCount ; i++) {
		byte[] fileData = (byte[]) files.get(i);
		String fileName = (String) fileNames.get(i);
		gen.addRecord(new DIMERecord(fileData, DIMERecordFormatType.MEDIA, "application/binary", fileName, false, fileCount==i+1, false));
	    }
	}

	// Store the DIME stream into field dimeData
	dimeData = baos.toByteArray();
    }

    /**
     * Writes one part as a 12-byte header (flags, options, id length, type length, data length),
     * then id, type and data, each zero-padded to a 4-byte boundary. A null id, type or data is
     * written as length 0 with no bytes.
     */
    static void writeDimePart(DataOutputStream out, byte[] data, String type, String id, int flags) throws IOException {

	// id and type must be byte encoded on DIME streams
	byte[] idBytes = id!=null ? id.getBytes() : null;
	byte[] typeBytes = type!=null ? type.getBytes() : null;

	// Write the message header part
	out.writeShort(flags);
	out.writeShort(0); // options
	// Lengths go out as 16-bit shorts, so ids or types longer than 65535 bytes do not survive.
	out.writeShort(idBytes!=null ? idBytes.length : 0);
	out.writeShort(typeBytes!=null ? typeBytes.length : 0);
	out.writeInt(data!=null ? data.length : 0);

	// Data for each part must be padded to a multiple of 4 bytes
	if (idBytes!=null) {
	    out.write(idBytes);
	    writePadding(out, idBytes.length);
	}
	if (typeBytes!=null) {
	    out.write(typeBytes);
	    writePadding(out, typeBytes.length);
	}
	if (data!=null) {
	    out.write(data);
	    writePadding(out, data.length);
	}
    }

    static void writeDimeFiles() throws IOException {
	for (int i=0 ; i<files.size() ; i++) {
	    byte[] fileData = (byte[]) files.get(i);
	    String fileName = (String) fileNames.get(i);

	    String tmpFile = "tmp" + i;
	    System.err.println("File received id=" + fileName +
			       " size=" + fileData.length + " written to: " + tmpFile); 

	    FileOutputStream out = new FileOutputStream(tmpFile);
	    out.write(fileData);
	    out.close();
	}
    }

    static Document parseDime() throws IOException {
	if (OLD_CODE)
	    return parseDimeOld();
	Document doc = null;
        ByteArrayInputStream byteInput = new ByteArrayInputStream(dimeData);
	DIMEParser parser = new DIMEParser(byteInput);
	// Record zero is always taken as the SOAP XML, whatever its type; later records become
	// attachments named by record id.
	for (int i=0 ;; i++) {
	    DIMERecord rec = parser.nextRecord();
	    if (rec==null)
		break;
	    if (i==0)
		doc = xml.parseXML(parser.getDIMEInputStream(), false);
	    else {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = parser.getDIMEInputStream();
		byte[] buf = new byte[1024];
		while (true) {
		    int len = in.read(buf, 0, buf.length);
		    if (len<0)
			break;
		    baos.write(buf, 0, len);
		}
		files.add(baos.toByteArray());
		fileNames.add(rec.getId());
	    }
	}

	// If no Document found, return an error document
	if (doc==null) {
	    DOMWriteCursor c = new DOMWriteCursor();
	    c.addUnder(null, null, "NoPrimarySOAPDocumentFoundInDIMEMessage");
	    doc = c.getDocument();
	}
	return doc;
    }

    /**
     * Walks dimeData part by part, keeping dataInput and partOff on the same part boundary. Only
     * part zero with one of the listed XML types becomes the document; every other part, including
     * a non-XML first part, is stored as an attachment.
     */
    static Document parseDimeOld() throws IOException {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(dimeData);
	DataInputStream dataInput = new DataInputStream(byteInput);

	Document doc = null;
	int partOff = 0;
	// Scan the DIME parts
	for (int i=0 ; dataInput.available()>0 ; i++) {
	    // Skip version field
	    dataInput.skip(2);

	    // Read fixed length parts
	    int optionsLen = dataInput.readUnsignedShort();
	    int idLen = dataInput.readUnsignedShort();
	    int typeLen = dataInput.readUnsignedShort();

	    // First variable length part offset=12
	    // Scan for id offset/len
	    int idOff = 12 + optionsLen + padLength(optionsLen);
	    checkRange(partOff + idOff, idLen);
	    String id = new String(dimeData, partOff + idOff, idLen);

	    //Scan for type off/len
	    int typeOff = idOff + idLen + padLength(idLen);
	    checkRange(partOff + typeOff, typeLen);
	    String type = new String(dimeData, partOff + typeOff, typeLen);

	    // Scan for document offset/length
	    int docOff = typeOff + typeLen + padLength(typeLen);
	    // The data length comes after the three shorts in the header, so it is read only after the
	    // id and type offsets are worked out from those shorts.
	    int docLen = dataInput.readInt();
	    checkRange(partOff + docOff, docLen);

	    // If it's the first part and xml, parse it
	    if (i==0 &&
		(type.equals(SOAP_URI) || type.equals("text/xml") ||
		 type.equals("application/xml") ||
		 type.equals("application/soap+xml"))) {
		ByteArrayInputStream in = new ByteArrayInputStream(
		    dimeData, partOff + docOff, docLen);
		doc = xml.parseXML(in, false);
	    }
	    else {
		byte[] buf = new byte[docLen];
		System.arraycopy(dimeData, partOff + docOff, buf, 0, docLen);
		files.add(buf);
		fileNames.add(id);
	    }

	    // Skip the data portion
	    int total = docOff + docLen + padLength(docLen);
	    // Twelve header bytes were already consumed from dataInput (version, options, id length,
	    // type length, data length), so only the rest of the part is skipped; partOff then follows
	    // the same boundary in dimeData.
	    dataInput.skip(total - 12);
	    partOff += total;
	}

	// No Document found, return an error document
	if (doc==null) {
	    DOMWriteCursor c = new DOMWriteCursor();
	    c.addUnder(null, null, "NoPrimarySOAPDocumentFoundInDIMEMessage");
	    doc = c.getDocument();
	}
	return doc;
    }

    private static void checkRange(int off, int len) throws EOFException {
	// Rejects a range that would run past the end of dimeData; comparing off against length - len
	// instead of off + len > length keeps a large len from overflowing int and passing the test.
	if (off < 0 || len < 0 || off > dimeData.length - len)
	    throw new EOFException();
    }

    /**
     * Bytes needed to reach the next multiple of 4: len 5 gives 3, len 8 gives 0, len 13 gives 3.
     * Only the low two bits matter, so negative input still returns 0 to 3.
     */
    private static int padLength(int len) {
	len &= 3;
	return len==0 ? 0 : 4 - len;
    }

    private static void writePadding(DataOutputStream out, int len) throws IOException {
	len = padLength(len);
	for (int i=0 ; i<len ; i++) 
	    out.writeByte(0);
    }

    static void dump(boolean request, byte[] data) throws IOException {
	FileOutputStream out = new FileOutputStream("dump." + (request ? "request" : "response"));
	out.write(data);
	out.close();
    }

    /**
     * Xml transport.
     * Sends the request as DIME or XML to an HTTP server and parses
     * the DIME or XML response.
     */
    private static class Transport extends XmlTransportNaked {

	private Transport(URL url) {
	    super(url);
	}

	protected void publishRequest(URLConnection conn, Document request)
	    throws IOException
	{
	    // Send the document
	    conn.setRequestProperty("Accept", "application/xml, text/xml, " + DIME_CONTENT);
	    // dimeData is always set before sending, either from raw input or by publishDime, so the
	    // text/xml branch runs only if that is not the case.
	    if (dimeData!=null) {
		if (dump)
		    dump(true, dimeData);
		conn.setRequestProperty("Content-Type", DIME_CONTENT);
		conn.setRequestProperty("Content-Length", String.valueOf(dimeData.length));
		System.err.println("Sending: " + conn.getRequestProperty("Content-Type") + ' ' + dimeData.length);
		conn.connect();
		OutputStream out = conn.getOutputStream();
		out.write(dimeData);
		out.close();
	    }
	    else {
		conn.setRequestProperty("Content-Type", "text/xml");
		// First determine the length by writing it to a byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		xml.publish(request, baos);
		conn.setRequestProperty("Content-Length", String.valueOf(baos.size()));
		System.err.println("Sending: " + conn.getRequestProperty("Content-Type") + ' ' + baos.size());
		conn.connect();
		OutputStream out = conn.getOutputStream();
		if (dump)
		    dump(true, baos.toByteArray());
		baos.writeTo(out);
		out.close();
	    }
	}

	protected Document parseResponse(URLConnection conn, InputStream in)
	    throws IOException
	{
	    // Response state is reset so that attachments and data from the request are not mistaken
	    // for the reply.
	    files.clear();
	    fileNames.clear();
	    dimeData = null;
	    String contentType = conn.getHeaderField("Content-Type");
	    // Only an exact "application/dime" header is treated as DIME; a value carrying parameters
	    // falls back to XML parsing.
	    if (DIME_CONTENT.equals(contentType)) {
		int contentLength = conn.getContentLength();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// With a known Content-Length, exactly that many bytes are read and a short stream throws
		// EOFException; with an unknown length (-1), reading stops at end of stream.
		while (contentLength < 0 || baos.size() < contentLength) {
		    int max = contentLength < 0 ? buf.length :
			Math.min(buf.length, contentLength - baos.size());
		    int len = in.read(buf, 0, max);
		    if (len<0) {
			if (contentLength < 0)
			    break;
			throw new EOFException();
		    }
		    baos.write(buf, 0, len);
		}
		dimeData = baos.toByteArray();
		System.err.println("Received DIME: " + dimeData.length);
		if (dump)
		    dump(false, dimeData);
		return parseDime();
	    }
	    else {
		return xml.parseXML(in, false);
	    }
        }
    }
}
