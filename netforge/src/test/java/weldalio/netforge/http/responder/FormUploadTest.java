/*
 * Sends form-based uploads to a FormUploadResponder area on a live server and checks the files
 * written into the htdocs directory behind DirectFrontend areas. The form helper builds
 * multipart/form-data bodies whose first part is the target directory field, post sends them, and
 * read loads a stored file back for comparison.
 */
package weldalio.netforge.http.responder;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.netforge.LiveServer;

/**
* Form-based upload through a FormUploadResponder area into a DirectFrontend
* area that allows uploads, on a running NetForge.
*/
public class FormUploadTest {

	@Rule public LiveServer s = new LiveServer();
	/**
	 * htdocs under the server home; the tests expect both /files and /ro to store files here.
	 */
	private File docs;
	/**
	 * Handle of the upload area, used to change its options.
	 */
	private String upload;

	@Before public void start() throws Exception {
		docs = new File(s.home, "htdocs");
		docs.mkdirs();
		// /files gets the upload flags {true, false}; /ro keeps its default, which refuses
		// uploads.
		s.set(s.filesArea("/files/", "weldalio.netforge.http.responder.DirectFrontend"), "Upload", new boolean[] {true, false});
		s.filesArea("/ro/", "weldalio.netforge.http.responder.DirectFrontend");
		upload = s.area("/upload/", "weldalio.netforge.http.responder.FormUploadResponder");
	}

	/**
	 * Content-Length is the body's char count, so bodies here must hold only single-byte
	 * characters.
	 */
	private String post(String type, String body) throws IOException {
		return s.request("POST /upload HTTP/1.0\r\nContent-Type: "+type+"\r\nContent-Length: "
			+body.length()+"\r\n\r\n"+body);
	}

	/** A form with the directory field and the parts, each "name\0filename\0content" or "name\0\0content". */
	private static String form(String dir, String[] files) {
		// Parts are separated by the fixed boundary AaB03x, which the Content-Type given to post
		// must match.
		StringBuffer sb = new StringBuffer("--AaB03x\r\nContent-Disposition: form-data; name=\"dir\"\r\n\r\n"+dir+"\r\n");
		for(int i=0; i<files.length; i++) {
			// The limit of 3 keeps any further NUL inside the content.
			String[] f = files[i].split("\0", 3);
			sb.append("--AaB03x\r\nContent-Disposition: form-data; name=\""+f[0]+"\"");
			// An empty file name leaves out the filename parameter altogether.
			if(f[1].length() > 0) sb.append("; filename=\""+f[1]+"\"");
			sb.append("\r\nContent-Type: text/plain\r\n\r\n"+f[2]+"\r\n");
		}
		return sb.append("--AaB03x--\r\n").toString();
	}

	private String read(String name) throws IOException {
		FileInputStream in = new FileInputStream(new File(docs, name));
		// The buffer is sized to the file's length and filled by a single read.
		byte[] b = new byte[(int)new File(docs, name).length()];
		in.read(b);
		in.close();
		return new String(b, "ISO-8859-1");
	}

	@Test public void testForm() throws Exception {
		String a = s.get("/upload", "");
		assertTrue(a, a.startsWith("HTTP/1.0 200 "));
		assertTrue(a, a.contains("ENCTYPE=\"multipart/form-data\"") || a.contains("enctype=\"multipart/form-data\""));
		assertTrue(a, a.contains("<INPUT TYPE=TEXT NAME=\"dir\" VALUE=\"/\" SIZE=75>"));
		assertTrue(a, a.contains("<INPUT TYPE=FILE NAME=\"files\" SIZE=63,10>"));
		assertTrue(a, a.contains("Upload") && a.toLowerCase().contains("type=reset"));
	}

