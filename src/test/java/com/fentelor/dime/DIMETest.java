/*
 * Tests DIME encoding and decoding. DIMEGenerator writes records to a stream,
 * DIMEParser.nextRecord reads each record's header, and getDIMEInputStream streams that record's
 * payload, joining chunked records into one stream. The message helper builds a record split into
 * two chunks followed by a last record. The record helper writes raw bytes by hand, so the parser
 * is checked against the wire layout, including an options field. Reads with large and one-byte
 * buffers, and a source that returns one byte per call, check that chunk boundaries and padding
 * are tracked correctly across short reads.
 */
package com.fentelor.dime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import com.fentelor.util.BufferStream;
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
        // The loop stops when read returns 0 or -1. A size of 1 forces one call per byte, so every
        // chunk boundary is crossed in the middle of a read sequence.
        for (int n; (n = in.read(b, 0, size)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toString();
    }

    /** One record by hand: the 12-byte header, then options, id, type and data, each padded to 4 bytes. */
    private static void record(ByteArrayOutputStream out, int flags, int type, String... parts) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        // The flags fill the low bits of the first byte.
        d.writeByte(0x08 | flags); // VERSION 1, then MB ME CF
        // The type code goes in the high four bits of the second byte.
        d.writeByte(type << 4);
        // The options, id and type lengths are 16-bit and the data length is 32-bit, in the order
        // the parts are passed.
        d.writeShort(parts[0].length());
        d.writeShort(parts[1].length());
        d.writeShort(parts[2].length());
        d.writeInt(parts[3].length());
        for (String p : parts) {
            d.write(p.getBytes());
            // The padding rounds each part up to a multiple of 4. For example, "opt" (3) gets 1
            // zero byte, "text/plain" (10) gets 2, and "abc" gets 1, while a length of 4 or 0 gets
            // none.
            d.write(new byte[(4 - p.length() % 4) % 4]);
        }
    }

    @Test
    void optionsAreSkipped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x04|0x01 sets MB and CF, and type 1 is the media type. The 3-byte options field must be
        // skipped before the id is read.
        record(out, 0x04 | 0x01, 1, "opt", "a", "text/plain", "abc"); // MB CF, media type
        // The continuation chunk carries a 5-byte options field, padded to 8, that the parser must
        // skip. Its empty id and type leave the first chunk's values in place.
        record(out, 0x02, 0, "12345", "", "", "de"); // ME, the last chunk
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(out.toByteArray()));
        DIMERecord r = parser.nextRecord();
        assertEquals("a", r.getId());
        assertEquals("text/plain", r.getType());
        assertEquals("abcde", read(parser.getDIMEInputStream(), 100));
        // ME on the last chunk ends the message, so no further record is returned.
        assertNull(parser.nextRecord());
    }

    @Test
    void generatedRecordsParseBackWithChunks() throws Exception {
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(message()));
        DIMERecord r = parser.nextRecord();
        assertTrue(r.isFirst() && r.isChunked() && !r.isEnd());
        assertEquals("a", r.getId());
        assertEquals("text/plain", r.getType());
        // One-byte reads must pass from "abc" into the second chunk's header and on to "de"
        // without that header leaking into the data.
        assertEquals("abcde", read(parser.getDIMEInputStream(), 1));
        // the padding after the last chunk follows its own length, so this header is found
        r = parser.nextRecord();
        assertTrue(r.isEnd() && !r.isChunked());
        assertEquals("w", r.getId());
        // The reported payload length is this record's own 4 bytes, not a total over earlier
        // records.
        assertEquals(4, r.getPayloadLength());
        assertEquals("WXYZ", read(parser.getDIMEInputStream(), 1));
        assertNull(parser.nextRecord());
    }

    @Test
    void largeReadStopsAtChunkEnd() throws Exception {
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(message()));
        parser.nextRecord();
        // A buffer of 100, larger than the whole message, must still stop at the end of the
        // chunked payload and leave the next header unread.
        assertEquals("abcde", read(parser.getDIMEInputStream(), 100));
    }

    @Test
    void headerFlagsFollowDimeLayout() throws Exception {
        // VERSION 1 (0x08), MB (0x04), ME (0x02), CF (0x01)
        assertEquals(0x08 | 0x04 | 0x01, message()[0]);
    }

    @Test
    void chunkedSecondRecordKeepsTypeAndId() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DIMEGenerator gen = new DIMEGenerator(out);
        gen.addRecord(new DIMERecord("x".getBytes(), DIMERecordFormatType.MEDIA, "text/plain", "x", true, false, false));
        gen.addRecord(new DIMERecord("abc".getBytes(), DIMERecordFormatType.URI, "urn:b", "b", false, false, true));
        gen.addRecord(new DIMERecord("de".getBytes(), DIMERecordFormatType.UNCHANGED, null, null, false, true, false));
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(out.toByteArray()));
        parser.nextRecord();
        // The first record, which is not chunked, is read fully so the parser is positioned at the
        // chunked record.
        read(parser.getDIMEInputStream(), 100);
        DIMERecord r = parser.nextRecord();
        assertEquals("b", r.getId());
        assertEquals("urn:b", r.getType());
        // The continuation chunk has no id or type, so both come from the chunk that starts the
        // record.
        assertEquals("abcde", read(parser.getDIMEInputStream(), 100));
    }

    @Test
    void emptyFirstChunkKeepsTheLaterChunks() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DIMEGenerator gen = new DIMEGenerator(out);
        // A zero-length first chunk must not be mistaken for the end of the payload.
        gen.addRecord(new DIMERecord(new byte[0], DIMERecordFormatType.MEDIA, "text/plain", "e", true, false, true));
        gen.addRecord(new DIMERecord("abcde".getBytes(), DIMERecordFormatType.UNCHANGED, null, null, false, true, false));
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(out.toByteArray()));
        parser.nextRecord();
        assertEquals("abcde", read(parser.getDIMEInputStream(), 100));
        assertNull(parser.nextRecord());
    }

    @Test
    void readAllBytesGivesWholePayload() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This constructor, without the flags, produces a single record holding 20000 zero bytes.
        new DIMEGenerator(out).addRecord(new DIMERecord(new byte[20000], DIMERecordFormatType.MEDIA, "x/y", "b"));
        BufferStream bs = new BufferStream();
        bs.add(out.toByteArray());
        bs.close();
        DIMEParser parser = new DIMEParser(new ByteArrayInputStream(bs.getStream().readAllBytes()));
        parser.nextRecord();
        // readAllBytes must return the whole payload, not just one internal buffer's worth.
        assertEquals(20000, parser.getDIMEInputStream().readAllBytes().length);
    }

    @Test
    void shortReadsParseTheSame() throws Exception {
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(message())) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most one byte, so the parser must loop until every header
                // field and padding run is filled.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        DIMEParser parser = new DIMEParser(slow);
        assertEquals("a", parser.nextRecord().getId());
        assertEquals("abcde", read(parser.getDIMEInputStream(), 100));
        assertEquals("w", parser.nextRecord().getId());
        assertEquals("WXYZ", read(parser.getDIMEInputStream(), 100));
        assertNull(parser.nextRecord());
    }
}
