package com.fentelor.dime;

/**
 * <p>This class provides methods which are used to create the functionality
 * of DIME Record Header.
 * The user gets the instance of this class using
 * <code>nextRecord</code> method of <code>DIMEParser</code>.
 * @see DIMEParser
 */
public class DIMERecord {
// 
// Class Data Members
//

    /**
     * This is specifies the current version of DIME 
     * and it is 1.
     */    
    public static  final short VERSION = 1;
    
    /**
     * This specifies the maximum data length for one
     * DIMERecord allowed by the implementation.
     */
    public static  final int MAX_DATA_LEN = Integer.MAX_VALUE;
    
    /**
     * This specifies the maximum Id or Type length allowed by the implementation.
     */
    public static  final int MAX_TYPE_ID_LEN = 65535;

    
    /**
     * Taken from payload.length, or set by the parser from the header when payload is null.
     */
    private int _payloadLength;
    private byte[] _payload;
    private String _id;
    private String _type;
    private DIMERecordFormatType _drft;
	private boolean _messageBegin;
    private boolean _messageEnd;
	private boolean _messageChunked;
    
    // 
    // Constructor(s)
    // 
    
   
    /**
     * <p>Creates a DIMERecord which is both the first and the last record
     * of the DIME Message and is not chunked.
	 * @param payload of the <code>byte</code> type -  a byte array which will 
     * act as payload for the DIMERecord.
     * @param drft - An instance of <code>DIMERecordFormatType</code>.
     * @param type - the type of the record. It should be a <code>String</code>.
     * @param id - identifier for the record. It should be a <code>String</code>.
	 * @throws IllegalArgumentException - if drft is UNCHANGED or RESERVED.
     */
    public DIMERecord(byte[] payload, DIMERecordFormatType drft,
        String type, String id) {
		
		// Always a single, unchunked record that is both first and last, so UNCHANGED is rejected
		// here.
		this(payload, drft, type, id, true,true,false);
    }

	/**
     * <p>Creates a DIMERecord.
	 * @param payload of the <code>byte</code> type -  a byte array which will 
     * act as payload for the DIMERecord.
     * @param drft - An instance of <code>DIMERecordFormatType</code>.
     * @param type - the type of the record. It should be a <code>String</code>.
     * @param id - identifier for the record. It should be a <code>String</code>.
     * @param begin - if true, the record is the first record in the message.
	 * @param end - if true, the record is the last record in the message.
	 * @param chunked - if true, the record is chunked.
	 * @throws IllegalArgumentException - if it is the first record and drft is UNCHANGED,
	 * or if drft is RESERVED, or if it is the first and the last record and is Chunked.
	 * 
     */   
    public DIMERecord(byte[] payload, DIMERecordFormatType drft,
        String type, String id,boolean begin, boolean end , boolean chunked) {
        // Fields are assigned before validation. A null drft throws NullPointerException at the
        // first getTypeValue call.
        _payload = payload;     
        _drft = drft;
        _type = type;
		_id = id;
		_messageBegin = begin;
		_messageEnd = end;
		_messageChunked = chunked;
			
        _payloadLength = (payload == null ? 0 : payload.length);
		
		// A message cannot open with UNCHANGED, RESERVED is never accepted, and a record that is
		// both first and last cannot be chunked.
		if ( _messageBegin && (drft.getTypeValue() == DIMERecordFormatType.UNCHANGED_VALUE) )
			throw new IllegalArgumentException("First DIMERecord cannot be of type 'UNCHANED'");
		
		if ( drft.getTypeValue() == DIMERecordFormatType.RESERVED_VALUE )
			throw new IllegalArgumentException("DIMERecord of format type 'RESERVED' not supported in this version!");
		
		if ( _messageBegin && _messageChunked && _messageEnd )
			throw new IllegalArgumentException("The First record of DimeMessage cannot be Chunked as well as its Last Record!");
    }   
    
    // 
    // Methods
    // 
   
    /**
     * <p>Gets the data payload 
     * @return - The packet payload/data.
     */
    protected byte[] getPayload() {
        return _payload;
    }

	/**
	 * Replaces the length taken from the payload, for records whose payload is not held in memory.
	 */
	protected void setPayloadLength(int pl) {
		_payloadLength = pl;
	}
    
    /**
     * <p>Gets the length of the data payload 
     * @return - The length of the packet, or -1 if the record is chunked.
     */
    public int getPayloadLength() {
		// A chunked record reports -1 whatever length was stored, so callers must check
		// isChunked() before using the value as a size.
		if(_messageChunked )
			return -1;
        return _payloadLength;
    }
    
    /**
     * <p>Gets the ID for the packet.
     * @return - The ID.
     */
    public String getId() {
        return _id;
    }
    
    /**
     * <p>Gets the type for the packet.
     * @return - The type.
     */
    public String getType() {
        return _type;
    }
    
    /**
     * <p>Gets the DIMERecordFormatType for the packet.
     * @return - An instance of <code>DIMERecordFormatType</code>.
     */
    public DIMERecordFormatType getFormatType() {
        return _drft;
    }
    
	/**
	 * <p>Checks whether this record is Chunked.
	 * @return - returns true if this record is chunked.
	 */
	public boolean isChunked() {
		return _messageChunked;
	}

	/**
	 * <p>Checks whether this record is First record in DIME message.
	 * @return - returns true if this is first record.
	 */
	public boolean isFirst() {
		return _messageBegin;
	}
	
	/**
	 * <p>Checks whether this record is Last record in DIME message.
	 * @return - returns true if this is the last record.
	 */
	public boolean isEnd() {
		return _messageEnd;
	}
    
	/**
	 * <p>For Debug purposes.
	 */
	protected void _debug() {
		System.out.println();
		System.out.println(getClass().getName()+":_debug():DIME Record Header - Begin");
		System.out.println("VERSION\t\t: "+VERSION);	
		System.out.println("MB\t\t\t: "+isFirst());
		System.out.println("ME\t\t\t: "+isEnd());
		System.out.println("CF\t\t\t: "+isChunked());
		System.out.println("FormatType\t: "+_drft.getTypeValue());
		System.out.println("ID\t\t\t: "+getId());
		System.out.println("TYPE\t\t: "+getType());
		// Prints the stored length, which for a chunked record differs from what
		// getPayloadLength() returns.
		System.out.println("DATA LENGTH:"+_payloadLength);
		System.out.println(getClass().getName()+":_debug():DIME Record Header - End");
		System.out.println();
	} 
    
    /**
     * <p>Calculates the total length of the packet ( header plus data and Id type paddings).
     */
    public static int calcLength(int payloadLen, String type, String id) {
        
        // Id and type lengths are counted with String.length(), in chars, and each is padded by
        // toPad. A null id, a null type and a payloadLen of 0 or less add nothing, so
        // calcLength(0, null, null) is 12.
        int len = 12; // header length in bytes
        if (id != null)
            len +=  id.length() + DIMEGenerator.toPad(id.length());
        if (type != null)
            len += type.length() + DIMEGenerator.toPad(type.length());
        if (payloadLen >0)
            len += payloadLen + DIMEGenerator.toPad(payloadLen); 
            
        return len;
    }

	/**
     * <p>Calculates the total length of padding of the payload data.
     */
    public static int calcPadding(int payloadLen) {
        return DIMEGenerator.toPad(payloadLen);
    }  
    
}
