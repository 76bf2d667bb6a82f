package weldalio.tk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SGMLLiteralTest {

	@Test
	public void escapesMarkup() {
		// Single quotes are left as they are. A null input encodes to the empty string.
		assertEquals("a &lt;b&gt; &amp; &quot;c&quot; 'd'", SGMLLiteral.encode("a <b> & \"c\" 'd'"));
		assertEquals("plain", SGMLLiteral.encode("plain"));
		assertEquals("", SGMLLiteral.encode(null));
	}
}
