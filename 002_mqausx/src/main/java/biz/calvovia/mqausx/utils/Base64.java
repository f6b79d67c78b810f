package biz.calvovia.mqausx.utils;

/**
 * Class which provides Base64 encoding and decoding.
 * 
 * All methods are static. The character encoding and decoding tables are
 * constructed by a static initializer so they are shared by all static 
 * methods, but not visible to any other code.
 */

public class Base64 {
	private static char[] encodeTable;
	private static byte[] decodeTable;	
	
	static {
	    //
	    // Initialize the encodeTable table.
	    //
	    encodeTable = new char[64];
	    int i = 0;
	    
	    for (char c = 'A'; c <= 'Z'; c++)
	    	encodeTable[i++] = c;
	    
	    for (char c = 'a'; c <= 'z'; c++)	
	    	encodeTable[i++] = c;
	    
	    for (char c = '0'; c <= '9'; c++)
	    	encodeTable[i++] = c;
	    
	    encodeTable[i++] = '+';	// digit 62
	    encodeTable[i++] = '/';	// digit 63
	    	    	    
	    //
	    // Initialize the decodeTable table.
	    //
	    decodeTable = new byte[128];
	    for (i = 0; i < decodeTable.length; i++) decodeTable[i] = -1;
	    for (i = 0; i < 64; i++) decodeTable[encodeTable[i]] = (byte)i;
	}
	
	/**
	 * This class cannot be instantiated.  All methods are static.
	 */
	private Base64() {}

	/**
	 * Encodes a string as a base64 string using the platform's default encoding.
	 * @param str The string to be encoded.
	 * @return The base64 encoded string.
	 */
	public static String encodeString(String str) {
		return new String(encode(str.getBytes()));
	}

	/**
	 * Encodes a byte array into a base64 character array.
	 * @param bytes The bytes to be encoded.
	 * @return The base64 encoded character string.
	 */
	public static char[] encode(byte[] bytes) {
		return encodeWithLength(bytes, bytes.length);
	}

	/**
	 * Encodes a byte array into a base64 character array.
	 * @param bytes The bytes to be encoded.
	 * @param length The number of bytes in bytes to encode.
	 * @return The base64 encoded character string.
	 */
	public static char[] encodeWithLength(byte[] bytes, int length) {
		int encodedLength = 0;
		encodedLength = (length * 4 + 2) / 3;
		char[] chars = new char[((length + 2) / 3) * 4];
		
		//
		// Translate all full triplets from byte to char.
		//
		int ipos = 0;
		int opos = 0;
		
		while (ipos < length)
		{
			int i0 = (bytes[ipos++] & 0xff);
			int i1 = ipos < length ? (bytes[ipos++] & 0xff) : 0;
			int i2 = ipos < length ? (bytes[ipos++] & 0xff) : 0;
			
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			
			chars[opos++] = encodeTable[o0];
			chars[opos++] = encodeTable[o1];
			chars[opos] = opos < encodedLength ? encodeTable[o2] : '=';
			opos++;
			chars[opos] = opos < encodedLength ? encodeTable[o3] : '=';
			opos++;
		}

		return chars;
	}

	/**
	 * Decode a base64 string with the platform's default character set.
	 * @param str The base64 string to decode.
	 * @return The clear text string.
	 */
	public static String decodeToString(String str) {
		return new String(decodeToBytes(str));
	}
	
	/**
	 * Decode a base64 string to a byte array.
	 * @param str The base64 string to decode.
	 * @return The clear text bytes.
	 */
	public static byte[] decodeToBytes(String str) {
		return decode(str.toCharArray());
	}

	/**
	 * Decode a base64 character array to a byte array.
	 * @param chars The base64 encoded characters to decode.
	 * @return The decoded clear text bytes.
	 */
	public static byte[] decode(char[] chars) {
		//
		// Translate all full quadruples from char to byte.
		//
		int length = chars.length;
		if (length % 4 != 0) throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		while (length > 0 && chars[length - 1] == '=') length--;
		int olen = (length * 3) / 4;
		byte[] bytes = new byte[olen];

		int ipos = 0;
		int opos = 0;
		while (ipos < length) {
			char i0 = chars[ipos++];
			char i1 = chars[ipos++];
			
			char i2 = ipos < length ? chars[ipos++] : 'A';
			char i3 = ipos < length ? chars[ipos++] : 'A';
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			
			int b0 = decodeTable[i0];
			int b1 = decodeTable[i1];
			int b2 = decodeTable[i2];
			int b3 = decodeTable[i3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			
			bytes[opos++] = (byte)o0;
			if (opos<olen) bytes[opos++] = (byte)o1;
			if (opos<olen) bytes[opos++] = (byte)o2;
		}
		
		return bytes;
	}
}
