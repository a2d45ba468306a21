package org.pelrovik.verifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsTrustAdapterTest {

    @TempDir
    File dir;

    @Test
    void reachesServerOnlyWithTrustPointAndClientKey() throws Exception {
        TestKeys keys = new TestKeys(dir);
        X509Certificate ca = keys.ca("ca");
        X509Certificate other = keys.ca("other");
        X509Certificate[] serverChain = keys.leaf("server", "ca", "-ext", "san=dns:localhost");
        X509Certificate[] clientChain = keys.leaf("client", "ca");
        PrivateKey clientKey = keys.privateKey("client");

        // the server shows its chain and needs a client certificate from the CA
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(TestKeys.load(keys.exportPkcs12("server")), TestKeys.PASSWORD.toCharArray());
        KeyStore caStore = KeyStore.getInstance("PKCS12");
        caStore.load(null, null);
        caStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(caStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        URL url = new URL("https://localhost:" + server.getAddress().getPort() + "/");
        try {
            URLConnection conn = url.openConnection();
            new HttpsTrustAdapter(new X509TrustVerifier(List.of(ca)),
                HttpsTrustAdapter.VERIFIER_ONLY, clientKey, clientChain).bindToConnection(conn);
            assertEquals("ok", new String(conn.getInputStream().readAllBytes()));
            assertArrayEquals(serverChain, HttpsTrustAdapter.getServerCertificates(conn));

            URLConnection wrongTrust = url.openConnection();
            new HttpsTrustAdapter(new X509TrustVerifier(List.of(other)),
                HttpsTrustAdapter.VERIFIER_ONLY, clientKey, clientChain).bindToConnection(wrongTrust);
            assertThrows(IOException.class, () -> wrongTrust.getInputStream());

            URLConnection noKey = url.openConnection();
            new HttpsTrustAdapter(new X509TrustVerifier(List.of(ca)),
                HttpsTrustAdapter.VERIFIER_ONLY).bindToConnection(noKey);
            assertThrows(IOException.class, () -> noKey.getInputStream().readAllBytes());
        } finally {
            server.stop(0);
        }
    }
}
