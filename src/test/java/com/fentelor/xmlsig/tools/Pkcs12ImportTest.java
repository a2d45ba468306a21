/*
 * Runs Pkcs12Import.main twice on a keytool-made PKCS12 file. The first run gives every password
 * and a new alias on the command line. The second gives only the file and target, so passwords are
 * read from standard input and the alias stays "me".
 */
package com.fentelor.xmlsig.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs12ImportTest {

    @Test
    void importsTheEntryWithGivenAndPromptedPasswords(@TempDir File dir) throws Exception {
        File p12 = new File(dir, "me.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "me",
                "-keyalg", "RSA", "-dname", "CN=Me", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());

        File ks = new File(dir, "new.ks");
        Pkcs12Import.main(new String[] {"-file", p12.getPath(), "-pass", "secret", "-alias", "mine",
                "-keystore", ks.getPath(), "-storepass", "storepw", "-keypass", "keypw"});
        KeyStore store = load(ks, "storepw");
        assertNotNull(store.getKey("mine", "keypw".toCharArray()));
        assertEquals("CN=Me", ((X509Certificate) store.getCertificate("mine")).getSubjectX500Principal().getName());

        File prompted = new File(dir, "prompted.ks");
        InputStream in = System.in;
        try {
            // Answers: the PKCS12 password, then the store password, then an empty line; the key
            // is later read with storepw.
            System.setIn(new ByteArrayInputStream("secret\nstorepw\n\n".getBytes()));
            Pkcs12Import.main(new String[] {"-file", p12.getPath(), "-keystore", prompted.getPath()});
        } finally {
            // Restored in finally so other tests get the real standard input back.
            System.setIn(in);
        }
        assertNotNull(load(prompted, "storepw").getKey("me", "storepw".toCharArray()));
    }

    static KeyStore load(File file, String password) throws Exception {
        // Read as the JVM's default keystore type, with one password for the store.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }
}
