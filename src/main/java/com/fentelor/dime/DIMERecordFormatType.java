/*
 * Models the DIME record format types as six shared instances, each pairing a byte code from 0 to
 * 5 with a name. Callers compare a record's code against the *_VALUE constants or against another
 * instance. getType turns the code back into its name by looking it up in _types.
 */
package com.fentelor.dime;

/**
 * <p>This works as a typesafe enum for the builtin DIME types.</p>
 * @see DIMERecord
 *
 */
public final class DIMERecordFormatType {
	
    /**
     * <p>UNCHANGED_VALUE, UNCHANGED and the rest of the followings specify the FormatType for DIME Record Header.</p>
   	 */
	public static final byte UNCHANGED_VALUE 	= 0x00;
	public static final DIMERecordFormatType UNCHANGED = new DIMERecordFormatType(UNCHANGED_VALUE);
	
	public static final byte MEDIA_VALUE 		= 0x01;
	public static final DIMERecordFormatType MEDIA = new DIMERecordFormatType(MEDIA_VALUE);
	
	public static final byte URI_VALUE 		= 0x02;
	public static final DIMERecordFormatType URI = new DIMERecordFormatType(URI_VALUE);
	
	public static final byte UNKNOWN_VALUE 	= 0x03;
	public static final DIMERecordFormatType UNKNOWN = new DIMERecordFormatType(UNKNOWN_VALUE);
	
	public static final byte NONE_VALUE 		= 0x04;
	public static final DIMERecordFormatType NONE = new DIMERecordFormatType(NONE_VALUE);
	
	public static final byte RESERVED_VALUE 	= 0x05;
	public static final DIMERecordFormatType RESERVED = new DIMERecordFormatType(RESERVED_VALUE);
	
	/**
	 * Names are indexed by code, so their order must match the *_VALUE constants; for example,
	 * code 2 (URI_VALUE) yields "URI".
	 */
	private static String[] _types = {"UNCHANGED","MEDIA","URI","UNKNOWN","NONE",
		"RESERVED"};
	
	private byte _val;
	/**
	 * Rejecting codes outside 0 to 5 keeps the array lookup in getType within bounds.
	 */
	protected DIMERecordFormatType(byte val) {
		if ( (val < 0) || (val > 5) )
			throw new RuntimeException( val+" : Illegal type. Not supported in DIME Version 1.0");
		_val = val;
	}

	public final byte getTypeValue() {
		return _val;
	}
	
	public final String getType() {
		return _types[_val];
	}
	
	/**
	 * Compares codes only, so two separate instances with the same code count as equal; a null
	 * argument throws NullPointerException.
	 */
	public final boolean equals(DIMERecordFormatType t) {
		return ( _val == t.getTypeValue() );
	}
	
}
