/*
 * Drives the HTTP transports XmlTransportSOAP and XmlTransportNaked against an in-process service
 * that echoes each request as its response. start makes two certificate authorities, ca and an
 * unrelated other, plus a leaf chain for localhost signed by ca. It then starts the service on a
 * free port, with a /seen context that records the request headers before echoing. Every test
 * shares these static keys, certificates and server. Request feeds the transport a signature
 * location and schema documents, so the same echo covers signing, trust, schema checks, message
 * encryption, HTTP errors and TLS.
 */
package com.fentelor.messaging;

import static com.fentelor.messaging.SOAPMessageTest.element;
import static com.fentelor.messaging.SOAPMessageTest.parse;
import static org.junit.jupiter.api.Assertions.*;

import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xpath.XPath;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelrovik.verifier.TestKeys;
import org.pelrovik.verifier.TrustVerificationException;
import org.pelrovik.verifier.X509TrustVerifier;
import org.w3c.dom.Document;

import standin.XmlService;

/** XmlTransportNaked and XmlTransportSOAP against the stand-in service, which echoes the request. */
class TransportTest {

    /**
     * The field is static, so JUnit gives the whole class one temporary directory. TestKeys keeps
     * its key material there.
     */
    @TempDir
    static File dir;
    static TestKeys keys;
    static X509Certificate ca;
    static X509Certificate other;
    static X509Certificate[] chain;
    static PrivateKey key;
    static HttpServer server;
    static URL url;
    /**
     * Written by the server's handler thread and read by the tests.
     * validatesRequestAndResponseAgainstTheSchemas sets it to null to prove that no request
     * reached the server.
     */
    static Headers seen;

    /**
     * Allows only a root element a in urn:a with at most one child of any kind. A root named b in
     * urn:a therefore fails validation.
     */
    static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:a'"
        + " elementFormDefault='qualified'><xs:element name='a'><xs:complexType><xs:sequence>"
        + "<xs:any processContents='lax' minOccurs='0'/></xs:sequence></xs:complexType></xs:element></xs:schema>";

    /** A request whose provider may sign it at its root, verify that signature in the response, and has schemas. */
    static class Request extends SimpleRequest {
        /**
         * When false, both signature locations are null, so the transport is given no place to
         * sign or verify.
         */
        boolean signed;
        Document[] schemas;

        Request(String doc, boolean signed, Document[] schemas) throws IOException {
            super(parse(doc));
            this.signed = signed;
            this.schemas = schemas;
        }

        public XPath getRequestSignatureLocation(Document request) {
            return signed ? new XPath("/*") : null;
        }

        public XPath getResponseSignatureLocation(Document response) {
            // local-name() matches a Signature child of the root whatever prefix the response
            // uses.
            return signed ? new XPath("/*/*[local-name()='Signature']") : null;
        }

