package com.fentelor.dime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>The methods in this class give the user the ability to parse
 * a DIME stream and return the DIME records contained in that
 * stream.
 * 
 */
public class DIMEParser {

    /**
     * <p>Specifies the version of the DIME Record Header
     *
     */
    public static  final short VERSION = 1;

    /**
     * Shared scratch buffer for skipping id and type padding. Its bytes are never read back, and
     * it holds only 4 bytes, so toPad must not return more than 4.
     */
    private static byte[] _pads = new byte[4];	
    
	private static boolean _debug = false;

    static {
        // Debug output is on only when the system property dime.debug equals "true", ignoring
        // case. The property is read once, when the class loads.
        String p = System.getProperty("dime.debug");
        _debug = (p != null && p.equalsIgnoreCase("true"));
    }    
    
    private InputStream _is;
    private DIMEInputStream _dis; 
    private DIMERecord _prevRecord;
	private boolean _lastRecordConsumed;
    
    
    // 
    // Constructor(s)
    // 
    
    /**
     * <p>Creates a <code>DIMEParser</code> instance.</p>
     * @param is - The <code>InputStream</code> from which
     * the DIME records are to be parsed.
     */
    public DIMEParser(InputStream is) {
        _is = is;
        // One DIMEInputStream wraps the same stream for every record, and nextRecord resets its
        // length, chunk and end state for each header.
        _dis = new DIMEInputStream(is);
        _prevRecord = null;
		_lastRecordConsumed = false;	  
    }


	// -------------------------------------------------------------
	//
	// PUBLIC methods
	// 

    /**
     * <p>This is method is used when user is required to get 
	 * the Payload data stream for the DIMERecord returned by
	 * the <code>nextRecord()</code> method.
	 * This method must be called after <code>nextRecord()</code> methods is called.</p>
     * @return An instance of DIMEInputStream.
     * @throws IllegalStateException - if <code>nextRecord()</code>
     * method is not called, before accessing this method.   
     */
    public DIMEInputStream getDIMEInputStream() throws IllegalStateException{
        
        if ( _dis == null )
            _dis = new DIMEInputStream(_is);
		// Throws until a header has been parsed, because before then the stream has no payload
		// length to read against.
		if ( _prevRecord == null )
			 throw new IllegalStateException("nextRecord() method must be called at least once before accessing this method");
        return _dis;
    }	
    
