/*
 * Tests CRLTrustVerifier against a local HTTP server. The server answers /ca.crl with whatever
 * bytes the crl field holds at the moment of the request, or with 404 when it is null. The leaf's
 * CRL extension points at that URL. Trust is narrowed to the ca certificate for the duration of
 * the test and restored in finally.
 */
package com.fentelor.crl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelrovik.verifier.TestKeys;
import org.pelrovik.verifier.TrustVerificationException;

class CRLTrustVerifierTest {

    @TempDir
    File dir;

    /**
     * The server's handler reads this field on every request, so assigning it changes what the
     * next fetch returns.
     */
    private byte[] crl;

    @Test
    void trustsChainsToATrustedCAThatTheCRLDoesNotRevoke() throws Exception {
        TestKeys keys = new TestKeys(dir);
        // Port 0 picks a free port. Its number is written into the leaf's CRL URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ca.crl", exchange -> {
            byte[] body = crl;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        X509Certificate ca = keys.ca("ca");
        X509Certificate other = keys.ca("other");
        X509Certificate[] chain = keys.leaf("leaf", "ca", "-ext",
            "crl=uri:http://localhost:" + server.getAddress().getPort() + "/ca.crl");
        String[] saved = TestKeys.trustOnly(dir, ca);
        try {
            crl = keys.crl("ca");
            CRLTrustVerifier verifier = new CRLTrustVerifier();
            verifier.verifyTrust(chain);
            assertThrows(TrustVerificationException.class,
                () -> verifier.verifyTrust(new X509Certificate[] {other}));
            assertThrows(TrustVerificationException.class,
                () -> verifier.verifyTrust(ca.getPublicKey(), "ca"));

            crl = keys.crl("ca", chain[0].getSerialNumber());
            verifier.verifyTrust(chain); // the first CRL is kept until its nextUpdate
            assertThrows(TrustVerificationException.class,
                () -> new CRLTrustVerifier().verifyTrust(new X509Certificate[] {chain[0]}));
            crl = keys.crl("other");
            // A CRL issued by other cannot be used for a leaf issued by ca, so the chain is
            // rejected.
            assertThrows(TrustVerificationException.class,
                () -> new CRLTrustVerifier().verifyTrust(chain));
            crl = null;
            // When the CRL cannot be fetched, verification fails rather than passes.
            assertThrows(TrustVerificationException.class,
                () -> new CRLTrustVerifier().verifyTrust(chain));
        } finally {
            server.stop(0);
            TestKeys.restoreTrust(saved);
        }
    }
}
