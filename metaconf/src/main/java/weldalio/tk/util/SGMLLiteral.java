package weldalio.tk.util;

/**
 * Escapes text for HTML content and quoted attribute values.
 */
public final class SGMLLiteral {

	private SGMLLiteral() {}

	/**
	 * Replaces &amp;, &lt;, &gt; and &quot; by their entities. null gives an empty string.
	 */
	public static String encode(String s) {
		if(s == null) return "";
		StringBuffer sb = null;
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			String e;
			switch(c) {
			case '&': e = "&amp;"; break;
			case '<': e = "&lt;"; break;
			case '>': e = "&gt;"; break;
			case '"': e = "&quot;"; break;
			default: e = null;
			}
			if(e != null && sb == null) sb = new StringBuffer(s.substring(0, i));
			if(sb != null) {
				if(e != null) sb.append(e);
				else sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}
}
