package weldalio.tk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;

import org.junit.Test;

public class URLParserTest {

	@Test
	public void splitsMetaconfURL() throws Exception {
		// Colons inside the auth info do not split it. The file part keeps its %-escapes.
		URLParser u = new URLParser("metaconf://admin:se:cret@example.org:4711/Net%20Forge");
		assertEquals("admin:se:cret", u.getAuthInfo());
		assertEquals("example.org", u.getHost());
		// The argument of getPort is the default. It is returned only when the URL has no port, as
		// the second URL shows.
		assertEquals(4711, u.getPort(1377));
		assertEquals("Net%20Forge", u.getFile());

		u = new URLParser("metaconf://localhost/NetForge");
		assertNull(u.getAuthInfo());
		assertEquals("localhost", u.getHost());
		assertEquals(1377, u.getPort(1377));
		assertEquals("NetForge", u.getFile());

		// An empty file part gives null, with or without the trailing slash.
		assertNull(new URLParser("metaconf://localhost/").getFile());
		assertNull(new URLParser("metaconf://localhost").getFile());
	}

	@Test
	public void rejectsMalformedURLs() {
		// A URL needs the scheme, a non-empty host and a numeric port.
		String[] bad = { "localhost/NetForge", "metaconf:///NetForge", "metaconf://host:port/App" };
		for(int i=0; i<bad.length; i++) {
			try {
				new URLParser(bad[i]);
				fail(bad[i]);
			} catch(MalformedURLException e) {}
		}
	}
}
