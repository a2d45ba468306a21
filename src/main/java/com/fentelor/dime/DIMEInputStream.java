package com.fentelor.dime;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DIMEInputStream is input stream that can read data from underlying
 * implementation of input stream node in a DIME Format.
 *
 *
 */

public final class DIMEInputStream extends FilterInputStream 
{

    // scratch buffer used to skip padding bytes
    static byte[] _pads = { 0x0, 0x0, 0x0, 0x0 };
                            
    //debug property
    static boolean _debug = false;
    
    static 
    {
        String value = System.getProperty("dime.debug");
        if((value != null) && value.equalsIgnoreCase("true")) 
        {
            _debug = true;
        }
        
    }
    
    DataInputStream _is;
    /**
     * In a chunked message, readHeader adds each chunk's length to this value, so it counts
     * payload bytes across all chunks read so far.
     */
    private int _currentPayloadLen; //the payload length of the message.
    private int _currentChunkedPayloadLen; //for a chunk to be read.
    private int _bytesRead; //the number of bytes that has been read.
    private int _bytesNotRead; //the number of bytes remaing to be read.
    boolean _chunked;//tells if this chunk in a chunk
    boolean _msgEnd;//tells if this is the end of message.
    
    
    /**
     * Creates a new DIMEInputStream for the specified InputStream
     * @param is the underlying InputStream to read DIME data from
     */
    protected DIMEInputStream(InputStream is)
    {
        super(is);
        _is = new DataInputStream(is); //initialize the wrapped inputstream; readFully copes with short reads
        _currentPayloadLen = 0;
        _bytesNotRead = 0;
        _bytesRead = 0;
        _chunked = false;
        _msgEnd = false;
        
    }
    /**
     * Returns whether the message end flag is set.
     *
     * @return true if the current Record is the end of the message.
     */
    public boolean isEnd()
    {
        return _msgEnd;
    }
    /**
     * tells the dime reader the payload length of the current Record
     *
     * @param len the num of bytes that have to be read.
     */
    void _setCurrentPayloadLength(int len) 
    {
        _currentPayloadLen = len;
        // This is the length of the current chunk only, and it decides the padding after that
        // chunk.
        _currentChunkedPayloadLen = len;
        _bytesRead = 0;//set the bytes read to 0
    }
    /**
     * Set the flag on whether the current Record is chunked or not.
     *
     * @param chunked a boolean flag telling us whether it is chunked or not.
     */
    void _setCurrentRecordChunked(boolean chunked) 
    {
        _chunked = chunked;
    }
    /**
     * Set the flag on whether the current Record ends the message.
     *
     * @param flag a boolean flag telling us whether it is the end or not.
     */
    void _setCurrentRecordEnd(boolean flag) 
    {
        _msgEnd = flag;
    }
    
    public int read() throws IOException 
    {
        // A single byte is read through the same chunk-aware path. It is masked to 0..255 so that
        // -1 still means end of data.
        byte[] b = new byte[1];
            int count = read(b, 0, 1);
            if (count < 0) return -1;
            return b[0] & 0xFF;
    }
    public int read(byte b[]) throws IOException 
    {
        return read(b, 0, b.length);
    }
    
    public int read(byte b[], int off, int len) throws IOException 
    {
        return _read(b, off, len);
    }

    public int available() 
    {
        // Reports nothing available, which tells callers not to rely on available() for sizing.
        return 0;
    }
    
    /**
     * Skip always returns 0, so callers have to read in order to move forward.
     */
    public long skip(long n) 
    {
        return 0;
    }   
    
    public void mark() 
    {
    }
    
    public void reset() throws IOException 
    {
    }
    
    public boolean markSupported() 
    {
        return false;
    }   
    

    /**
     * Closing an item on dime format doesnt make any sense.
     * Will ignore the call.
     */
    public void close() throws IOException 
    {
        if(_debug) {
          System.out.println(this.getClass().getName() +  ": close() IGNORE CLOSING STREAM!");
        }
    }
    
