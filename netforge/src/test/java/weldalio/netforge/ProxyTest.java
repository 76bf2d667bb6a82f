/*
 * Tests a forwarding responder mapped to the "http:" and "ftp:" prefixes and to a local path. A
 * TestResponder area on the same server acts as the origin, so a forwarded request comes back into
 * the server that received it. A second rule instance serves as the parent proxy. Each test
 * configures areas through the rule and checks raw answers.
 */
package weldalio.netforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** A ProxyResponder area "http:" and a TestResponder area /test/ as the origin, on one server. */
public class ProxyTest {

	/**
	 * Two instances with separate homes and ports; parent is configured only in the parent proxy
	 * test.
	 */
	@Rule public LiveServer s = new LiveServer(), parent = new LiveServer();
	private String proxy, test, origin;

	@Before public void start() throws Exception {
		proxy = s.area("http:", "weldalio.netforge.http.proxy.ProxyResponder");
		test = s.area("/test/", "weldalio.netforge.http.responder.TestResponder");
		// Absolute URL prefix that routes through the http: area back to this server's /test/
		// area.
		origin = "http://127.0.0.1:"+s.httpPort;
	}

	/**
	 * Drops the Date header so that two answers made in different seconds can be compared.
	 */
	private static String noDate(String a) {
		return a.replaceFirst("\r\nDate: [^\r]*", "");
	}

	@Test public void clientGetsTheOriginsAnswerUnchanged() throws Exception {
		s.set("Log", "Use access log", true);
		String direct = s.request("GET /test/a%20b?x=1 HTTP/1.0\r\nX-Thing: one\r\n\r\n");
		String a = s.request("GET "+origin+"/test/a%20b?x=1 HTTP/1.0\r\nX-Thing: one\r\n\r\n");
		assertTrue(a, a.contains("URI \"<I>/test/a b</I>\""));
		// Apart from Date, the forwarded answer must equal the direct one exactly.
		assertEquals(noDate(direct), noDate(a));
		// Polled because the line may be logged after the answer reaches the client. The logged
		// request line keeps the absolute URL with its escapes.
		String log = s.accessLog(origin+"/test/a%20b?x=1 HTTP/1.0\" 200 ");
		assertTrue(log, log.contains(origin+"/test/a%20b?x=1 HTTP/1.0\" 200 "));
	}

	@Test public void postBodyReachesTheOrigin() throws Exception {
		s.area("/config/", "weldalio.netforge.http.responder.WebconfigResponder");
		// The same form fields that WebconfigTest posts: the context key, the perform button and
		// the new Test value.
		String body = "__context="+test+"&__button=++Perform+changes++&Test=fpost";
		String a = s.request("POST "+origin+"/config/"+test+" HTTP/1.0\r\nContent-Length: "+body.length()+"\r\n\r\n"+body);
		// The config page's 302 comes back through the proxy, and the origin then shows the
		// changed value.
		assertTrue(a, a.startsWith("HTTP/1.0 302 "));
		assertTrue(s.get("/test/", "").contains("value is \"fpost\""));
	}

	@Test public void parentProxyGetsTheRequest() throws Exception {
		parent.area("http:", "weldalio.netforge.http.responder.TestResponder");
		// With a parent set, the request goes to the parent instance, whose http: area is a
		// TestResponder, so the answer shows the full URL and that area's base name.
		s.set(proxy, "Parent Proxy", "http://127.0.0.1:"+parent.httpPort+"/", "Use Parent Proxy", Boolean.TRUE);
		String a = s.get(origin+"/test/x", "");
		assertTrue(a, a.contains("URI \"<I>"+origin+"/test/x</I>\""));
		assertTrue(a, a.contains("Base name: <I>http:</I>"));
	}

	@Test public void destinationErrors() throws Exception {
		s.area("ftp:", "weldalio.netforge.http.proxy.ProxyResponder");
		// An unsupported scheme gives 400, an unknown host 404, and a port with nothing listening
		// 500.
		assertTrue(s.get("ftp://127.0.0.1/x", "").startsWith("HTTP/1.0 400 "));
		assertTrue(s.get("http://no.such.host.invalid/x", "").startsWith("HTTP/1.0 404 "));
		assertTrue(s.get("http://127.0.0.1:"+LiveServer.freePort()+"/x", "").startsWith("HTTP/1.0 500 "));
	}

	@Test public void localAreaServesTheOriginsPages() throws Exception {
		String k = s.area("/proxied/", "weldalio.netforge.http.proxy.ProxyResponder");
		// The path below /proxied/ and the query fill $LOCALNAME and $OPTIONS, so /proxied/a/b?z=2
		// reaches /test/a/b on the origin.
		s.set(k, "Destination URL", origin+"/test$LOCALNAME$OPTIONS");
		String a = s.get("/proxied/a/b?z=2", "");
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\nServer: NetForge/0.40 NetForge-Test/0.2\r\n"));
		assertTrue(a, a.contains("URI \"<I>/test/a/b</I>\""));
	}
}
