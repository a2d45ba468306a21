package org.pelrovik.verifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.XmlService;

/** The server chain of a connection; the trust and client key branches are tested through TransportTest. */
class HttpsTrustAdapterTest {

    @TempDir
    File dir;

    @Test
    void givesTheServerCertificatesOfAConnection() throws Exception {
        TestKeys keys = new TestKeys(dir);
        X509Certificate ca = keys.ca("ca");
        // The localhost DNS name matches the host in the URL.
        X509Certificate[] serverChain = keys.leaf("server", "ca", "-ext", "san=dns:localhost");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(TestKeys.load(keys.exportPkcs12("server")), TestKeys.PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; only the server's key matters
        // here.
        context.init(kmf.getKeyManagers(), null, null);
        HttpServer server = XmlService.start(0, context);
        try {
            URLConnection conn = new URL("https://localhost:" + server.getAddress().getPort() + "/").openConnection();
            new HttpsTrustAdapter(new X509TrustVerifier(List.of(ca)),
                HttpsTrustAdapter.VERIFIER_ONLY).bindToConnection(conn);
            conn.connect();
            // keytool stored the leaf followed by the CA, which is the chain the server sends.
            assertArrayEquals(serverChain, HttpsTrustAdapter.getServerCertificates(conn));
        } finally {
            server.stop(0);
        }
    }
}