    /**
     * <p>Used to get the DIME records in the message which is 
     *    contained in the stream. The user should call this method 
	 *    until it returns <code>null</code>.</p>
     * @return An instance of <code>DIMERecord</code>,
     * for the DIME records contained in the stream (which contains one message.)
     * or <code>null</code>, if no more records in the DIME stream, or
     * if no data available.
     * @throws IOException in case the problem is the read operation
     * on <code>InputStream</code>
	 * @see DIMERecord 
     */
    public DIMERecord nextRecord() throws IOException {
		
		// Once a record with ME set has been returned, nothing more is read from the stream, and
		// any bytes after it stay unread.
		if ( _lastRecordConsumed ) 
			return null;
        
		boolean mb = false;
		boolean me = false;
		boolean chunked = false;
	
		// The header is read straight from the underlying stream, so the previous record's payload
		// must already have been read past, or its bytes are taken as this header.
		byte[] header = new byte[12];
 
		// read blocks for at least one byte or returns -1. So -1 here means the stream ended
		// cleanly between records, while an end midway through the header throws EOFException from
		// readFully.
		int nbytes = _is.read(header);
		if ( nbytes < 0 ) 
			return null; // No more records in the stream or no data available
		if ( nbytes < header.length )
			readFully(header, nbytes, header.length - nbytes);
	
		chunked = ((header[0] & DIMEGenerator.CF_FLAG) == DIMEGenerator.CF_FLAG);
	
		me = ((header[0] & DIMEGenerator.ME_FLAG) == DIMEGenerator.ME_FLAG);
	
		mb = ((header[0] & DIMEGenerator.MB_FLAG) == DIMEGenerator.MB_FLAG);        

		int version = (header[0] >> 3) & 0x3f;
    
		int type = (header[1] >> 4) & 0x1F;

		int resv = ((short) (header[1] >> 0)) & 0x00; // Set Reserved field to 0
    
        int optslen = ((header[2] << 8) & 0xff00 ) | (header[3] & 0xff);
        
        int idlen = ((header[4] << 8) & 0xff00 ) | (header[5] & 0xff);
    
        int typelen = ((header[6] << 8) & 0xff00 ) | (header[7] & 0xff);
    
		
		// Unsigned big-endian 32-bit length: bytes 00 00 01 00 give 256. A first byte of 0x80 or
		// more exceeds MAX_DATA_LEN and is rejected, which keeps the int casts below lossless.
		long datalen = (((long)(header[8] & 0xff)) << 24) | (((long)(header[9] & 0xff)) << 16) |
		(((long)(header[10] & 0xff)) << 8) | ((long) (header[11]) & 0xff);
		if ( datalen > DIMERecord.MAX_DATA_LEN )
			throw new IOException("DIME record data length " + datalen + " exceeds maximum of " + DIMERecord.MAX_DATA_LEN);
	
		
		int npad = 0;
        // The options come first; they are not used, so they and their padding are read past.
        int optsAll = optslen + DIMEGenerator.toPad(optslen);
        readFully(new byte[optsAll], 0, optsAll);
        byte[] id = null;
        // In the stream the id bytes come before the type bytes, each followed by its padding, so
        // these two reads must stay in this order.
        if ( idlen != 0 ) {
            id = new byte[idlen];
            readFully(id, 0, idlen);
			
			npad = DIMEGenerator.toPad(idlen);
			if( npad != 0 )
				readFully(_pads,0,npad);
        }
    
		byte[] typeData = null;
        if ( typelen != 0 ) {
            typeData = new byte[typelen];
            readFully(typeData, 0, typelen);
			
			npad = DIMEGenerator.toPad(typelen);
			if( npad != 0 )
				readFully(_pads,0,npad);
        }
        
        // The DIMERecord constructor throws IllegalArgumentException for type values 5 and above,
        // for a first record of type UNCHANGED, and for a chunked record with both MB and ME set.
        // Those errors reach the caller from here.
        if ( type == DIMERecordFormatType.UNCHANGED_VALUE )
            _prevRecord = new DIMERecord(null,DIMERecordFormatType.UNCHANGED , 
										(typeData == null ? null : new String(typeData,"UTF-8")),
										(id == null ? null : new String(id, "UTF-8")),mb,me,chunked);
        else if ( type == DIMERecordFormatType.MEDIA_VALUE )
            _prevRecord = new DIMERecord(null,DIMERecordFormatType.MEDIA , 
										(typeData==null ? null : new String(typeData,"UTF-8")), 
										(id == null ? null : new String(id, "UTF-8")),mb, me, chunked);
        else if ( type == DIMERecordFormatType.URI_VALUE )
            _prevRecord = new DIMERecord(null,DIMERecordFormatType.URI , 
										(typeData==null ? null : new String(typeData,"UTF-8")), 
										(id == null ? null : new String(id, "UTF-8")),mb, me,chunked);
        else if ( type == DIMERecordFormatType.UNKNOWN_VALUE )
            _prevRecord = new DIMERecord(null,DIMERecordFormatType.UNKNOWN, 
										(typeData==null ? null : new String(typeData,"UTF-8")),
										(id == null ? null : new String(id, "UTF-8")),mb,me, chunked);
        else if ( type == DIMERecordFormatType.NONE_VALUE )
            _prevRecord = new DIMERecord(null,DIMERecordFormatType.NONE , 
										(typeData==null ? null : new String(typeData,"UTF-8")), 
										(id == null ? null : new String(id, "UTF-8")),mb,me, chunked);
        else
            _prevRecord = new DIMERecord(null,DIMERecordFormatType.RESERVED ,  
										(typeData==null ? null : new String(typeData,"UTF-8")),  
										(id == null ? null : new String(id, "UTF-8")),mb,me, chunked);
        
        // The record holds no payload bytes itself. The length comes from the header, and the
        // payload is read through getDIMEInputStream().
        _prevRecord.setPayloadLength((int)datalen);
		_dis._setCurrentPayloadLength((int)datalen);
		_dis._setCurrentRecordChunked(chunked);
		_dis._setCurrentRecordEnd(me);
	
		if ( _debug ) {
			System.out.println(getClass().getName()+":nextRecord(): Record Begin...");
			_prevRecord._debug();
			System.out.println(getClass().getName()+":nextRecord(): Record End...");
		}
	
		if ( me )
			_lastRecordConsumed = true;
        
        return _prevRecord;
    }

    /**
     * Loops because read may return fewer bytes than asked for. A -1 before len bytes have arrived
     * throws EOFException.
     */
    private void readFully(byte[] buf, int off, int len) throws IOException {
        while ( len > 0 ) {
            int n = _is.read(buf, off, len);
            if ( n < 0 )
                throw new EOFException("Unexpected end of DIME stream");
            off += n;
            len -= n;
        }
    }
}
