/*
 * Tests a DirectFrontend area /pub/ over a FilesysBackend named "files" on the rule's home,
 * serving files written under htdocs before each test. It covers content types and encodings, HEAD
 * and conditional requests, the directory redirect and the index styles, and compression on the
 * fly. It also covers PUT as governed by the Upload bit field, and checks that paths stay inside
 * their root.
 */
package weldalio.netforge.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.netforge.LiveServer;
import weldalio.tk.io.NFile;

/** A DirectFrontend area over a FilesysBackend, configured as a user would. */
public class DirectFrontendTest {

	@Rule public LiveServer s = new LiveServer();
	private File docs;
	private String area;

	@Before public void start() throws Exception {
		docs = new File(s.home, "htdocs");
		write("page.html", "<p>hello</p>");
		write("dir/README", "read me");
		write("dir/a.ps.gz", "zzz");
		write("idx/index.html", "the index");
		// A file one level above htdocs that no request through /pub/ may reach.
		write("../secret.txt", "secret");
		area = s.filesArea("/pub/", "weldalio.netforge.http.responder.DirectFrontend");
	}

	private void write(String name, String content) throws IOException {
		File f = new File(docs, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("ISO-8859-1"));
		out.close();
		// A fixed modification time keeps the Last-Modified value constant for the
		// If-Modified-Since check. HTTP dates have whole seconds, so the extra milliseconds do not
		// appear.
		f.setLastModified(1000000000123L);
	}


	@Test public void testFilesAndIndexes() throws Exception {
		s.set("Log", "Use access log", true);
		String a = s.get("/pub/page.html", "");
		// 12 is the byte count of the page, and the log is polled because the line may be written
		// after the answer.
		String log = s.accessLog("\"GET /pub/page.html HTTP/1.0\" 200 12");
		assertTrue(log, log.contains("\"GET /pub/page.html HTTP/1.0\" 200 12"));
		assertTrue(a, a.startsWith("HTTP/1.0 200 "));
		assertTrue(a, a.contains("\r\nContent-Type: text/html\r\n"));
		assertTrue(a, a.contains("\r\nContent-Length: 12\r\n"));
		assertTrue(a, a.contains("\r\nLast-Modified: Sun, 09 Sep 2001 01:46:40 GMT\r\n"));
		assertTrue(a, a.endsWith("\r\n\r\n<p>hello</p>"));
		a = s.request("HEAD /pub/page.html HTTP/1.0\r\n\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 200 ") && a.endsWith("Content-Length: 12\r\n\r\n"));
		a = s.get("/pub/page.html", "If-Modified-Since: Sun, 09 Sep 2001 01:46:40 GMT\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 304 "));
		// The .gz ending becomes the Content-Encoding, and the type comes from the .ps before it.
		a = s.get("/pub/dir/a.ps.gz", "");
		assertTrue(a, a.contains("\r\nContent-Type: application/postscript\r\n") && a.contains("\r\nContent-Encoding: x-gzip\r\n"));

		a = s.get("/pub/dir?x=1", "");
		// A directory without its trailing slash redirects to the slash form and keeps the query.
		assertTrue(a, a.startsWith("HTTP/1.0 302 ") && a.matches("(?s).*\r\nLocation: http://[^/]*/pub/dir/\\?x=1\r\n.*"));
		a = s.get("/pub/idx/", "");
		assertTrue(a, a.startsWith("HTTP/1.0 200 ") && a.endsWith("\r\n\r\nthe index"));
		String[] rows = {
			" <A HREF=\"a.ps.gz\">a.ps.gz</A>",
			"<IMG ALT=\"[POS]\" SRC=\"/icons/binary.gif\"> <A HREF=\"a.ps.gz\">a.ps.gz</A>",
			"<IMG ALT=\"[POS]\" SRC=\"/icons/binary.gif\"></TD><TD><A HREF=\"a.ps.gz\">a.ps.gz</A>"};
		for(int style=0; style<3; style++) {
			// Each of styles 0 to 2 draws the entry differently, and every style shows the README
			// text after the listing.
			s.set(area, "Index style", new Integer(style));
			a = s.get("/pub/dir/", "");
			assertTrue(a, a.startsWith("HTTP/1.0 200 ") && a.contains(rows[style]));
			assertTrue(a, a.contains("read me") && a.indexOf("read me") > a.indexOf("a.ps.gz</A>"));
		}

		s.set(area, "Compress files on the fly", Boolean.TRUE);
		a = s.get("/pub/page.html", "");
		// With compression on the fly the length is not known in advance, so no Content-Length is
		// sent, and the body must gunzip to the page.
		assertTrue(a, a.contains("\r\nContent-Encoding: x-gzip\r\n") && !a.contains("Content-Length"));
		byte[] body = a.substring(a.indexOf("\r\n\r\n")+4).getBytes("ISO-8859-1");
		byte[] b = new byte[100];
		int n = new GZIPInputStream(new ByteArrayInputStream(body)).read(b);
		assertEquals("<p>hello</p>", new String(b, 0, n, "ISO-8859-1"));

		assertTrue(s.get("/pub/nothing.html", "").startsWith("HTTP/1.0 404 "));
		// Both plain and percent-escaped dot segments must end in 404.
		assertTrue(s.get("/pub/../secret.txt", "").startsWith("HTTP/1.0 404 "));
		assertTrue(s.get("/pub/dir/%2e%2e/%2e%2e/secret.txt", "").startsWith("HTTP/1.0 404 "));
	}

	@Test public void testPut() throws Exception {
		String put = "PUT /pub/new/up.txt HTTP/1.0\r\nContent-Length: 5\r\n\r\nhello";
		assertTrue(s.request(put).startsWith("HTTP/1.0 403 "));
		// With only the first Upload bit set, the PUT into a missing directory fails with 500 and
		// creates nothing, and an empty body gets 400. With both bits set, the same PUT succeeds
		// with 201.
		s.set(area, "Upload", new boolean[] {true, false});
		assertTrue(s.request(put).startsWith("HTTP/1.0 500 "));
		assertFalse(new File(docs, "new").exists());
		assertTrue(s.request("PUT /pub/empty.txt HTTP/1.0\r\nContent-Length: 0\r\n\r\n").startsWith("HTTP/1.0 400 "));
		s.set(area, "Upload", new boolean[] {true, true});
		assertTrue(s.request(put).startsWith("HTTP/1.0 201 "));
		assertTrue(s.get("/pub/new/up.txt", "").endsWith("\r\n\r\nhello"));
	}

	/**
	 * getSub and getNFile resolve dot segments themselves and stop at their root. A .. above
	 * htdocs, or above the backend root, stays there, as the expected canonical paths show.
	 */
	@Test public void testPathsStayBelowTheNFile() throws Exception {
		Backend b = s.nf.backendManager.get("files");
		NFile docsRoot = b.getNFile("htdocs");
		assertEquals("/htdocs/dir/README", docsRoot.getSub("/dir/./x/../README").getCanonicalPath());
		assertEquals("/htdocs/secret.txt", docsRoot.getSub("../../dir/../../secret.txt").getCanonicalPath());
		assertEquals("/secret.txt", b.getNFile("/../htdocs/../../secret.txt").getCanonicalPath());
		assertEquals(docsRoot, b.getNFile("x/..//htdocs/"));
		assertEquals("/htdocs/dir", docsRoot.getSub("dir/README").getParent().getCanonicalPath());
	}
}
