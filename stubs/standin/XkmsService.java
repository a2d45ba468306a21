// Stand-in for the XKMS trust service that XKMSTrustVerifier asks; see the class comment.
package standin;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.domutil.DOMWriteCursor;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.util.Namespaces;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xpath.XPath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Stand-in for the XKMS 1.0 trust service that XKMSTrustVerifier asks. It
 * answers SOAP-wrapped Validate requests: a key or certificate found in its
 * keystore is Valid, any other Invalid; a KeyName is the alias of an entry
 * and is answered with that entry's key. The ValidateResult carries the
 * KeyName and KeyValue asked for in Respond and is signed with the service's
 * key (the first entry of a PKCS#12), its certificate chain in the signature.
 * <pre>
 * java -cp target/classes standin.XkmsService PORT SIGNING.p12 KEYSTORE PASSWORD
 * </pre>
 * PASSWORD opens both stores.
 */
public class XkmsService implements HttpHandler {

    static final String XK = Namespaces.XKMS.getUri();
    static final String XK_PREFIX = Namespaces.XKMS.getPrefix();
    static final String DS = Namespaces.XMLSIG.getUri();
    static final String DS_PREFIX = Namespaces.XMLSIG.getPrefix();
    static final XMLResource xml = ResourceFactory.getXMLResource();

    private PrivateKey signingKey;
    private X509Certificate[] chain;
    private KeyStore vouched;

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: standin.XkmsService PORT SIGNING.p12 KEYSTORE PASSWORD");
            System.exit(2);
        }
        char[] password = args[3].toCharArray();
        KeyStore signing = KeyStore.getInstance(new File(args[1]), password);
        String alias = (String) signing.aliases().nextElement();
        Certificate[] certs = signing.getCertificateChain(alias);
        HttpServer server = start(Integer.parseInt(args[0]), (PrivateKey) signing.getKey(alias, password),
            Arrays.copyOf(certs, certs.length, X509Certificate[].class),
            KeyStore.getInstance(new File(args[2]), password));
        System.err.println("Serving http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the service on localhost at the port (0 for a free one), signing
     * with the key and chain, vouching for the keystore's entries.
     */
    public static HttpServer start(int port, PrivateKey signingKey, X509Certificate[] chain, KeyStore vouched)
        throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        XkmsService service = new XkmsService();
        service.signingKey = signingKey;
        service.chain = chain;
        service.vouched = vouched;
        server.createContext("/", service);
        server.start();
        return server;
    }

    /** Answers one SOAP-wrapped Validate; anything else gets HTTP 500. */
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            DOMCursor validate = new DOMCursor(xml.parseXML(exchange.getRequestBody(), false));
            if (!validate.moveToDescendant(XK, "Validate", true)) throw new IOException("no Validate");
            String soap = Namespaces.SOAPENV.getUri();
            DOMWriteCursor envelope = new DOMWriteCursor().addUnder(soap, "s", "Envelope");
            envelope.addUnder(soap, "s", "Body").copyUnder(new DOMCursor(answer(validate)));
            xml.publish(envelope.getDocument(), body);
        } catch (Exception e) {
            status = 500;
            body.reset();
            body.write(e.toString().getBytes("UTF-8"));
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml" : "text/plain");
        exchange.sendResponseHeaders(status, body.size());
        OutputStream out = exchange.getResponseBody();
        body.writeTo(out);
        out.close();
    }

    /** Returns the signed ValidateResult for the Validate at the cursor. */
    private Document answer(DOMCursor validate) throws Exception {
        DOMCursor query = validate.cloneCursor();
        if (!query.moveToXPath(new XPath("xk:Query/ds:KeyInfo"))) throw new IOException("no Query KeyInfo");
        List respond = new ArrayList();
        DOMCursor[] strings = validate.evalToElements(new XPath("xk:Respond/xk:string"));
        for (int i = 0; i < strings.length; i++) respond.add(strings[i].getText());
        String alias = find(com.fentelor.xmlsig.elements.KeyInfo.fromXml(query).getKeyInfo(),
                            query.evalToString(new XPath("ds:KeyName")));

        DOMWriteCursor result = new DOMWriteCursor().addUnder(XK, XK_PREFIX, "ValidateResult");
        result.addUnder(XK, XK_PREFIX, "Result").setText("Success");
        DOMWriteCursor binding = result.addUnder(XK, XK_PREFIX, "Answer").addUnder(XK, XK_PREFIX, "KeyBinding");
        binding.addUnder(XK, XK_PREFIX, "Status").setText(alias != null ? "Valid" : "Invalid");
        if (alias != null) {
            KeyInfo keyInfo = new KeyInfo();
            if (respond.contains("KeyValue")) keyInfo.setKeyValue(vouched.getCertificate(alias).getPublicKey());
            new com.fentelor.xmlsig.elements.KeyInfo(keyInfo).toXml(binding);
            if (respond.contains("KeyName")) {
                DOMWriteCursor k = binding.cloneWriteCursor();
                k.moveToChild(DS, "KeyInfo");
                k.addUnder(DS, DS_PREFIX, "KeyName").setText(alias);
            }
        }
        new Signer(result.getDocument(), signingKey, chain).signInPlace(new XPath("/xk:ValidateResult"), false);
        return result.getDocument();
    }

    /** Returns the alias of the entry named, or of the certificate, or of the key; null if none. */
    private String find(KeyInfo keyInfo, String keyName) throws KeyStoreException {
        if (keyName.length() > 0) return vouched.containsAlias(keyName) ? keyName : null;
        if (keyInfo.getCertificate() != null) return vouched.getCertificateAlias(keyInfo.getCertificate());
        PublicKey key = keyInfo.getKeyValue();
        for (Enumeration e = vouched.aliases(); key != null && e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            Certificate cert = vouched.getCertificate(alias);
            if (cert != null && Arrays.equals(cert.getPublicKey().getEncoded(), key.getEncoded())) return alias;
        }
        return null;
    }
}
