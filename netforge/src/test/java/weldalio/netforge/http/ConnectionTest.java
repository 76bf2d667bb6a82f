/*
 * Checks how Connection reads an HTTP request line and its header fields from a byte stream, and
 * how a live server answers by protocol version. The parse helper feeds a raw string through
 * Connection.readLine and Connection.parse and keeps whatever those two leave unread in the shared
 * static rest, so tests can see where header parsing stopped.
 */
package weldalio.netforge.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;

import weldalio.netforge.LiveServer;
import weldalio.netforge.http.exception.MessageException;

/** The request line and header rules of the HTTP server. */
public class ConnectionTest {

	@Rule public LiveServer s = new LiveServer();

	/**
	 * Bytes still unread after the last parse call; it is overwritten on every call, so read it
	 * before parsing again.
	 */
	private static String rest;

	private static Request parse(String raw) throws Exception {
		Request r = new Request();
		InputStream in = new ByteArrayInputStream(raw.getBytes("ISO-8859-1"));
		Connection.parse(r, Connection.readLine(in), in);
		// On a ByteArrayInputStream, available() is exactly the count of bytes left, so one read
		// takes all that header parsing did not consume.
		byte[] b = new byte[in.available()];
		in.read(b);
		rest = new String(b, "ISO-8859-1");
		return r;
	}

	@Test public void requestLineAndHeader() throws Exception {
		// The tab-led line "\ttwo" continues X-Long and folds to "one two"; the two Accept fields,
		// differing in case, join as "a, b" under the lower-case name.
		Request r = parse("POST /a%2Fb/c?x=%41 HTTP/1.0\r\nContent-Type: text/plain\r\nX-Long: one\r\n\ttwo\r\n"+
			"Accept: a\r\nACCEPT:b\r\n\r\nbody");
		assertEquals("POST", r.requestMethod);
		assertEquals("/a%2Fb/c?x=%41", r.encodedURI);
		assertEquals("/a/b/c", r.name);
		assertEquals("x=%41", r.encodedOptions);
		assertEquals(1, r.httpVersionMajor);
		assertEquals(0, r.httpVersionMinor);
		assertEquals("text/plain", r.get("content-type"));
		assertEquals("one two", r.get("x-long"));
		assertEquals("a, b", r.get("accept"));
		assertEquals("body", rest);
		// A bare LF line end is accepted as well as CRLF.
		r = parse("GET / HTTP/1.1\n\n");
		assertEquals(1, r.httpVersionMinor);
	}

	@Test public void http09HasNoHeader() throws Exception {
		// Without a version token the request counts as HTTP/0.9: no header is read and the
		// following lines stay in the stream.
		Request r = parse("GET /x\r\nHost: h\r\n\r\n");
		assertEquals(0, r.httpVersionMajor);
		assertTrue(r.isEmpty());
		assertEquals("Host: h\r\n\r\n", rest);
	}

	@Test public void malformedRequestsAreBad() throws Exception {
		// Each entry must fail with code 400: a missing URI, an extra token, a wrong protocol
		// name, a version without a minor number, a header without a colon and one with an empty
		// name.
		String[] bad = { "GET\r\n\r\n", "GET / HTTP/1.0 x\r\n\r\n", "GET / HTTX/1.0\r\n\r\n", "GET / HTTP/1\r\n\r\n",
			"GET / HTTP/1.0\r\nNo colon\r\n\r\n", "GET / HTTP/1.0\r\n: empty name\r\n\r\n" };
		for(int i=0; i<bad.length; i++) {
			try { parse(bad[i]); fail(bad[i]); }
			catch(MessageException e) { assertEquals(400, e.code); }
		}
	}

	@Test public void ifModifiedSince() throws Exception {
		// Anything after ';' is ignored and the date comes back in epoch milliseconds; an
		// unparseable or absent value gives -1.
		assertEquals(783459811000L, parse("GET / HTTP/1.0\r\nIf-Modified-Since: Sat, 29 Oct 1994 19:43:31 GMT; length=3\r\n\r\n").getIfModifiedSince());
		assertEquals(-1L, parse("GET / HTTP/1.0\r\nIf-Modified-Since: yesterday\r\n\r\n").getIfModifiedSince());
		assertEquals(-1L, parse("GET / HTTP/1.0\r\n\r\n").getIfModifiedSince());
	}

	@Test public void answersByVersion() throws Exception {
		s.area("/t/", "weldalio.netforge.http.responder.TestResponder");
		// A 0.9 request gets the bare body with no status line or header.
		String a = s.request("GET /t/\r\n");
		assertTrue(a, a.startsWith("<HTML><HEAD><TITLE>NetForge Test</TITLE>"));
		a = s.request("GET /t/ HTTP/1.1\r\nHost: localhost\r\n\r\n");
		// A 1.1 request is still answered with an HTTP/1.0 status line.
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\n") && a.endsWith("</HTML>"));
		a = s.request("GET / HTTP/1.0\r\nbroken\r\n\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 400 Bad Request\r\n") && a.contains("Malformed header field."));
	}
}
