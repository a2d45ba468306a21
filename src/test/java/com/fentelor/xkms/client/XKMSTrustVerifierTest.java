package com.fentelor.xkms.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.pelrovik.verifier.TestKeys;
import org.pelrovik.verifier.TrustVerificationException;

import standin.XkmsService;

class XKMSTrustVerifierTest {

    @TempDir
    File dir;

    /**
     * Asserts that the call throws TrustVerificationException with the fragment in its message,
     * and passes the full message as failure text so a mismatch shows what was thrown.
     */
    private static void fails(String message, Executable call) {
        String got = assertThrows(TrustVerificationException.class, call).getMessage();
        assertTrue(got.contains(message), got);
    }

    @Test
    void asksTheServiceAndTrustsOnlyItsSignedAnswers() throws Exception {
        // the service vouches for every key in keys.p12 and signs with "xkms",
        // the one certificate the JVM trusts
        TestKeys keys = new TestKeys(dir);
        X509Certificate xkms = keys.ca("xkms");
        keys.ca("rogue");
        keys.keytool("-genkeypair", "-alias", "pilot", "-dname", "CN=pilot", "-keyalg", "RSA",
            "-ext", "crl=uri:http://crl-pilot.pki-vendor.example/ca.crl");
        X509Certificate pilot = keys.chain("pilot")[0];
        // A fresh key that was never in keys.p12, so the service has nothing to vouch for.
        PublicKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        // Loaded only after the three keytool runs, so the store holds the xkms, rogue and pilot
        // entries.
        KeyStore vouched = TestKeys.load(new File(dir, "keys.p12"));
        // Port 0 lets the OS choose a free port, and url() reads the bound port back.
        HttpServer service = XkmsService.start(0, keys.privateKey("xkms"), keys.chain("xkms"), vouched);
        HttpServer rogue = XkmsService.start(0, keys.privateKey("rogue"), keys.chain("rogue"), vouched);

        // saved holds the previous property values, null where one was unset, for restoreTrust.
        String[] saved = TestKeys.trustOnly(dir, xkms);
        try {
            XKMSTrustVerifier verifier = new XKMSTrustVerifier(url(service), null);
            verifier.verifyTrust(pilot.getPublicKey());
            fails("XKMS validation failed [Invalid] for: Public Key", () -> verifier.verifyTrust(other));
            verifier.verifyTrust(pilot.getPublicKey(), "pilot");
            // The service knows the name "pilot", but its key differs from the one given, so the
            // verifier rejects the pair.
            fails("validates but public key does not match", () -> verifier.verifyTrust(other, "pilot"));
            // a pilot certificate goes to the pilot service, another to the CRL verifier,
            // which does not trust "rogue" although the service vouches for it
            verifier.verifyTrust(new X509Certificate[] {pilot});
            fails("certificate chain is not trusted",
                () -> verifier.verifyTrust(new X509Certificate[] {keys.chain("rogue")[0]}));

            XKMSTrustVerifier untrusted = new XKMSTrustVerifier(url(rogue), null);
            // The answers are signed through "rogue", which the narrowed trust store lacks, so
            // even a key the service vouches for is refused.
            fails("not trusted", () -> untrusted.verifyTrust(pilot.getPublicKey()));
            service.stop(0);
            // With the service stopped, the failure to reach it is reported as an error rather
            // than as an Invalid answer.
            fails("XKMS validation error", () -> verifier.verifyTrust(pilot.getPublicKey()));
        } finally {
            service.stop(0);
            rogue.stop(0);
            TestKeys.restoreTrust(saved);
        }
    }

    private static URL url(HttpServer server) throws Exception {
        // Root path on localhost with the port the server actually bound.
        return new URL("http://localhost:" + server.getAddress().getPort() + "/");
    }
}
