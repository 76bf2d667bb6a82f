package weldalio.tk.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 decoding (RFC 2045), e.g. of the cookie of HTTP basic authentication.
 */
public final class Base64 {

	private Base64() {}

	/** Decodes the Base64 text into a String of ISO-8859-1 characters; illegal characters are skipped. */
	public static String decode(String s) {
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
		byte[] b = java.util.Base64.getMimeDecoder().decode(s);
		try {
			// ISO-8859-1 maps each byte to one char, so no byte value is lost.
			return new String(b, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}
}
