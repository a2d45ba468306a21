/*
 * Small checks of utility classes. BufferStream gathers bytes and strings until close and is read
 * only afterwards. MaxLengthInputStream reads up to a length. HashedByteArray is compared by
 * content as a map key. Namespaces looks up prefixes, and DecisionType.valueOf returns shared
 * constants.
 */
package com.fentelor.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fentelor.datatypes.HashedByteArray;
import com.fentelor.saml.assertions.DecisionType;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void streams() throws Exception {
        BufferStream bs = new BufferStream();
        // Offset 1 and length 2 take ab out of xabx.
        bs.add("xabx".getBytes(), 1, 2);
        bs.add("cd");
        // The stream can be read only after close, and add is refused after close.
        assertThrows(IllegalStateException.class, bs::getStream);
        bs.close();
        assertEquals(4, bs.getLength());
        assertEquals("abcd", new String(bs.getStream().readAllBytes()));
        assertThrows(IllegalStateException.class, () -> bs.add("e"));

        // Reading stops at the limit of 4 even though 6 bytes are there.
        MaxLengthInputStream in = new MaxLengthInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4, false);
        assertEquals("abcd", new String(in.readAllBytes()));
        MaxLengthInputStream shortIn = new MaxLengthInputStream(new ByteArrayInputStream("ab".getBytes()), 4, false);
        // Input that ends before the 4 bytes are read raises IOException.
        assertThrows(IOException.class, shortIn::readAllBytes);
    }

    @Test
    void stringOverWriteUTFLimitKeepsAllBytes() throws Exception {
        String s = "a\u20ac".repeat(30000); // 120000 bytes of UTF-8
        BufferStream bs = new BufferStream();
        bs.add(s);
        bs.close();
        assertEquals(120000, bs.getLength());
        assertEquals(s, new String(bs.getByteArray(), "UTF-8"));
    }

    @Test
    void lookups() {
        // A raw HashMap; lookup depends only on HashedByteArray's equals and hashCode.
        Map m = new HashMap();
        m.put(new HashedByteArray(new byte[] {1, 2}), "v");
        assertEquals("v", m.get(new HashedByteArray(new byte[] {1, 2})));
        assertNull(m.get(new HashedByteArray(new byte[] {2, 1}))); // same hash, other bytes

        // The XML signature namespace maps to ds, and the wsse prefix maps to the 2002/07 URI, so
        // the 2003/06 URI has no prefix.
        assertEquals("ds", Namespaces.getPrefix("http://www.w3.org/2000/09/xmldsig#"));
        assertEquals(Namespaces.WSSE_2002_07.getUri(), Namespaces.getMap().get("wsse"));
        assertNull(Namespaces.getPrefix(Namespaces.WSSE_2003_06.getUri()));

        assertSame(DecisionType.Permit, DecisionType.valueOf("Permit"));
        assertEquals("Deny", DecisionType.valueOf("Deny").toString());
        // The lookup is case-sensitive and gives null for an unknown name instead of throwing.
        assertNull(DecisionType.valueOf("permit"));
    }

    @Test
    void byteArrayOfMergedChunksStartsAtZero() throws Exception {
        // The first chunk is abc, taken from offset 2 with length 3 of XXabc.
        BufferStream bs = new BufferStream("XXabc".getBytes(), 2, 3);
        bs.add("de".getBytes());
        bs.close();
        // A stream taken before getByteArray merges the chunks still reads all five bytes from the
        // start.
        InputStream before = bs.getStream();
        assertEquals("abcde", new String(bs.getByteArray()));
        assertEquals("abcde", new String(bs.getStream().readAllBytes()));
        assertEquals("abcde", new String(before.readAllBytes()));
    }
}
