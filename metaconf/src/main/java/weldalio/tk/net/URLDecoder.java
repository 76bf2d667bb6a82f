package weldalio.tk.net;

/**
 * Decodes URL-encoded text: "%XX" gives the character with that code (0-255) and '+' a space.
 * A '%' that two hex digits don't follow is kept as it is.
 */
public final class URLDecoder {

	private URLDecoder() {}

	public static String decode(String s) {
		if(s.indexOf('%') == -1 && s.indexOf('+') == -1) return s;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c == '+') sb.append(' ');
			else if(c == '%' && i+2 < s.length() && hex(s, i+1)) {
				sb.append((char)Integer.parseInt(s.substring(i+1, i+3), 16));
				i += 2;
			} else sb.append(c);
		}
		return sb.toString();
	}

	private static boolean hex(String s, int i) {
		return Character.digit(s.charAt(i), 16) != -1 && Character.digit(s.charAt(i+1), 16) != -1;
	}
}
