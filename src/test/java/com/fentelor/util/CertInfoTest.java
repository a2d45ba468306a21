/*
 * Makes self-signed EC certificates with keytool through TestKeys, each carrying a CRL
 * distribution point URI and an authority information access caIssuers URI. It checks what
 * CertInfo reads from them: the scheme and text of each URI, URIs longer than 127 bytes, and the
 * XKMS service URL chosen from the distribution point host and the subject. info makes a new alias
 * on each call, so several certificates can share one TestKeys directory within a test.
 */
package com.fentelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelrovik.verifier.TestKeys;

class CertInfoTest {

    @TempDir
    File dir;

    /**
     * Counts the aliases c0, c1 and so on within one test.
     */
    private int count;

    /** CertInfo of a keytool-made self-signed certificate with the subject and extensions. */
    private CertInfo info(String dname, String crl, String aia) throws Exception {
        String alias = "c" + count++;
        TestKeys keys = new TestKeys(dir);
        // -dname sets the subject; the two -ext options put the given URIs into the certificate's
        // CRL distribution points and authority information access extensions.
        keys.keytool("-genkeypair", "-alias", alias, "-dname", dname, "-keyalg", "EC",
            "-ext", "crl=uri:" + crl, "-ext", "aia=caIssuers:uri:" + aia);
        // A self-signed certificate, so the chain holds only index 0.
        return new CertInfo(keys.chain(alias)[0]);
    }

    private URL xkms(String dname, String crl) throws Exception {
        // The AIA URI is fixed, so only the subject and the CRL URI can change the XKMS choice.
        return info(dname, crl, "http://ca.example/ca.cer").getXkmsUrl();
    }

    @Test
    void readsDistributionPointAndAuthorityInformationAccess() throws Exception {
        // An LDAP distribution point with an HTTP AIA; the next case swaps the schemes.
        CertInfo ldap = info("CN=a", "ldap://ldap.example/cn=CA", "http://ca.example/ca.cer");
        assertTrue(ldap.isLdapCDP());
        assertFalse(ldap.isHttpCDP());
        assertEquals("ldap://ldap.example/cn=CA", ldap.getFullNameCDP());
        assertTrue(ldap.isHttpAIA());
        assertEquals("http://ca.example/ca.cer", ldap.getAIALocation());

        CertInfo http = info("CN=a", "http://crl.example/ca.crl", "ldap://ldap.example/cn=CA");
        assertTrue(http.isHttpCDP());
        assertEquals("http://crl.example/ca.crl", http.getFullNameCDP());
        assertTrue(http.isLdapAIA());
        assertEquals("ldap://ldap.example/cn=CA", http.getAIALocation());
        // The host crl.example selects no XKMS service.
        assertNull(http.getXkmsUrl());
    }

    @Test
    void readsUrisLongerThan127Bytes() throws Exception {
        // The CRL URI is 19 + 200 + 4 = 223 bytes and the AIA URI is 18 + 300 + 4 = 322. Both are
        // above 127, so DER encodes their lengths in long form.
        String crl = "http://crl.example/" + "c".repeat(200) + ".crl";
        String aia = "http://ca.example/" + "a".repeat(300) + ".cer";
        CertInfo info = info("CN=a", crl, aia);
        assertEquals(crl, info.getFullNameCDP());
        assertEquals(aia, info.getAIALocation());
        // two URIs of 126 bytes in all: the list's length byte before the URI's tag is 0x82
        String ldap = "ldap://ldap.example/cn=" + "x".repeat(78);
        // The comma gives keytool a second URI, and getFullNameCDP returns the first. The sizes
        // are 25 bytes for the HTTP URI and 23 + 78 = 101 for the LDAP one, 126 in all.
        assertEquals("http://crl.example/ca.crl",
            info("CN=a", "http://crl.example/ca.crl,uri:" + ldap, aia).getFullNameCDP());
    }

    @Test
    void choosesTheXkmsServiceFromTheDistributionPointHost() throws Exception {
        // The pilot- and test- host prefixes select the pilot URL. assertSame checks that the
        // constant itself is returned.
        assertSame(CertInfo.XKMS_PILOT_URL,
            xkms("CN=a", "http://pilot-crl.pki-vendor.example/ca.crl"));
        assertSame(CertInfo.XKMS_PILOT_URL,
            xkms("CN=a", "http://test-crl.pki-vendor.example/ca.crl"));
        // pilot and test in the path do not count; only the host does.
        assertSame(CertInfo.XKMS_PRODUCTION_URL,
            xkms("CN=a", "http://crl.pki-vendor.example/pilot/test/ca.crl"));
        // A certificate whose subject equals SSL_TRIAL_ISSUER's gets no XKMS URL, even with a
        // production host.
        assertNull(xkms(CertInfo.SSL_TRIAL_ISSUER.getSubjectX500Principal().getName(),
            "http://crl.pki-vendor.example/ca.crl"));
    }
}
