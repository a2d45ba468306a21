/*
 * Runs the command-line tools SendXML and SendDIME through their main methods against a local HTTP
 * service that echoes each request. run swaps System.in and System.out, so a tool reads its
 * document from a string and its printed reply can be compared. PUBLISHED is what the tools print
 * for DOC: an XML declaration line, DOC, and a final newline.
 */
package com.fentelor.messaging.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.XmlService;

/** SendXML and SendDIME through main against the stand-in service. */
class SendToolsTest {

    static final String DOC = "<a xmlns=\"urn:a\"><b/></a>";
    /**
     * DOC uses double quotes so that it matches the published text exactly.
     */
    static final String PUBLISHED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + DOC + "\n";
    static HttpServer server;
    static String url;

    /**
     * A functional interface so that SendXML::main and SendDIME::main can both be passed to run,
     * exceptions included.
     */
    interface Tool {
        void main(String[] args) throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {
        server = XmlService.start(0, null);
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static String run(Tool tool, String input, String... args) throws Exception {
        // The real streams are saved and restored in finally, so a failing tool still leaves
        // System.in and System.out as they were.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            tool.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Output is decoded as UTF-8, the same encoding as the PrintStream.
        return buf.toString("UTF-8");
    }

    @Test
    void sendXmlPrintsTheReplyOrTheHttpError() throws Exception {
        // A plain send prints the echoed reply in published form.
        assertEquals(PUBLISHED, run(SendXML::main, DOC, url));
        // -addsoap sends DOC inside a SOAP 1.1 envelope, whose namespace the expected text shows,
        // and the echo returns that envelope.
        assertTrue(run(SendXML::main, DOC, "-addsoap", "-soapaction", "urn:do", url).contains(
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + DOC + "</s:Body></s:Envelope>"));
        // -type sets only the content type
        assertEquals(PUBLISHED, run(SendXML::main, DOC, "-type", "application/xml", url));
        // raw bytes that are not well-formed XML; the raw data stays set, so this runs last
        String error = run(SendXML::main, "<a>", "-raw", url);
        // An HTTP error reply is printed after a fixed first line, and the service's SOAP fault
        // text follows.
        assertTrue(error.startsWith("HTTP error response\n"), error);
        assertTrue(error.contains("<faultstring>Request is not well-formed XML"), error);
    }

    @Test
    void sendDimeBringsBackAttachmentsAndLoopsBack(@TempDir File dir) throws Exception {
        // Each of the two attachments has distinct contents, so each one returned can be told
        // apart.
        File one = new File(dir, "one.bin");
        File two = new File(dir, "two.bin");
        Files.write(one.toPath(), new byte[] {1, 2, 3, 4, 5});
        Files.write(two.toPath(), "two".getBytes());
        // These are relative paths in the working directory, where SendDIME writes the returned
        // attachments as tmp0, tmp1 and so on, in the order they were given.
        File tmp0 = new File("tmp0");
        File tmp1 = new File("tmp1");
        try {
            assertEquals(PUBLISHED, run(SendDIME::main, DOC, url, one.getPath(), two.getPath()));
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(tmp0.toPath()));
            assertEquals("two", new String(Files.readAllBytes(tmp1.toPath())));
            // They are deleted before the second run so that its tmp0 is known to be new.
            tmp0.delete();
            tmp1.delete();

            // the tool keeps its attachments in static lists
            SendDIME.files.clear();
            SendDIME.fileNames.clear();
            // With -loopback and a single file, only tmp0 is written; tmp1 must not appear.
            assertEquals(PUBLISHED, run(SendDIME::main, DOC, "-loopback", two.getPath()));
            assertEquals("two", new String(Files.readAllBytes(tmp0.toPath())));
            assertFalse(tmp1.exists());
        } finally {
            // Cleaned up again in finally, in case an assertion failed before the first delete.
            tmp0.delete();
            tmp1.delete();
        }
    }
}
