/*
 * Checks two signature operations directly. The first is HMAC-SHA1 with key "Jefe" over a short
 * message, compared with an expected hex digest. The second is Xw3cCanonicalizer applied to a
 * parsed document.
 */
package com.fentelor.digsig.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fentelor.resource.ResourceFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class OpsTest {

    @Test
    void hmacSha1Rfc2202Case2() {
        // getMac takes the message first and the key second.
        byte[] mac = new XHMAC_SHA1().getMac("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII),
                                             "Jefe".getBytes(StandardCharsets.US_ASCII));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", HexFormat.of().formatHex(mac));
    }

    @Test
    void w3cCanonicalizer() throws Exception {
        String xml = "<?pi x?><doc b=\"2\" a=\"1\"><!--c--><e/></doc>";
        byte[] c14n = new Xw3cCanonicalizer().getCanonicalForm(ResourceFactory.getXMLResource().parseXML(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false));
        // The result is the form without comments: the comment is dropped, a and b are sorted, e
        // is expanded, and the PI is followed by #xA.
        assertEquals("<?pi x?>\n<doc a=\"1\" b=\"2\"><e></e></doc>", new String(c14n, StandardCharsets.UTF_8));
    }
}
