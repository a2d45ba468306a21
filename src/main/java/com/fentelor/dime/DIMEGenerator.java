package com.fentelor.dime;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * DIMEGenerator is high level abstraction for the DIME (Direct Internet
 * Message Encapsulation) format.
 */

public class DIMEGenerator 
{

    /**
     * Zero bytes used as padding to reach a 4-octet boundary.
     */
    private static byte[] _pads = {
    0x0,0x0,0x0,0x0
    };
    
    //debug property
    private static boolean _debug = false;
    
    static 
    {
        String value = System.getProperty("dime.debug");
        
        if((value != null) && value.equalsIgnoreCase("true")) {
            _debug = true;
        }
        
    }
    
    //
    // Current version of DIME
    //
    public static final short VERSION    = 0x1;

    //
    // Masks for accessing the DIME header bits
    //
    static byte CF_FLAG   = 0x01;
    /**
     * These bits sit in the low 3 bits of byte 0, and the version is placed above them.
     */
    static byte MB_FLAG   = 0x04;
    static byte ME_FLAG   = 0x02;
    /**
     * Type values go in the high nibble of byte 1.
     */
    static byte SET_UNCHANGED_TYPE = (byte)0x00;//0000 ----
    static byte SET_MEDIA_TYPE     = (byte)0x10;//0001 ----
    static byte SET_URI_TYPE       = (byte)0x20;//0010 ----
    static byte SET_UNKNOWN_TYPE   = (byte)0x30;//0011 ----
    static byte SET_NONE_TYPE      = (byte)0x40;//0100 ----
    /**
     * This constant equals SET_NONE_TYPE, so reserved type values are encoded the same way as
     * "none".
     */
    static byte SET_RESERV_TYPE    = (byte)0x40;//0100000-
    static byte SET_RESERV         = (byte)0x00;//-----000
    /**
     * Setting bit 3 of byte 0 gives version 1, which is the value readHeader obtains from b[0] >>
     * 3.
     */
    static byte SET_VERSION         = (byte)0x08;//00001000

    private OutputStream _os;
    private Set _inserted;
    

    /**
    * Instantiates a DIMEGenerator object that will
    * write DIME formatted data to the specified OutputStream
    *
    * @param os The OutputStream that DIME formatted data will
    *           be written to
    */
    public DIMEGenerator(OutputStream os) 
    {
        _os = os;
        _inserted = new HashSet();        
    }
  
    /**
     * Adds a new DIME record to the DIME stream. This method enforces
     * that only records with unique ids can be inserted in the DIME stream;
     * the ids of first records are cached in a set.
     *
     * @param dr A new DIME record to be insterted into the DIME stream.
     * @return true if successful
     * @throws IOException An I/O exceptionn occurred. 
     */ 
    public boolean addRecord(DIMERecord dr) throws IOException 
    {

        // This check can also record the id. If the write then fails, the id is removed again so
        // the record can be retried.
        if(!isValidForInsertion(dr)) {
            return false;
        }
        
        try {
            if (_debug) {
                System.out.println(this.getClass().getName() +
                    ":addRecord():" + "Record wrote....");
                dr._debug();
            }

            this.encode(dr);
            // The stream is flushed after each record so that every record is written out as a
            // whole.
            _os.flush();
        }
        catch(IOException ioe) {
            try {
                // The id is removed so a failed first record does not block a later insertion with
                // the same id.
                _inserted.remove(dr.getId());
            }
            catch(Throwable tt){}
            throw ioe;
        } 
        return true;
    }
    
    /**
    * 0                   1                   2                   3
    * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    * |VERS   |MB|ME|CF|   TYPE_T  | OPT_T |              OPTIONS_LENGTH   |
    * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    * |           ID_LENGTH           |           TYPE_LENGTH         |
    * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    * |    ...                                                        |
    * +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ 
    * |                          DATA_LENGTH                          |
    * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+   
    * |    ...                                                        |
    * +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
    *
    * @param dr DIME Record object that contains a payload
    * @return the byte array.
    */
    private byte[] getHeader(DIMERecord dr) 
    {
        // The 12-byte fixed header. Bytes 4–11 hold the id, type and data lengths, and encode
        // fills them in.
        byte[] h = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        short type = dr.getFormatType().getTypeValue();
        
        //Set the version
        h[0] |= SET_VERSION;
        
        //Set the first bit
        if (dr.isFirst()) { 
            h[0] |= MB_FLAG;
        }
            
        //Set the chunked bit
        if (dr.isChunked()) {
            h[0] |= CF_FLAG;
        }
        
        //Set the last record bit
        if (dr.isEnd()) {
            h[0] |= ME_FLAG;
        }
        
        //Depending on this type that we send set the bits
        //(0 unchanged, 1 media, 2 URI, 3 unknown, 4 none)
        if(type == DIMERecordFormatType.UNCHANGED_VALUE) {
            // For type 0 nothing is set in either case. Unchanged type leaves the nibble at zero.
            if((dr.isEnd() && dr.isChunked()) || ((!dr.isFirst() && dr.isChunked()))) {
                h[1] |= SET_UNCHANGED_TYPE;
            }
        }
        else if(type == DIMERecordFormatType.MEDIA_VALUE) {
            h[1] |= SET_MEDIA_TYPE;
        }
        else if(type == DIMERecordFormatType.URI_VALUE) {
            h[1] |= SET_URI_TYPE;
        }
        else if(type == DIMERecordFormatType.UNKNOWN_VALUE) {
            h[1] |= SET_UNKNOWN_TYPE;
        }
        else if(type == DIMERecordFormatType.NONE_VALUE) {
            h[1] |= SET_NONE_TYPE;
        }
        else {
            h[1] |= SET_RESERV_TYPE;
        }
                               
        //Set the reserv for first byte
        h[1] |= SET_RESERV;
        
        //Set options
        h[2] |= 0;
        h[3] |= 0;

        return h;
    }
    
    
    //compute the padding
    static int toPad(int sz) 
    {
        // Example: sz 5 gives 3 padding bytes and sz 8 gives 0.
        int z = sz%4;
        return (z == 0 ? 0 : 4 - z);
    }
    
