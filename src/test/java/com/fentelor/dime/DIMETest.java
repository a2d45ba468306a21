package com.fentelor.dime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.jupiter.api.Test;

class DIMETest {

    /** A record sent in two chunks, "abc" and "de", then a last record "WXYZ". */
    private static byte[] message() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DIMEGenerator gen = new DIMEGenerator(out);
        gen.addRecord(new DIMERecord("abc".getBytes(), DIMERecordFormatType.MEDIA, "text/plain", "a", true, false, true));
        gen.addRecord(new DIMERecord("de".getBytes(), DIMERecordFormatType.UNCHANGED, null, null, false, false, false));
        gen.addRecord(new DIMERecord("WXYZ".getBytes(), DIMERecordFormatType.MEDIA, "text/plain", "w", false, true, false));
        return out.toByteArray();
    }

    private static String read(InputStream in, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[size];
        for (int n; (n = in.read(b, 0, size)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toString();
    }

    @Test
    void generatedRecordsParseBackWithChunks() throws Exception {
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(message()));
        DIMERecord r = parser.nextRecord();
        assertTrue(r.isFirst() && r.isChunked() && !r.isEnd());
        assertEquals("a", r.getId());
        assertEquals("text/plain", r.getType());
        assertEquals("abcde", read(parser.getDIMEInputStream(), 1));
        // the padding after the last chunk follows its own length, so this header is found
        r = parser.nextRecord();
        assertTrue(r.isEnd() && !r.isChunked());
        assertEquals("w", r.getId());
        assertEquals(4, r.getPayloadLength());
        assertEquals("WXYZ", read(parser.getDIMEInputStream(), 1));
        assertNull(parser.nextRecord());
    }

    @Test
    void largeReadStopsAtChunkEnd() throws Exception {
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(message()));
        parser.nextRecord();
        assertEquals("abcde", read(parser.getDIMEInputStream(), 100));
    }

    @Test
    void headerFlagsFollowDimeLayout() throws Exception {
        // VERSION 1 (0x08), MB (0x04), ME (0x02), CF (0x01)
        assertEquals(0x08 | 0x04 | 0x01, message()[0]);
    }
}
