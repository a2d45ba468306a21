// Stand-in for the XML and DIME services the messaging tools talk to; see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the XML and DIME services that SendXML, SendDIME and the XML
 * transports talk to. A well-formed XML POST comes back as the reply document
 * (a SOAP envelope stays one), an application/dime POST comes back as the same
 * DIME message, and a body that is not well-formed XML gets HTTP 500 with a
 * SOAP Fault saying why. Given a PKCS#12 key it serves HTTPS instead, and asks
 * for (but does not need) a client certificate.
 * <pre>
 * java -cp target/classes standin.XmlService PORT [KEY.p12 PASSWORD]
 * </pre>
 */
public class XmlService implements HttpHandler {

    static final String DIME = "application/dime";

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: standin.XmlService PORT [KEY.p12 PASSWORD]");
            System.exit(2);
        }
        SSLContext ssl = null;
        if (args.length == 3) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[1])) {
                keys.load(in, args[2].toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, args[2].toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        HttpServer server = start(Integer.parseInt(args[0]), ssl);
        System.err.println("Serving " + (ssl == null ? "http" : "https") + "://localhost:"
                           + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the service on localhost at the port (0 for a free one), over
     * HTTPS with the SSLContext when it is not null; client certificates are
     * checked against that context's trust.
     */
    public static HttpServer start(int port, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server;
        if (ssl == null)
            server = HttpServer.create(address, 0);
        else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                public void configure(HttpsParameters params) {
                    SSLParameters p = getSSLContext().getDefaultSSLParameters();
                    p.setWantClientAuth(true);
                    params.setSSLParameters(p);
                }
            });
            server = https;
        }
        server.createContext("/", new XmlService());
        server.start();
        return server;
    }

    /** Answers one POST as the class comment says. */
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int status = 200;
        if (!DIME.equals(type)) {
            type = "text/xml";
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(new ByteArrayInputStream(body), new DefaultHandler());
            }
            catch (Exception e) {
                status = 500;
                String why = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
                body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                        + "<faultcode>s:Client</faultcode><faultstring>Request is not well-formed XML: "
                        + why + "</faultstring></s:Fault></s:Body></s:Envelope>").getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
