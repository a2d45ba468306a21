/*
 * A command-line tool and helper methods that copy the one entry of a PKCS#12 file into another
 * keystore. main reads flag and value pairs, asks on standard input for any missing password,
 * fills in defaults, and then calls the seven-argument pkcs12Import. That method loads both
 * stores, requires exactly one source entry, copies it as a certificate entry or a key entry, and
 * then rewrites the target file. Every call to usage ends the program with exit status 2.
 */
package com.fentelor.xmlsig.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Utility for importing a PKCS#12 certificate into a keystore.  JSSE
 * or another PKCS#12 provider must be installed for this to work properly.
 */
public class Pkcs12Import {

    /** Default keystore file is user's $HOME/.keystore */
    public static final File DEFAULT_KEYSTORE =
        new File(System.getProperty("user.home"), ".keystore");

    /**
     * Printed after the usage text and after any failed import.
     */
    private static final String JSSE_MSG =
        "NOTE: JSSE or another PKCS12 keystore provider must be installed\n" +
        "for this program to work properly!";


    /**
     * Imports the single entry of a pkcs#12 file into a keystore.
     * The args are interpreted as:
     * <code><pre>
     *     -file pkcs12-file             # required argument
     *   [ -pass pkcs12-password ]
     *   [ -alias alias ]
     *   [ -keystore keystore-file ]
     *   [ -storepass store-password ]
     *   [ -keystoretype type ]
     *   [ -keypass key-password ]
     * </pre></code>
     * 
     * <br>The user is prompted for any password that is omitted.
     */
    public static void main(String[] argv)
    {
        // A null here means the flag was not given; later steps fill it from a prompt or a
        // default.
        File pkcs12File = null;
        char[] pkcs12Password = null;
        String keyStoreAlias = null;
        File keyStoreFile = null;
        char[] storePassword = null;
        char[] keyPassword = null;
        String keyStoreType = null;

        // Flags come in name and value pairs. An odd count, such as three arguments, ends the
        // program here, before argv[i+1] could read past the end of the array.
        if ((argv.length % 2) != 0) {
            usage();
        }

        // Unknown flag names are ignored, and a repeated flag keeps its last value.
        for (int i = 0; i < argv.length; i += 2) {
            String name = argv[i];
            String val = argv[i+1];
            if (name.equals("-file")) {
                pkcs12File = new File(val);
            } else if (name.equals("-pass")) {
                pkcs12Password = val.toCharArray();
            } else if (name.equals("-alias")) {
                keyStoreAlias = val;
            } else if (name.equals("-keystore")) {
                keyStoreFile = new File(val);
            } else if (name.equals("-storepass")) {
                storePassword = val.toCharArray();
            } else if (name.equals("-keypass")) {
                keyPassword = val.toCharArray();
            } else if (name.equals("-keystoretype")) {
                keyStoreType = val;
            }
        }

        // -file is the only flag without a default or a prompt.
        if (pkcs12File == null) {
            usage();
        }
        BufferedReader in = null;
        // One reader is created only when at least one of the three passwords is missing, and it
        // is shared by all the prompts.
        if (pkcs12Password == null || storePassword == null ||
                keyPassword == null) {
            in = new BufferedReader(new InputStreamReader(System.in));
            try {
                String line;
                if (pkcs12Password == null) {
                    System.out.print("pkcs12-password: ");
                    line = in.readLine();
                    // An empty answer or end of input ends the program through usage.
                    if (line == null || line.length() == 0) {
                        usage();
                    }
                    pkcs12Password = line.toCharArray();
                }
                if (storePassword == null) {
                    System.out.print("store-password: ");
                    line = in.readLine();
                    if (line == null || line.length() == 0) {
                        usage();
                    }
                    storePassword = line.toCharArray();
                }
                if (keyPassword == null) {
                    System.out.println("(press return to use store-password)");
                    System.out.print("key-password: ");
                    line = in.readLine();
                    // Here only end of input ends the program. An empty line reuses storePassword,
                    // so the key and the store then share the same char array.
                    if (line == null) {
                        usage();
                    }
                    keyPassword = (line.length() == 0)
                        ? storePassword
                        : line.toCharArray();
                }
            } catch (IOException ex) {
                // A failed read also ends the program.
                usage();
            }
        }

        // With no flags, the tool uses the platform default keystore type and ~/.keystore.
        if (keyStoreType == null)       keyStoreType = KeyStore.getDefaultType();
        if (keyStoreFile == null)       keyStoreFile = DEFAULT_KEYSTORE;
        if (keyPassword == null)        keyPassword = pkcs12Password;

        try {
            pkcs12Import(pkcs12File, pkcs12Password, keyStoreAlias, keyStoreFile,storePassword, keyPassword, keyStoreType);
            System.out.println("Imported PKCS12 file " + pkcs12File +
                               " into keystore " + keyStoreFile);

        } catch (Exception ex) {
            // Failures are printed with the provider note rather than rethrown, so main returns
            // normally.
            ex.printStackTrace();
            System.err.println();
            System.err.println(JSSE_MSG);
        }
    }