        public Document[] getSchemaDocuments() {
            return schemas;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The CA named other does not sign the leaf. Trusting only other is how the tests make
        // verification fail.
        keys = new TestKeys(dir);
        ca = keys.ca("ca");
        other = keys.ca("other");
        // The leaf is issued by ca, and its subject alternative name dns:localhost matches the
        // host in the https URLs below.
        chain = keys.leaf("me", "ca", "-ext", "san=dns:localhost");
        key = keys.privateKey("me");
        // Port 0 lets the system pick a free port; the null context means plain HTTP.
        server = XmlService.start(0, null);
        server.createContext("/seen", exchange -> {
            // The headers are captured before delegating, so they are set even if the handler then
            // fails.
            seen = exchange.getRequestHeaders();
            new XmlService().handle(exchange);
        });
        // The real port is read back from the server after the bind.
        url = new URL("http://localhost:" + server.getAddress().getPort() + "/seen");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void sendsHeadersAndReadsTheSoapResponse() throws Exception {
        XmlTransportSOAP transport = new XmlTransportSOAP(url);
        // The HTTP header and the SOAP header are set on the transport, not on the message, and
        // are added to each send.
        transport.setHTTPRequestHeader("X-Test", "yes");
        transport.addSOAPRequestHeader(element("<h xmlns='urn:h'>1</h>"));
        // the echoed body carries a fault beside the body block
        SOAPMessage request = new SOAPMessage(parse("<a xmlns='urn:a'/>"));
        // The request already carries a fault, so the echoed response has both a body block and a
        // fault to read.
        request.setFault(new SOAPFault(SOAPFault.SERVER, "oops", null, null));

        XmlResponse response = transport.sendRequest(new SimpleRequest(request.getDocument()));
        // The server received the custom header, and the transport sent Content-Type text/xml.
        assertEquals("yes", seen.getFirst("X-Test"));
        assertEquals("text/xml", seen.getFirst("Content-Type"));
        // The response header is looked up by a lower-case name.
        assertEquals("text/xml", transport.getHTTPResponseHeader("content-type"));
        assertEquals("a", response.getXML().getDocumentElement().getLocalName());
        // The SOAP header added by the transport comes back in the echo and is read by namespace
        // and local name.
        assertEquals("1", transport.getSOAPResponseHeader("urn:h", "h").getTextContent());
        assertEquals("oops", transport.getSOAPResponseFault().getFaultString());
    }

    @Test
    void signsTheRequestAndVerifiesTheSignedResponse() throws Exception {
        // Given a private key and chain, the transport signs the request at the location Request
        // supplies.
        XmlTransportNaked transport = new XmlTransportNaked(url, key, chain);
        transport.setTrustVerifier(new X509TrustVerifier(List.of(ca)));
        XmlResponse response = transport.sendRequest(new Request("<a xmlns='urn:a'><b/></a>", true, null));
        // One signature location gives one validity entry. It is valid because the echoed
        // signature verifies and ca trusts the leaf.
        MessageValidity[] validity = transport.getResponseValidity();
        assertEquals(1, validity.length);
        assertTrue(validity[0].isValid(response.getXML().getDocumentElement()));

        transport.setTrustVerifier(new X509TrustVerifier(List.of(other)));
        // With only other trusted, the signer is not trusted, and by default the send fails with
        // XmlMessageException.
        assertThrows(XmlMessageException.class,
                     () -> transport.sendRequest(new Request("<a xmlns='urn:a'/>", true, null)));
        // Once such exceptions are allowed, the same case returns normally and records the failure
        // in the validity entry instead.
        transport.setResponseValidityExceptionsAllowed(true);
        transport.sendRequest(new Request("<a xmlns='urn:a'/>", true, null));
        assertFalse(transport.getResponseValidity()[0].isValid());
    }

    @Test
    void validatesRequestAndResponseAgainstTheSchemas() throws Exception {
        Document[] schemas = {parse(SCHEMA)};
        XmlTransportNaked transport = new XmlTransportNaked(url);
        // Only request validation is on, so a valid root a passes and is sent.
        transport.setRequestSchemaValidation(true);
        transport.sendRequest(new Request("<a xmlns='urn:a'><b/></a>", false, schemas));
        seen = null;
        XmlMessageException e = assertThrows(XmlMessageException.class,
            () -> transport.sendRequest(new Request("<b xmlns='urn:a'/>", false, schemas)));
        assertNull(seen);
        assertTrue(e.getMessage().contains("'b'"), e.getMessage());

        transport.setRequestSchemaValidation(false);
        // With only response validation on, the invalid b is sent, echoed back, and refused when
        // the response is checked.
        transport.setResponseSchemaValidation(true);
        assertThrows(XmlMessageException.class,
                     () -> transport.sendRequest(new Request("<b xmlns='urn:a'/>", false, schemas)));
    }

    @Test
    void messageSecuritySignsAndEncryptsTheRequestAndDecryptsTheResponse() throws Exception {
        XmlTransportSOAP transport = new XmlTransportSOAP(url, key, chain);
        transport.setTrustVerifier(new X509TrustVerifier(List.of(ca)));
        // The request is signed, and its content is encrypted with a fresh triple DES key. That
        // key is wrapped with RSA1_5 under the leaf's public key. The echoed response is encrypted
        // the same way, so the leaf's private key can decrypt it.
        transport.setMessageSecurity(new CustomMessageSecurity());
        transport.setEncryptingKey(KeyGenerator.getInstance("DESede").generateKey(), AlgorithmType.TRIPLEDES);
        transport.setKeyEncryptingKey(chain[0].getPublicKey(), AlgorithmType.RSA1_5);
        transport.setDecryptingKey(key);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log gets the message as sent: it contains EncryptedData but never the plaintext
        // secret.
        transport.setLogOutput(new PrintStream(log, true));

        XmlResponse response = transport.sendRequest(new SimpleRequest(parse("<a xmlns='urn:a' id='a1'><b>secret</b></a>")));
        assertTrue(log.toString().contains("EncryptedData"), log.toString());
        assertFalse(log.toString().contains("secret"), log.toString());
        // The caller sees the decrypted content, and the one response signature is valid.
        assertEquals("secret", response.getXML().getDocumentElement().getFirstChild().getTextContent());
        MessageValidity[] validity = transport.getResponseValidity();
        assertEquals(1, validity.length);
        assertTrue(validity[0].isValid(), String.valueOf(validity[0].getReasonInvalid()));

        // a trust point that does not trust the response's signer refuses it
        transport.setTrustVerifier(new X509TrustVerifier(List.of(other)));
        XmlMessageException e = assertThrows(XmlMessageException.class,
            () -> transport.sendRequest(new SimpleRequest(parse("<a xmlns='urn:a' id='a1'/>"))));
        // The trust failure reaches the caller as the cause of the XmlMessageException.
        assertInstanceOf(TrustVerificationException.class, e.getCause());
    }

    @Test
    void httpErrorGivesServiceFailure() throws Exception {
        XmlTransportNaked transport = new XmlTransportNaked(url) {
            // Overriding publishRequest replaces the real body with the unclosed text <a>. The
            // service then answers with HTTP 500.
            protected void publishRequest(URLConnection conn, Document request) throws IOException {
                conn.getOutputStream().write("<a>".getBytes());
            }
        };
        ServiceFailureException e = assertThrows(ServiceFailureException.class,
            () -> transport.sendRequest(new SimpleRequest(parse("<a/>"))));
        // ServiceFailureException carries the HTTP status and the SOAP fault document returned
        // with it.
        assertEquals(500, e.getResponseCode());
        assertTrue(new SOAPMessage(e.getDocument()).getFault().getFaultString().startsWith("Request is not well-formed"));
    }

    @Test
    void httpsWithServerTrustPointsAndClientAuthentication() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        // The server presents the leaf chain and trusts only ca when it checks client
        // certificates.
        kmf.init(TestKeys.load(keys.exportPkcs12("me")), TestKeys.PASSWORD.toCharArray());
        KeyStore caStore = KeyStore.getInstance("PKCS12");
        caStore.load(null, null);
        caStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(caStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpServer https = XmlService.start(0, context);
        // A one-element array lets the handler lambda hand the client certificate back to the test
        // thread.
        X509Certificate[] client = new X509Certificate[1];
        https.createContext("/who", exchange -> {
            try {
                // Takes the client's first certificate. getPeerCertificates throws
                // SSLPeerUnverifiedException when the client sent none, and that case leaves null.
                client[0] = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            }
            catch (SSLPeerUnverifiedException e) {
                client[0] = null;
            }
            new XmlService().handle(exchange);
        });
        try {
            XmlTransportNaked transport = new XmlTransportNaked(
                new URL("https://localhost:" + https.getAddress().getPort() + "/who"), key, chain);
            // ca signed the server's leaf, so the handshake succeeds.
            transport.setServerTrustPoints(new X509Certificate[] {ca}, false);
            transport.sendRequest(new SimpleRequest(parse("<a/>")));
            // Without client authentication, no client certificate reaches the server, yet the
            // transport still reports the channel as private.
            assertNull(client[0]);
            assertTrue(transport.isTransportPrivate());

            // Now the transport presents its own key and chain, and the server sees the leaf
            // certificate.
            transport.setSSLClientAuthentication(true);
            transport.sendRequest(new SimpleRequest(parse("<a/>")));
            assertEquals(chain[0], client[0]);

            transport.setServerTrustPoints(new X509Certificate[] {other}, false);
            // Trusting only other rejects the server's certificate, so the send fails with an
            // IOException.
            assertThrows(IOException.class, () -> transport.sendRequest(new SimpleRequest(parse("<a/>"))));
        }
        finally {
            // The extra HTTPS server is stopped even when an assertion fails.
            https.stop(0);
        }
    }
}
