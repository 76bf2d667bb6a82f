package weldalio.tk.util;

import java.io.UnsupportedEncodingException;

/**
 * Encodes any string as hexadecimal digits (two per UTF-8 byte), so that user-chosen names can
 * become parts of dot-separated configuration keys, file names and HTML attribute values.
 */
public final class Base16 {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Base16() {}

	public static String encode(String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch(UnsupportedEncodingException e) {
			throw new InternalError("UTF-8");
		}
		StringBuffer sb = new StringBuffer(b.length*2);
		for(int i=0; i<b.length; i++) {
			sb.append(DIGITS[(b[i] >> 4) & 15]);
			sb.append(DIGITS[b[i] & 15]);
		}
		return sb.toString();
	}

	public static String decode(String s) {
		byte[] b = new byte[s.length()/2];
		for(int i=0; i<b.length; i++)
			b[i] = (byte)((Character.digit(s.charAt(2*i), 16) << 4)
						  | Character.digit(s.charAt(2*i+1), 16));
		try {
			return new String(b, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			throw new InternalError("UTF-8");
		}
	}
}
