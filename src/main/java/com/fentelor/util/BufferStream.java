/*
 * Collects bytes as an ordered list of array views without copying them, then lets them be read
 * back only after close(). A stream built from one array keeps it in singleBuffer, and the first
 * add moves that array into the list. Strings are stored as modified UTF-8 with no length prefix.
 * Length, stream, byte array and writeTo all throw until close() is called, and add throws after
 * it.
 */
package com.fentelor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BufferStream {

    private static int DEFAULT_INIT_COUNT = 512;
    private byte[] singleBuffer;
    private int singleBufferOffset;
    /**
     * Sum of all stored bytes; while singleBuffer is set it equals that array's used length, which
     * flushSingleBuffer relies on.
     */
    private int totalLength;
    private List buffers;
    private DataOutputStream dataOutput;
    private ByteArrayOutputStream dataOutputBuffer;
    private boolean closed;

    public BufferStream() {
        this(DEFAULT_INIT_COUNT);
    }

    public BufferStream(int initCount) {
        buffers = new ArrayList(initCount);
    }

    public BufferStream(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    public BufferStream(byte[] buffer, int offset, int length) {
        this();

        // A zero length leaves singleBuffer null, so the content is an empty list and reads return
        // end of stream at once.
        if (length > 0) {
            singleBuffer = buffer;
            singleBufferOffset = offset;
            totalLength = length;
        }
    }

    public void add(byte[] buffer)
            throws java.lang.IllegalStateException {

        add(buffer, 0, buffer.length);
    }

    public void add(byte[] buffer, int offset, int length)
            throws java.lang.IllegalStateException {

        if (closed) {
            throw new IllegalStateException("Content is closed");
        }

        if (length == 0) {
            return;
        }

        // Example: built over 10 bytes, then add of 5 bytes moves the first array into the list as
        // its own chunk, giving two chunks and totalLength 15.
        flushSingleBuffer();
        buffers.add(new Buffer(buffer, offset, length));
        totalLength += length;
    }

    public void add(String string)
            throws java.lang.IllegalStateException {

        if (closed) {
            throw new IllegalStateException("Content is closed");
        }

        int length = string.length();
        if (length == 0) {
            return;
        }

        // writeUTF takes at most 65535 bytes, three per char at most, so a longer string goes in
        // parts; modified UTF-8 encodes each char alone, so the parts give the same bytes.
        if (length > 21845) {
            // Example: 50000 chars become parts of 21845, 21845 and 6310 chars, each added by a
            // recursive call.
            for (int i = 0; i < length; i += 21845) {
                add(string.substring(i, Math.min(length, i + 21845)));
            }
            return;
        }

        flushSingleBuffer();

        if (dataOutput == null) {
            // Sized for the worst case of three bytes per char; the stream and its buffer are kept
            // and reset for later strings, and toByteArray returns a new array each time, so
            // earlier chunks keep their bytes.
            dataOutputBuffer = new ByteArrayOutputStream(length * 3);
            dataOutput = new DataOutputStream(dataOutputBuffer);
        } else {
            dataOutputBuffer.reset();
        }

        try {
            // writeUTF throws UTFDataFormatException only when the encoded form is over 65535
            // bytes, which the parts above rule out, so the two-byte prefix stripped below is there.
            dataOutput.writeUTF(string);
        } catch (IOException ioe) {
        }

        // skip the two-byte length prefix written by writeUTF
        byte[] buffer = dataOutputBuffer.toByteArray();
        // Example: "abc" encodes to 5 bytes, the 2-byte prefix plus 3, so the chunk starts at
        // offset 2 with length 3.
        length = buffer.length - 2;
        buffers.add(new Buffer(buffer, 2, length));
        totalLength += length;
    }

    public void add(char[] chars, int offset, int length)
            throws java.lang.IllegalStateException {

        add(new String(chars, offset, length));
    }

    private void flushSingleBuffer() {

        if (singleBuffer != null) {
            buffers.add(new Buffer(singleBuffer, singleBufferOffset, totalLength));
            singleBuffer = null;
        }
    }

    public void close()
            throws java.lang.IllegalStateException {

        closed = true;
    }

    public int getLength() {

        if (!closed) {
            throw new IllegalStateException("Content is incomplete");
        }

        return totalLength;
    }

    public InputStream getStream()
            throws java.lang.IllegalStateException {

        if (!closed) {
            throw new IllegalStateException("Content is incomplete");
        }

        if (singleBuffer != null) {
            return new ByteArrayInputStream(singleBuffer, singleBufferOffset, totalLength);
        }

        // The stream reads the current list object, so chunks stay readable even if getByteArray
        // later swaps the list.
        return new BufferInputStream(buffers);
    }

    public byte[] getByteArray() {

        if (!closed) {
            throw new IllegalStateException("Content is incomplete");
        }

        if (singleBuffer != null) {
            // When the array covers exactly the content it is returned as is, so writes to the
            // result change the stored data.
            if (singleBufferOffset == 0 && singleBuffer.length == totalLength) {
                return singleBuffer;
            }

            byte[] tmp = new byte[totalLength];
            System.arraycopy(singleBuffer, singleBufferOffset, tmp, 0, totalLength);
            singleBuffer = tmp;
            singleBufferOffset = 0;
            return singleBuffer;
        }

        singleBuffer = new byte[totalLength];
        Buffer buffer;
        int off = 0;

        for (int i = 0, n = buffers.size(); i < n; i++) {
            buffer = (Buffer)buffers.get(i);
            System.arraycopy(buffer.buffer, buffer.offset, singleBuffer, off,
                             buffer.length);
            off += buffer.length;
        }
        // Later reads use singleBuffer from its start; the old chunks are dropped, while a stream
        // already handed out keeps reading its own list.
        buffers = new ArrayList();   // frees
        singleBufferOffset = 0;
        return singleBuffer;
    }

    public void writeTo(OutputStream out)
            throws java.io.IOException, java.lang.IllegalStateException {

        if (!closed) {
            throw new IllegalStateException("Content is incomplete");
        }

        // Writes each chunk in order, or the single array when the content is held in one piece.
        if (singleBuffer == null) {
            Buffer buffer;
            for (int i = 0, n = buffers.size(); i < n; i++) {
                buffer = (Buffer)buffers.get(i);
                out.write(buffer.buffer, buffer.offset, buffer.length);
            }
        } else {
            out.write(singleBuffer, singleBufferOffset, totalLength);
        }
    }

    /**
     * Reads the chunks in order. Each chunk is assumed to be non-empty, which add guarantees.
     */
    private static class BufferInputStream extends InputStream {

        private List buffers;
        private Buffer buffer;
        private int bufferIndex;
        private int offset;

        private BufferInputStream(List buffers) {

            this.buffers = buffers;

            if (buffers.size() > 0) {
                buffer = (Buffer)buffers.get(0);
                offset = buffer.offset;
            }
        }

        /**
         * Returns the next unsigned byte, moving to the next chunk as soon as the current one is
         * used up, and -1 once all chunks are read.
         */
        public int read() throws IOException {

            if (buffer == null) {
                return -1;
            }

            int val = (buffer.buffer[offset++] & 0xff);

            if (offset >= buffer.offset + buffer.length) {
                bufferIndex++;
                if (bufferIndex >= buffers.size()) {
                    buffer = null;
                    return val;
                }

                buffer = (Buffer)buffers.get(bufferIndex);
                offset = buffer.offset;
            }

            return val;
        }

        public int read(byte[] userBuf, int userOff, int userLen) throws IOException {

            int totalRead = 0;
            while (userLen > 0 && bufferIndex < buffers.size()) {
                // Bytes left in the current chunk, capped below to what the caller still wants.
                int len = buffer.offset + buffer.length - offset;
                if (len > userLen) {
                    len = userLen;
                }

                System.arraycopy(buffer.buffer, offset, userBuf, userOff, len);

                userLen -= len;
                userOff += len;
                totalRead += len;
                offset += len;

                if (offset >= buffer.offset + buffer.length) {
                    bufferIndex++;
                    if (bufferIndex < buffers.size()) {
                        buffer = (Buffer)buffers.get(bufferIndex);
                        offset = buffer.offset;
                    } else {
                        buffer = null;
                    }
                }
            }
            // Returns -1 when nothing was copied at the end of the data; a zero-length read gives 0.
            return (totalRead > 0 || userLen == 0) ? totalRead : -1;
        }
    }

    /**
     * One view into an array: the bytes from offset to offset plus length, held by reference.
     */
    private static class Buffer {

        byte[] buffer;
        int offset;
        int length;

        private Buffer(byte[] buffer, int offset, int length) {

            this.buffer = buffer;
            this.offset = offset;
            this.length = length;
        }
    }
}
