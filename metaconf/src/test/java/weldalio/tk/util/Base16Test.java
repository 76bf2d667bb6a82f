package weldalio.tk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Base16Test {

	@Test
	public void roundTrip() {
		// The names include the empty string and non-ASCII characters. Each encodes to upper-case
		// hex digits only and decodes back unchanged.
		String[] names = { "", "*.html", "a.b/c d", "M\u00fcller \u20ac", "/cgi-bin/" };
		for(int i=0; i<names.length; i++) {
			String e = Base16.encode(names[i]);
			assertTrue(e, e.matches("[0-9A-F]*"));
			assertEquals(names[i], Base16.decode(e));
		}
	}
}