    /**
     * Checks to see whether this object can be inserted in a valid DIME
     * record. It checks whether the DIME id can be inserted. It is assures
     * that only unique ids are insterted
     * @param dr the DIMERecord to check for validity
     * @return true if dr can be inserted 
     */ 
    private boolean isValidForInsertion(DIMERecord dr) 
    {
        // This condition is never true, so validation comes down to the duplicate-id check below.
        if( 1 != 1){
            return false;
        }

        //Now check if the insertion will cause duplicates
        if(dr.getId() == null) return true;         // chunked ID
        // Only the first record carries an id that is checked. Later chunks share the first
        // record's id.
        if (dr.isFirst() && _inserted.contains(dr.getId())) {
            return false;
        }
        else if (dr.isFirst() && !_inserted.contains(dr.getId())) {
            _inserted.add(dr.getId());
        }
        return true;    
        
    }
    
    /** 
     * Encodes a single DIMERecord
     *
     * @param dr the record to be encoded.
     * @throws IOException an io error occurred during encoding
     * of the record.
     */ 
    private void encode(DIMERecord dr) throws IOException 
    {
        byte[] h;
        int    pad = 0;
        byte[] typeBytes = null;
        byte[] id = null;
        
        // get the basic header. id.length, type.length, data.length are ignored
        h = getHeader(dr);

        byte[] data=null;

        String idString = null;
        String typeString = null;

        // did chunk with id? only put in the first piece.
        // (type value 4 is none, 0 is unchanged)
        if ((dr.getFormatType().getTypeValue() == DIMERecordFormatType.NONE_VALUE)
            || (dr.getFormatType().getTypeValue() == DIMERecordFormatType.UNCHANGED_VALUE)) {
          data = dr.getPayload();
        } else {
          idString = dr.getId();
          id = idString!=null?idString.getBytes("UTF-8"):null;
          typeString = dr.getType();
          typeBytes = typeString!=null?typeString.getBytes("UTF-8"):null;
          data = dr.getPayload();
        }

        if ( id != null ) {
            // The lengths are big-endian. Example: an id of 300 bytes is written as h[4]=0x01 and
            // h[5]=0x2C.
            h[4] = (byte)((id.length >>>  8) & 0xFF);
            h[5] = (byte)((id.length) & 0xFF);
        }
        if ( typeBytes != null ) {
            h[6] = (byte)((typeBytes.length >>>  8) & 0xFF);
            h[7] = (byte)((typeBytes.length) & 0xFF);
        }
        if ( data != null ) {
            h[8] = (byte)((data.length >>>  24) & 0xFF);
            h[9] = (byte)((data.length >>> 16) & 0xFF);
            h[10] = (byte)((data.length >>>  8) & 0xFF);
            h[11] = (byte)((data.length) & 0xFF);
        }
        // Done with processing basic header
        _os.write(h);

        // Identifier
        if ( id != null ) {
            //Make sure we are not writing out somthing bigger than 65535
            if(id.length > DIMERecord.MAX_TYPE_ID_LEN) {
                throw new IOException("Size of id (number of bytes )exceeds maximum " + 
                                      "size 65535");
            }
            _os.write(id);
            // Pad out to 4-octet boundary
            if ( (pad = toPad(id.length)) != 0 ) {
                _os.write(_pads, 0, pad);
            }
        }
        // Options, not supported.
        if (typeBytes != null) {
            //Make sure we are not writing out somthing bigger than 65535
            if(typeBytes.length > DIMERecord.MAX_TYPE_ID_LEN) {
                throw new IOException("Size of type (number of bytes )exceeds maximum " + 
                                      "size 65535");
            }
            _os.write(typeBytes);
            if ( (pad = toPad(typeBytes.length)) != 0 ) {
                _os.write(_pads, 0, pad);
            }
        }
        if (data != null) {
            //Make sure we are not writing out somthing bigger than 2^31 -1
            if(data.length > Integer.MAX_VALUE) {
                throw new IOException("Size of type (number of bytes )exceeds maximum " + 
                                      "size " + Integer.MAX_VALUE);
            }
            _os.write(data);
            if ( (pad = toPad(data.length)) != 0 ) {
                _os.write(_pads, 0, pad);
            }
        }
    }
}
