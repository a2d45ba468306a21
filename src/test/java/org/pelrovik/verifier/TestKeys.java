package org.pelrovik.verifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test keys made with the JDK's keytool in one PKCS12 store (keys.p12) in a
 * directory; every store and key password is {@link #PASSWORD}.
 */
public class TestKeys {

    /** The password of the stores and keys. */
    public static final String PASSWORD = "changeit";

    private final File dir;
    private final File store;

    /** Keeps the keys in the given (temporary) directory. */
    public TestKeys(File dir) {
        this.dir = dir;
        this.store = new File(dir, "keys.p12");
    }

    /** Runs keytool on the store with the given arguments; fails on a non-zero exit. */
    public void keytool(String... args) throws IOException, InterruptedException {
        // -noprompt and both passwords keep keytool from waiting on stdin.
        List command = new ArrayList(Arrays.asList(
            System.getProperty("java.home") + "/bin/keytool", "-noprompt",
            "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD));
        command.addAll(Arrays.asList(args));
        // Relative names such as alias.csr resolve in dir; stderr is merged so failures show
        // keytool's message.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot stall keytool.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + Arrays.asList(args) + ": " + out);
        }
    }

    /** Makes a self-signed CA (RSA) under the alias, with subject CN=alias. */
    public X509Certificate ca(String alias) throws Exception {
        keytool("-genkeypair", "-alias", alias, "-dname", "CN=" + alias,
                "-keyalg", "RSA", "-ext", "bc:c");
        return chain(alias)[0];
    }

    /**
     * Makes a key (RSA) under the alias, with subject CN=alias, whose certificate
     * the CA under issuer signs; gencertArgs go to keytool -gencert (e.g.
     * "-ext", "san=dns:localhost" or "-ext", "crl=uri:http://..."). Returns the chain.
     */
    public X509Certificate[] leaf(String alias, String issuer, String... gencertArgs)
        throws Exception {
        keytool("-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA");
        // The request, signing and import must run in this order, and issuer must already be in
        // the store. Importing the reply replaces the self-signed certificate with the CA-signed
        // chain.
        keytool("-certreq", "-alias", alias, "-file", alias + ".csr");
        List gencert = new ArrayList(Arrays.asList("-gencert", "-alias", issuer,
            "-infile", alias + ".csr", "-outfile", alias + ".cer"));
        gencert.addAll(Arrays.asList(gencertArgs));
        keytool((String[]) gencert.toArray(new String[0]));
        keytool("-importcert", "-alias", alias, "-file", alias + ".cer");
        return chain(alias);
    }

    /** Exports the alias's certificate to a file (PEM). */
    public File exportCertificate(String alias) throws Exception {
        File file = new File(dir, alias + ".pem");
        keytool("-exportcert", "-rfc", "-alias", alias, "-file", file.getPath());
        return file;
    }

    /** Exports the alias's key and chain to a PKCS12 file of its own. */
    public File exportPkcs12(String alias) throws Exception {
        File file = new File(dir, alias + ".p12");
        keytool("-importkeystore", "-srcalias", alias, "-srcstorepass", PASSWORD,
                "-srckeystore", store.getPath(), "-destkeystore", file.getPath(),
                "-deststorepass", PASSWORD, "-destkeypass", PASSWORD);
        return file;
    }

    /** Makes a CRL (DER) that the CA under alias signs, revoking the given serial numbers. */
    public byte[] crl(String alias, BigInteger... revoked) throws Exception {
        // A fresh name on every call, so several CRLs from one CA do not overwrite each other.
        File file = File.createTempFile("crl", ".crl", dir);
        List gencrl = new ArrayList(Arrays.asList("-gencrl", "-alias", alias,
            "-file", file.getPath()));
        for (int i = 0; i < revoked.length; i++) {
            // Each serial takes its own -id; with none, the CRL revokes nothing.
            gencrl.add("-id");
            gencrl.add(revoked[i].toString());
        }
        keytool((String[]) gencrl.toArray(new String[0]));
        return Files.readAllBytes(file.toPath());
    }

    /** Loads a PKCS12 file made here. */
    public static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** Returns the certificate chain of the alias. */
    public X509Certificate[] chain(String alias) throws Exception {
        // getCertificateChain gives null for an alias without a key entry, so such an alias fails
        // here.
        Certificate[] certs = load(store).getCertificateChain(alias);
        // Copies into an X509Certificate array; an entry that is not X.509 raises
        // ArrayStoreException.
        return Arrays.copyOf(certs, certs.length, X509Certificate[].class);
    }

    /** Returns the private key of the alias. */
    public PrivateKey privateKey(String alias) throws Exception {
        // The store is reloaded on each call, so entries added since are seen.
        return (PrivateKey) load(store).getKey(alias, PASSWORD.toCharArray());
    }

    /**
     * The order matches values in trustOnly and the array it returns.
     */
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore",
        "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    /** Makes the JVM trust only cert (a PKCS12 trust store in dir); returns what restoreTrust takes. */
    public static String[] trustOnly(File dir, X509Certificate cert) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading from null gives an empty store.
        trust.load(null, null);
        trust.setCertificateEntry("trusted", cert);
        File trustFile = new File(dir, "trust.p12");
        try (java.io.OutputStream out = new java.io.FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        String[] values = {trustFile.getPath(), PASSWORD, "PKCS12"};
        String[] saved = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // setProperty returns the previous value, or null if the property was unset.
            saved[i] = System.setProperty(TRUST_PROPERTIES[i], values[i]);
        }
        return saved;
    }

    /** Puts back the trust store properties that trustOnly replaced. */
    public static void restoreTrust(String[] saved) {
        for (int i = 0; i < saved.length; i++) {
            // null means the property was unset; System.setProperty rejects a null value, so it is
            // cleared instead.
            if (saved[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], saved[i]);
            }
        }
    }
}
