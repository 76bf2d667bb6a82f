package weldalio.tk.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLDecoderTest {

	@Test
	public void decodesEscapesAndPlus() {
		assertEquals("/a b/c d&e", URLDecoder.decode("/a%20b/c+d%26e"));
		assertEquals("\u00e4\r\n", URLDecoder.decode("%E4%0d%0A"));
		// A "%" that is not followed by two hex digits is kept as it stands.
		assertEquals("100% %zz %4", URLDecoder.decode("100%25 %zz %4"));
	}
}
