package weldalio.tk.mime;

/**
* RFC 2047 encoded words ("=?charset?Q?...?=" or "=?charset?B?...?="),
* used for header values that are not plain ASCII.
*/
public final class EncodedWord {

	private EncodedWord() {}

	/**
	* Decodes an encoded word. A plain word, or one whose charset or
	* encoding is unknown or broken, is returned unchanged.
	*/
	public static String decodeWord(String word) {
		if(!word.startsWith("=?") || !word.endsWith("?=")) return word;
		int q = word.indexOf('?', 2);
		// q is the '?' after the charset; e.g. in "=?UTF-8?Q?a?=" q is 7, the encoding letter is
		// at 8, the '?' at 9 and the text is "a".
		if(q < 3 || q+3 > word.length()-2 || word.charAt(q+2) != '?') return word;
		String charset = word.substring(2, q);
		// RFC 2231 adds a language: charset*language
		if(charset.indexOf('*') != -1) charset = charset.substring(0, charset.indexOf('*'));
		String text = word.substring(q+3, word.length()-2);
		try {
			switch(word.charAt(q+1)) {
			case 'B': case 'b':
				return new String(java.util.Base64.getDecoder().decode(text), charset);
			case 'Q': case 'q':
				// "_" is a space, "=XX" the byte XX
				byte[] b = new byte[text.length()];
				int n = 0;
				for(int i=0; i<text.length(); i++) {
					char c = text.charAt(i);
					if(c == '_') b[n++] = ' ';
					else if(c == '=' && i+2 < text.length()) {
						b[n++] = (byte)Integer.parseInt(text.substring(i+1, i+3), 16);
						i += 2;
					} else b[n++] = (byte)c;
				}
				return new String(b, 0, n, charset);
			}
		} catch(Exception e) {}
		return word;
	}
}
