package weldalio.tk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class FormDataTest {

	@Test
	public void decodesPairsJoinsRepeatedNamesAndKeepsLineBreaks() throws Exception {
		byte[] body = "Flags=.0.&Flags=.2.&Hosts=%2Ba.example%0D%0A-b+c&empty=&__button=++Go++&rest"
			.getBytes("ISO-8859-1");
		FormData f = new FormData(new ByteArrayInputStream(body), body.length);
		assertEquals(".0..2.", f.get("Flags"));
		assertEquals("+a.example\r\n-b c", f.get("Hosts"));
		assertEquals("", f.get("empty"));
		assertEquals("  Go  ", f.get("__button"));
		assertNull(f.get("missing"));
	}
}
