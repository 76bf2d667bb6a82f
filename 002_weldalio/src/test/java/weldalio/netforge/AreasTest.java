package weldalio.netforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The core areas of a started server, configured as a user would. */
public class AreasTest {

	private LiveServer s;

	@Before public void start() throws Exception {
		s = new LiveServer();
		s.start();
	}

	@After public void stop() {
		s.stop();
	}

	@Test public void testResponderEchoesTheRequest() throws Exception {
		LiveServer.add(s.nf.confman, s.areas(), "/test/", "weldalio.netforge.http.responder.TestResponder");
		String a = s.request("GET /test/a%20b/c?x=1 HTTP/1.0\r\nHost: h.example:81\r\nX-Thing: one\r\n two\r\n\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\nServer: NetForge/0.40 NetForge-Test/0.2\r\n"));
		assertTrue(a, a.contains("<I>get</I> URI \"<I>/test/a b/c</I>\" (local :\"<I>/a b/c</I>\")"));
		assertTrue(a, a.contains("Base name: <I>/test</I><P>User: <I>anonymous</I>"));
		assertTrue(a, a.contains("<TR><TH>x-thing</TH><TD ALIGN=CENTER>one two</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>host</TH><TD ALIGN=CENTER>h.example:81</TD></TR>"));
	}
}