    public static void usage()
    {
        System.err.println(
            "usage:\n" +
            " java Pkcs12Import\n" +
            "     -file pkcs12-file           # pkcs12 file to be imported\n" +
            "   [ -pass pkcs12-password ]     # user is prompted if omitted\n" +
            "   [ -alias alias ]              # defaults to pkcs12 alias\n" +
            "   [ -keystore keystore-file ]   # defaults to {user-home}/.keystore\n" +
            "   [ -storepass store-password ] # defaults to pkcs12-password\n" +
            "   [ -keystoretype type ]        # defaults to the default keystore type\n" +
            "   [ -keypass key-password ]     # user is prompted if omitted and may\n" +
            "                                 # hit return to use store-password\n" +
            "\n" +
            "Using -alias is recommended since the default pkcs12 alias, at least when\n" +
            "exported from IE, is a UUID and may not be appropriate as a keystore alias\n");
        System.err.println(JSSE_MSG);
        System.exit(2);
    }

    /**
     * Same as the full overload, using the platform default keystore type.
     */
    public static void pkcs12Import(File pkcs12File, char[] pkcs12Password,
            String keyStoreAlias, File keyStoreFile, char[] storePassword,
            char[] keyPassword)
            throws IllegalArgumentException, IOException, GeneralSecurityException {
        pkcs12Import(pkcs12File, pkcs12Password, keyStoreAlias, keyStoreFile, storePassword, keyPassword, KeyStore.getDefaultType());
    }

    public static void pkcs12Import(File pkcs12File, char[] pkcs12Password,
                                    String keyStoreAlias, File keyStoreFile, char[] storePassword,
                                    char[] keyPassword, String keyStoreType)
        throws IllegalArgumentException, IOException, GeneralSecurityException {

        // Library callers get the same ~/.keystore default as main.
        if (keyStoreFile == null) keyStoreFile = DEFAULT_KEYSTORE;
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12");
        FileInputStream is;
        // An existing target is loaded so that its entries survive the rewrite at the end. A
        // missing file gives an empty store through load(null, ...) and is then created by store.
        if (keyStoreFile.exists()) {
            is = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(is, storePassword);
            } finally {
                is.close();
            }
        } else {
            keyStore.load(null, storePassword);
        }
        is = new FileInputStream(pkcs12File);
        try {
            // The PKCS#12 file is opened with its own password, which is separate from
            // storePassword.
            pkcs12KeyStore.load(is, pkcs12Password);
        } finally {
            is.close();
        }

        // Exactly one alias is allowed. Zero aliases or a second alias throws before the target
        // file is touched.
        Enumeration pkcs12Aliases = pkcs12KeyStore.aliases();
        if (!pkcs12Aliases.hasMoreElements()) {
            throw new IllegalArgumentException(
                "pkcs12 file is empty: " + pkcs12File);
        }
        String pkcs12Alias = (String)pkcs12Aliases.nextElement();
        if (pkcs12Aliases.hasMoreElements()) {
            throw new IllegalArgumentException(
                "pkcs12 file has more than one entry: " + pkcs12File);
        }
        // Without -alias, the entry keeps its PKCS#12 alias in the target store.
        if (keyStoreAlias == null) {
            keyStoreAlias = pkcs12Alias;
        }

        // A trusted certificate entry copies only the certificate. A key entry is read with
        // pkcs12Password and stored again under keyPassword together with its certificate chain.
        if (pkcs12KeyStore.isCertificateEntry(pkcs12Alias)) {
            Certificate cert = pkcs12KeyStore.getCertificate(pkcs12Alias);
            keyStore.setCertificateEntry(keyStoreAlias, cert);

        } else if (pkcs12KeyStore.isKeyEntry(pkcs12Alias)) {
            Key key = pkcs12KeyStore.getKey(pkcs12Alias, pkcs12Password);
            Certificate[] certChain =
                pkcs12KeyStore.getCertificateChain(pkcs12Alias);
            keyStore.setKeyEntry(keyStoreAlias, key, keyPassword, certChain);

        } else {
            // An entry of neither kind throws here, before the target file is opened for writing.
            throw new IllegalArgumentException(
                "pkcs12 entry is not a key or a certificate: " + pkcs12Alias);
        }

        // The target file is opened, and so truncated, only after the entry has been set.
        // storePassword protects the whole written store.
        FileOutputStream os = new FileOutputStream(keyStoreFile);
        keyStore.store(os, storePassword);
        os.close();
    }

}
