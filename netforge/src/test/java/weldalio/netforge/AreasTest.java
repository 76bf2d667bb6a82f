/*
 * Configures areas on a live server as a user would, through the area, add, set and realm helpers
 * of LiveServer, and checks the raw HTTP/1.0 responses. It covers the echoing test responder,
 * redirection with placeholders, choosing areas by Host header, and basic authentication combined
 * with a host protection space.
 */
package weldalio.netforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** The core areas of a started server, configured as a user would. */
public class AreasTest {

	@Rule public LiveServer s = new LiveServer();

	private static final String TEST = "weldalio.netforge.http.responder.TestResponder",
		REDIRECT = "weldalio.netforge.http.responder.RedirectionResponder";

	@Test public void testResponderEchoesTheRequest() throws Exception {
		s.area("/test/", TEST);
		// The continuation line " two" must be folded into "one two", %20 decoded to a space, and
		// header names lower-cased.
		String a = s.request("GET /test/a%20b/c?x=1 HTTP/1.0\r\nHost: h.example:81\r\nX-Thing: one\r\n two\r\n\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\nServer: NetForge/0.40 NetForge-Test/0.2\r\n"));
		assertTrue(a, a.contains("<I>get</I> URI \"<I>/test/a b/c</I>\" (local :\"<I>/a b/c</I>\")"));
		// The base name is the area path without its trailing slash; the local name is the rest of
		// the path.
		assertTrue(a, a.contains("Base name: <I>/test</I><P>User: <I>anonymous</I>"));
		assertTrue(a, a.contains("<TR><TH>x-thing</TH><TD ALIGN=CENTER>one two</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>host</TH><TD ALIGN=CENTER>h.example:81</TD></TR>"));
	}

	@Test public void redirectionExpandsTheDestination() throws Exception {
		String area = s.area("/old/", REDIRECT);
		// $BASENAME, $LOCALNAME and $OPTIONS become "/old", "/a/b" and "?q=1&r" for the request
		// below.
		s.set(area, "Destination URL", "http://new.example/x$BASENAME$LOCALNAME$OPTIONS");
		String a = s.get("/old/a/b?q=1&r", "");
		assertTrue(a, a.startsWith("HTTP/1.0 302 Moved Temporarily\r\n"));
		assertTrue(a, a.contains("\r\nLocation: http://new.example/x/old/a/b?q=1&r\r\n"));
		s.set(area, "Permanent", Boolean.TRUE);
		// The area also matches "/old" without a slash; the local name and options are then empty.
		a = s.get("/old", "");
		assertTrue(a, a.startsWith("HTTP/1.0 301 Moved Permanently\r\n"));
		assertTrue(a, a.contains("\r\nLocation: http://new.example/x/old\r\n"));
	}

	@Test public void hostMultiplexChoosesTheAreasByHost() throws Exception {
		String area = s.area("/", "weldalio.netforge.http.responder.HostMultiplexResponder");
		String lookup = "weldalio.netforge.http.ResponderLookup";
		// Each host gets its own lookup holding one area at "/".
		s.add(s.add(area, "a.test", lookup), "/", TEST);
		s.add(s.add(area, "b.test", lookup), "/", REDIRECT);
		// The port in the Host header is ignored when matching a host.
		assertTrue(s.request("GET /x HTTP/1.0\r\nHost: a.test:8080\r\n\r\n").startsWith("HTTP/1.0 200 "));
		assertTrue(s.request("GET /x HTTP/1.0\r\nHost: b.test\r\n\r\n").startsWith("HTTP/1.0 302 "));
		// An unknown host gives 404; a request with no Host header at all gives 403.
		assertTrue(s.request("GET /x HTTP/1.0\r\nHost: c.test\r\n\r\n").startsWith("HTTP/1.0 404 "));
		assertTrue(s.get("/x", "").startsWith("HTTP/1.0 403 "));
		s.set(area, "Default host", "b.test");
		String a = s.request("GET /x HTTP/1.0\r\nHost: c.test\r\n\r\n");
		// Once a default host is set, it serves unknown hosts and requests without a Host header
		// alike.
		assertTrue(a, a.startsWith("HTTP/1.0 302 ") && a.contains("\r\nLocation: /x\r\n"));
		assertTrue(s.get("/x", "").startsWith("HTTP/1.0 302 "));
	}

	@Test public void basicAuthenticationAndHostProtection() throws Exception {
		String realm = s.realm("Staff", "joe", "secret");
		// The leading "-" in the host list excludes the loopback address the test connects from.
		s.set(s.add("Prot", "nolocal", "weldalio.netforge.security.HostProtectionSpace"), "Hosts", "-127.0.0.1");
		String area = s.area("/test/", TEST);
		s.set(area, "Authentication realm", "Staff");

		String a = s.get("/test/", "");
		assertTrue(a, a.startsWith("HTTP/1.0 401 Unauthorized\r\n") && a.contains("\r\nWWW-Authenticate: Basic realm=\"Staff\"\r\n"));
		// Valid credentials give 200 and the realm's user is shown; a wrong password gives 401
		// naming that user.
		a = s.request("GET /test/ HTTP/1.0\r\nAuthorization: Basic am9lOnNlY3JldA==\r\n\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\n") && a.contains("User: <I>joe</I>"));
		a = s.request("GET /test/ HTTP/1.0\r\nAuthorization: Basic am9lOndyb25n\r\n\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 401 ") && a.contains("Authorization failed for user <I>joe</I>"));

		s.set(realm, "Protection Space", "nolocal");
		a = s.request("GET /test/ HTTP/1.0\r\nAuthorization: Basic am9lOnNlY3JldA==\r\n\r\n");
		// With the realm put in the host protection space, even valid credentials are refused with
		// 403 from loopback.
		assertTrue(a, a.startsWith("HTTP/1.0 403 Forbidden\r\n") && a.contains("NetForge Error"));
	}
}