    /*
     * Reads payload bytes, continuing into the next chunk when needed.
     */
    private synchronized int _read(byte[] b, int off, int len) throws IOException 
    {
        //the number of bytes read
        int count = 0;
        //number of bytes to read.
        int maxCanRead = 0;

        // An int can never exceed Integer.MAX_VALUE, so this check never throws.
        if (len > Integer.MAX_VALUE) 
        {
            throw new IllegalArgumentException("Length greather than 2147483647");
        }
        if (len < 0) 
        {
            throw new IllegalArgumentException("Length cannot be negative");
        }
        if (off < 0) 
        {
            throw new IllegalArgumentException("Offset cannot be negative");
        }
        if (b == null) 
        {
            throw new NullPointerException("byte array cannot be null");
        }
        if (b.length < off + len) 
        {
            throw new IllegalArgumentException("Offset + Length is greater than the size of the buffer");
        }

        // A zero-length request returns 0. A record with no payload reads as end of data below,
        // unless it is an empty first chunk and more chunks follow.
        if(len == 0) 
        {
            return 0;
        }

        //Now do we really need to read len number of bytes?

        if(len > _currentPayloadLen  && _bytesNotRead == 0) 
        {
            maxCanRead = _currentPayloadLen;
        }
        else if (len <= _currentPayloadLen && _bytesNotRead == 0) 
        {
            maxCanRead = len;
        }
        else 
        {
            if(_bytesNotRead >= len)
            {
              maxCanRead = len;
            }
            else
            {
              maxCanRead = _bytesNotRead;
            }

        }
        // Once the current chunk is used up, the next header is read if CF is set. Otherwise the
        // payload has ended.
        if(_bytesRead >= _currentPayloadLen) 
        {
            //payload is done for this Record
            if(_msgEnd)
                return -1;
            if(_chunked) 
            {
                //we hit End chunk.. read the next Record
                readHeader();
                // Nothing of the new chunk is read yet, so the cap is the chunk's own length.
                maxCanRead = (len <= _currentChunkedPayloadLen? len : _currentChunkedPayloadLen);
            }
            else if(!_chunked) // not chunked
            {
                return -1; //reached end of stream.
            }
        }
        // The underlying read may return fewer bytes than requested, and the counters account for
        // that.
        count = _is.read(b, off, maxCanRead);
        if(count < 0) return -1;//EOF received from the underlying inputstream
        if (count > 0) _bytesRead += count;
        if(_bytesRead < _currentPayloadLen) 
        {
            _bytesNotRead = (_currentPayloadLen - _bytesRead);
        }
        else 
        {
            _bytesNotRead = 0;
        }

        // The padding is consumed as soon as the payload ends, so the next read begins at a
        // header.
        if (_bytesRead >= _currentPayloadLen) { //read the padding

            // The padding depends on the current chunk's own length, not on the running total;
            // for an unchunked record the two are equal.
            int pad = DIMEGenerator.toPad(_currentChunkedPayloadLen);

            if(pad != 0) {
                _is.readFully(_pads, 0, pad);
            }

            if (_debug) {
                System.out.println(this.getClass().getName() + ":_read():end-of-payload:pads read=" + pad);
            }
        }
        
        if (_debug) {
            System.out.println(this.getClass().getName() + ":_read():" + "BEGIN ---------");
            System.out.println(this.getClass().getName() + ":_read():" + "nread=" + count);
            System.out.println(this.getClass().getName() + ":_read():" + "bytesRead=" + _bytesRead);
            System.out.println(this.getClass().getName() + ":_read():" + "bytesNotRead=" + 
                _bytesNotRead);
            System.out.println(this.getClass().getName() + ":_read():" + "maxCanRead= " + maxCanRead);
            System.out.println(this.getClass().getName() + ":_read():" + "currentPayloadLen= " + 
                _currentPayloadLen);
            System.out.println(this.getClass().getName() + ":_read():" + "currentChunkedPayloadLen= " + 
                _currentChunkedPayloadLen);
            System.out.println(this.getClass().getName() + ":_read():" + "END ---------");
        }

        return count;
    }
    
    
    /**
     * Reads a DIME header
     *
     * @throws IOException if the we encounter a problem decoding the record
     */ 
    void readHeader() throws IOException 
    {
        byte[] b = new byte[12];
        _is.readFully(b, 0, b.length);
        
        _chunked = ((b[0] & DIMEGenerator.CF_FLAG) == DIMEGenerator.CF_FLAG);
        _msgEnd = ((b[0] & DIMEGenerator.ME_FLAG) == DIMEGenerator.ME_FLAG);
        boolean first = ((b[0] & DIMEGenerator.MB_FLAG) == DIMEGenerator.MB_FLAG);
        // Example: a first byte of 0x0C gives version 1 with MB set.
        int version =  ((b[0] >> 3) & (0x3f));
        
        if (_debug) {
            System.out.println(this.getClass().getName() + ":" + "_readHeader():" + "BEGIN ---------");
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "VERSION\t= " + version);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "CF\t\t= " + _chunked);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "MB\t\t= " + first);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "ME\t\t= " + _msgEnd);
        }
        
        // The 0x1F mask follows a sign-extending shift, so a type nibble of 8 or more keeps one
        // extra bit.
        int type = ((b[1] >> 4 ) & (0x1F)); //TYPE_T bits
        int resv = (short)((b[1] >>  0) & ( 0x0 )); // don't care...
        
        if (_debug) {
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "TYPE_T\t\t= " + type);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "RESERVE\t= " + resv);
        }
        
        // The mask stops sign extension. Example: bytes 0x01 and 0xFF give 511.
        int optlen = ((b[2] << 8) & 0xFF00) | (b[3] & 0xFF);
        int idLen  = ((b[4] << 8) & 0xFF00) | (b[5] & 0xFF);
        int typeLen = ((b[6] << 8) & 0xFF00) | (b[7] & 0xFF);
        // DATA_LENGTH is unsigned 32-bit and is built as a long. It is then cast to int, so values
        // of 2^31 or more become negative.
        long dataLen = 
        ((((long) b[8] << 24)& 0xFF000000L) >>> 0) | 
        ((((long) b[9]  << 16)& 0x00FF0000L) >>> 0) |
        ((((long) b[10]  << 8)& 0x0000FF00L) >>> 0) |
        (((long) b[11])& 0x000000FFL);
        
        if (_debug) {
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "OPTIONS_LENGTH\t= " + optlen);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "ID_LENGTH\t\t= " + idLen);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "TYPE_LENGTH\t\t= " + typeLen);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "DATA_LENGTH\t\t= " + dataLen);
        }
        
        // The chunk length is added to the running total that _read compares against _bytesRead.
        _currentPayloadLen += (int)dataLen;
        _currentChunkedPayloadLen = (int)dataLen;
        
        // The options and their padding come before the id and are not used.
        _is.readFully(new byte[optlen + DIMEGenerator.toPad(optlen)]);
        int pad = 0;
        byte[] id = null;
        if (idLen != 0) 
        {
            id = new byte[idLen];
            // The id and type are read only to move past them, together with their padding. Their
            // values are used only in debug output.
            _is.readFully(id, 0, idLen);
            pad = DIMEGenerator.toPad(idLen);
            if (pad != 0) {
                
                _is.readFully(_pads, 0, pad);
            }
        }
        
        if (_debug) {
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "ID\t\t= " + id);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "PADS\t= " + pad);
        }
        
        byte[] typeData = null;
        if ( typeLen != 0) 
        {
            typeData = new byte[typeLen];
            _is.readFully(typeData, 0, typeLen);
            pad = DIMEGenerator.toPad(typeLen);
            if (pad != 0) {
                _is.readFully(_pads, 0, pad);
            }
        }
        
        if (_debug) {
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "TYPE\t= " + typeData);
            System.out.println(this.getClass().getName() + ":" + "readHeader():" + "PADS\t= " + pad);
            System.out.println(this.getClass().getName() + ":" + "_readHeader():" + "END ---------");
        }
    }
}
