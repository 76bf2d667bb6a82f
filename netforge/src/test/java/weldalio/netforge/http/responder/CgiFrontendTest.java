/*
 * Runs shell scripts as CGI programs through a live server's /cgi-bin/ area and checks what they
 * receive and how their output is returned. Each test writes its scripts with the script helper,
 * then requests them and matches the raw response text, changing area options with s.set between
 * requests where a case needs it.
 */
package weldalio.netforge.http.responder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.netforge.LiveServer;

/** A CgiFrontend area /cgi-bin/ over a FilesysBackend with shell scripts. */
public class CgiFrontendTest {

	@Rule public LiveServer s = new LiveServer();
	/**
	 * Area handle returned by filesArea; s.set needs it to change this area's options.
	 */
	private String area;

	@Before public void start() throws Exception {
		area = s.filesArea("/cgi-bin/", "weldalio.netforge.http.responder.CgiFrontend");
	}

	/**
	 * Writes an executable sh script under the server home's cgi-bin directory, creating the
	 * directory when it is missing.
	 */
	private void script(String name, String body) throws IOException {
		File f = new File(s.home, "cgi-bin/"+name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(("#!/bin/sh\n"+body+"\n").getBytes("ISO-8859-1"));
		out.close();
		f.setExecutable(true);
	}

	@Test public void environment() throws Exception {
		s.realm("Staff", "joe", "secret");
		s.set(area, "Authentication realm", "Staff");
		script("env.sh", "echo Content-Type: text/plain; echo; env");
		// REMOTE_USER=joe below shows these credentials are accepted by the Staff realm.
		String req = "GET /cgi-bin/env.sh/x/y?a=b HTTP/1.0\r\nX-Thing: one\r\nAuthorization: Basic am9lOnNlY3JldA==\r\n\r\n";
		String a = s.request(req);
		String[] vars = { "SERVER_SOFTWARE=NetForge/0.40", "SERVER_NAME=", "SERVER_PORT="+s.httpPort,
			"SERVER_PROTOCOL=HTTP/1.0", "GATEWAY_INTERFACE=CGI/1.1", "REQUEST_METHOD=GET",
			"SCRIPT_NAME=/cgi-bin/env.sh", "PATH_INFO=/x/y", "QUERY_STRING=a=b", "REMOTE_ADDR=127.0.0.1",
			"REMOTE_HOST=", "AUTH_TYPE=Basic", "REMOTE_USER=joe", "HTTP_X_THING=one" };
		// The leading "\n" makes each variable match only at the start of a line of env output.
		for (int i = 0; i < vars.length; i++) assertTrue(vars[i]+" in "+a, a.contains("\n"+vars[i]));
		// By default the Authorization header is not handed to the script.
		assertFalse(a, a.contains("HTTP_AUTHORIZATION"));
		// From an address without a name (where it has none), only REMOTE_ADDR
		InetAddress other = InetAddress.getByName("127.0.0.2");
		Socket c = new Socket(InetAddress.getByName("127.0.0.1"), s.httpPort, other, 0);
		c.getOutputStream().write(req.getBytes("ISO-8859-1"));
		// The "\A" delimiter makes next() return the whole stream up to the server closing it.
		a = new Scanner(c.getInputStream(), "ISO-8859-1").useDelimiter("\\A").next();
		c.close();
		assertTrue(a, a.contains("\nREMOTE_ADDR=127.0.0.2\n"));
		assertEquals(a, !other.getHostName().equals("127.0.0.2"), a.contains("REMOTE_HOST"));
		// With DNS lookup off REMOTE_HOST is never set, and the header option exposes the
		// Authorization value as HTTP_AUTHORIZATION.
		s.set(area, "DNS Lookup", Boolean.FALSE, "Pass \"Authorization\" headers to CGI programs", Boolean.TRUE);
		a = s.request(req);
		assertTrue(a, a.contains("\nHTTP_AUTHORIZATION=Basic am9lOnNlY3JldA==\n"));
		assertFalse(a, a.contains("REMOTE_HOST"));
	}

	@Test public void indexQueryIsTheCommandLine() throws Exception {
		script("args.sh", "echo; for a in \"$@\"; do echo \"[$a]\"; done");
		// A query with no '=' is split at '+' into decoded arguments, so quotes, "$(id)" and '*'
		// reach the script as literal text, one argument each.
		String a = s.get("/cgi-bin/args.sh?it%27s+%24%28id%29;*+%22q%22", "");
		assertTrue(a, a.endsWith("\n[it's]\n[$(id);*]\n[\"q\"]\n"));
	}

	@Test public void postBodyIsTheInput() throws Exception {
		script("cat.sh", "echo Content-Type: text/plain; echo; echo \"$CONTENT_TYPE $CONTENT_LENGTH\"; cat; echo '[end]'");
		// "line1\nab" is exactly 8 bytes, so the script's stdin ends at "ab" and "[end]" follows
		// with no newline between.
		String a = s.request("POST /cgi-bin/cat.sh HTTP/1.0\r\nContent-Type: text/x-test\r\nContent-Length: 8\r\n\r\nline1\nab");
		assertTrue(a, a.endsWith("\n\ntext/x-test 8\nline1\nab[end]\n"));
	}

	@Test public void parsedOutput() throws Exception {
		script("own.sh", "echo Status: 404 Gone away; echo X-Own: yes; echo; echo body");
		String a = s.get("/cgi-bin/own.sh", "");
		assertTrue(a, a.startsWith("HTTP/1.0 404 Gone away\n") && a.contains("\nX-Own: yes\n") && a.endsWith("\n\nbody\n"));
		assertFalse(a, a.contains("Pragma"));
		s.set(area, "Non-cacheable responses", Boolean.TRUE);
		script("plain.sh", "echo Content-Type: text/plain; echo; echo hi");
		a = s.get("/cgi-bin/plain.sh", "");
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\n") && a.contains("\nPragma: no-cache\n"));
		// 200000 bytes written to stderr must not stop the body from arriving.
		script("noisy.sh", "head -c 200000 /dev/zero >&2; echo; echo quiet");
		assertTrue(s.get("/cgi-bin/noisy.sh", "").endsWith("\n\nquiet\n"));
	}

	@Test public void location() throws Exception {
		// A Location with an absolute URL and no Status turns into a 302 redirect.
		script("away.sh", "echo Location: http://elsewhere.example/x; echo");
		String a = s.get("/cgi-bin/away.sh", "");
		assertTrue(a, a.startsWith("HTTP/1.0 302 ") && a.contains("\nLocation: http://elsewhere.example/x\r\n"));
		script("moved.sh", "echo Status: 301 Moved; echo Location: http://elsewhere.example/y; echo");
		a = s.get("/cgi-bin/moved.sh", "");
		assertTrue(a, a.startsWith("HTTP/1.0 301 Moved\n") && a.contains("\nLocation: http://elsewhere.example/y\r\n"));
		// A local-path Location is served inside the server; the second script sees the decoded
		// path info and the new query in place of "old".
		script("inner.sh", "echo Location: /cgi-bin/plain.sh/p%20q?r=1; echo");
		script("plain.sh", "echo; echo \"inside $PATH_INFO $QUERY_STRING\"");
		a = s.get("/cgi-bin/inner.sh?old", "");
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\n") && a.endsWith("\n\ninside /p q r=1\n"));
	}

	@Test public void nphOutputIsNotParsed() throws Exception {
		// Output of an nph- script is sent unchanged, status line included.
		script("nph-raw.sh", "printf 'HTTP/1.0 202 Raw\\r\\nX: y\\r\\n\\r\\nraw'");
		assertEquals("HTTP/1.0 202 Raw\r\nX: y\r\n\r\nraw", s.get("/cgi-bin/nph-raw.sh", ""));
		script("raw.sh", "echo Content-Type: text/plain; echo; echo hi");
		// Option value 2 passes even plain output through unparsed; value 1 parses even nph-
		// output, which then gets a fresh 200 status line.
		s.set(area, "Parse output", new Integer(2));
		assertEquals("Content-Type: text/plain\n\nhi\n", s.get("/cgi-bin/raw.sh", ""));
		s.set(area, "Parse output", new Integer(1));
		assertTrue(s.get("/cgi-bin/nph-raw.sh", "").startsWith("HTTP/1.0 200 OK\n"));
	}

	@Test public void missingOrFailingScript() throws Exception {
		// A missing script gives 404, a non-executable one 403, and the bare directory 404.
		assertTrue(s.get("/cgi-bin/none.sh", "").startsWith("HTTP/1.0 404 "));
		script("broken.sh", "echo never");
		new File(s.home, "cgi-bin/broken.sh").setExecutable(false);
		assertTrue(s.get("/cgi-bin/broken.sh", "").startsWith("HTTP/1.0 403 "));
		assertTrue(s.get("/cgi-bin/", "").startsWith("HTTP/1.0 404 "));
	}
}
