package weldalio.tk.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The name/value pairs of an application/x-www-form-urlencoded form or query string, decoded.
 * The values of a name that occurs more than once are joined into one string in their order
 * (a checkbox group gives e.g. ".0..2."). Values keep their line breaks.
 */
public class FormData {

	private Hashtable data = new Hashtable();

	/**
	 * An empty form.
	 */
	public FormData() {}

	public FormData(String urlEncoded) {
		parse(urlEncoded);
	}

	/**
	 * Reads length bytes of a request body and parses them.
	 */
	public FormData(InputStream in, int length) throws IOException {
		byte[] b = new byte[length];
		for(int n=0, r; n<length; n+=r) {
			r = in.read(b, n, length-n);
			if(r < 0) throw new EOFException("Form data ends early");
		}
		parse(new String(b, "ISO-8859-1"));
	}

	private void parse(String s) {
		int start = 0;
		while(start <= s.length()) {
			int end = s.indexOf('&', start);
			if(end == -1) end = s.length();
			if(end > start) {
				String pair = s.substring(start, end), name, value;
				int eq = pair.indexOf('=');
				if(eq == -1) {
					name = URLDecoder.decode(pair);
					value = "";
				} else {
					name = URLDecoder.decode(pair.substring(0, eq));
					value = URLDecoder.decode(pair.substring(eq+1));
				}
				String old = (String)data.get(name);
				data.put(name, old == null ? value : old+value);
			}
			start = end+1;
		}
	}

	/**
	 * Returns the value of the named field, or null when the form has none.
	 */
	public String get(String name) {
		return (String)data.get(name);
	}
}