	@Test public void testUpload() throws Exception {
		String mixed = "Content-Type: multipart/mixed; boundary=BbC04y\r\n\r\n"
			+ "--BbC04y\r\nContent-Disposition: file; filename=\"b.gif\"\r\nContent-Type: image/gif\r\n\r\nGIF89a\r\n"
			+ "--BbC04y\r\nContent-Disposition: file; filename=\"=?ISO-8859-1?Q?B=E4r.txt?=\"\r\n\r\nbear\r\n--BbC04y--";
		// The nested part is spliced in just before the closing delimiter, so the body has a plain
		// file part followed by the mixed one.
		String body = form("/files", new String[] {"files\0a.txt\0one\r\ntwo"}).replace("--AaB03x--\r\n",
			"--AaB03x\r\nContent-Disposition: form-data; name=\"files\"\r\n"+mixed+"\r\n--AaB03x--\r\n");
		String a = post("multipart/form-data; boundary=AaB03x", body);
		// A successful upload answers 201 by default.
		assertTrue(a, a.startsWith("HTTP/1.0 201 "));
		assertTrue(a, a.contains("<TR><TD align=center>a.txt</TD><TD align=center>text/plain</TD><TD align=center>OK</TD></TR>"));
		assertTrue(a, a.contains("<TR><TD align=center>b.gif</TD><TD align=center>image/gif</TD><TD align=center>OK</TD></TR>"));
		// Only the end of the decoded name is matched here; the stored file is checked by name
		// below.
		assertTrue(a, a.contains("r.txt</TD><TD align=center>text/plain</TD><TD align=center>OK</TD></TR>"));
		assertEquals("one\r\ntwo", read("a.txt"));
		assertEquals("GIF89a", read("b.gif"));
		assertEquals("bear", read("B\u00e4r.txt"));

		s.set(upload, "Return code 200 for successful uploads", Boolean.TRUE);
		a = post("multipart/form-data; boundary=AaB03x", form("/files", new String[] {"files\0c.txt\0three"}));
		assertTrue(a, a.startsWith("HTTP/1.0 200 "));
		assertEquals("three", read("c.txt"));
	}

	@Test public void testFailures() throws Exception {
		// Three parts: one with empty content, one without a file name, and one whose field is not
		// "files".
		String a = post("multipart/form-data; boundary=AaB03x", form("/files", new String[] {
			"files\0empty.txt\0", "files\0\0no name", "other\0x.txt\0not a file"}));
		assertTrue(a, a.startsWith("HTTP/1.0 201 "));
		assertTrue(a, a.contains("<TD align=center>empty.txt</TD><TD align=center>text/plain</TD><TD align=center><B>Empty file</B>"));
		assertTrue(a, a.contains("<TD align=center><B>No file name</B>"));
		// Only two table rows appear, so the part named "other" is not reported, and none of the
		// three is written.
		assertEquals(2, a.split("<TR><TD").length - 1);
		assertEquals(0, docs.list().length);

		// The /ro area forbids uploads, so the whole request fails with 403.
		a = post("multipart/form-data; boundary=AaB03x", form("/ro", new String[] {"files\0a.txt\0one"}));
		assertTrue(a, a.startsWith("HTTP/1.0 403 ") && a.contains("Uploads are not allowed in area"));
		assertEquals(0, docs.list().length);
	}

	@Test public void testOtherRequests() throws Exception {
		// A urlencoded form is answered with the x-please-send-files type, a body naming the
		// upload URL and the files field, and the original form data.
		String a = post("application/x-www-form-urlencoded", "dir=%2Ffiles&files=a.txt");
		assertTrue(a, a.startsWith("HTTP/1.0 200 "));
		assertTrue(a, a.contains("\r\nContent-Type: application/x-please-send-files\r\n"));
		assertTrue(a, a.endsWith(":"+s.httpPort+"/upload\r\nfiles\r\ndir=%2Ffiles&files=a.txt"));

		// With old-browser support off, the same form is refused with 400.
		s.set(upload, "Support old browsers", Boolean.FALSE);
		a = post("application/x-www-form-urlencoded", "dir=%2Ffiles&files=a.txt");
		assertTrue(a, a.startsWith("HTTP/1.0 400 ") && a.contains("does not support form-based file uploads"));
		a = post("text/plain", "a.txt");
		assertTrue(a, a.startsWith("HTTP/1.0 400 ") && a.contains("multipart/form-data"));
		// A request with no Content-Type is refused like one of the wrong type.
		a = s.request("POST /upload HTTP/1.0\r\nContent-Length: 5\r\n\r\na.txt");
		assertTrue(a, a.startsWith("HTTP/1.0 400 ") && a.contains("multipart/form-data"));
		// An empty multipart body is refused with a content length message.
		a = post("multipart/form-data; boundary=AaB03x", "");
		assertTrue(a, a.startsWith("HTTP/1.0 400 ") && a.contains("content length"));
	}
}
