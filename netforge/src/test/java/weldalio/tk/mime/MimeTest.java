/*
 * Tests MIME parsing with a multipart/form-data body that nests a multipart/mixed part, and
 * decoding of encoded words.
 */
package weldalio.tk.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;

public class MimeTest {

	/**
	 * This takes the part's whole content in a single read of available() bytes. ISO-8859-1 maps
	 * each byte to one char.
	 */
	private static String content(Entity e) throws IOException {
		InputStream in = e.getBody().getInputStream();
		byte[] b = new byte[in.available()];
		in.read(b);
		return new String(b, "ISO-8859-1");
	}

	/**
	* Parts end at "CRLF--boundary" only: preamble and epilogue are skipped,
	* near misses stay content, a nested multipart/mixed body ends with its
	* close delimiter, and the body ends at the content length, even where
	* the stream goes on or gives a few bytes at a time.
	*/
	@Test public void boundaries() throws IOException {
		String body = "preamble\r\n--AaB03x\r\nContent-Disposition: form-data; name=\"dir\"\r\n\r\n/files\r\n"
			+ "--AaB03x\r\nContent-Disposition: form-data; name=\"files\"\r\n"
			+ "Content-Type: multipart/mixed; boundary=BbC04y\r\n\r\n"
			+ "--BbC04y\r\nContent-Disposition: file; filename=\"a.txt\"\r\n\r\nline\r\n--AaB03\r\n--BbC04\n--BbC04y-\r\n"
			+ "--BbC04y\r\nContent-disposition: file;\r\n filename=\"b.gif\"\r\nContent-Transfer-Encoding: base64\r\n\r\nR0lG\r\nODlh\r\n"
			+ "--BbC04y--\r\nepilogue\r\n"
			+ "--AaB03x\r\nContent-Disposition: form-data; name=\"files\"; filename=\"c\"\r\n\r\n";
		// Each read gives at most 3 bytes, so delimiters are split across reads. Bytes past
		// body.length() hold another part that must never be reached.
		InputStream slow = new FilterInputStream(new ByteArrayInputStream((body + "\r\n--AaB03x\r\n\r\nX\r\n--AaB03x--").getBytes("ISO-8859-1"))) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		Hashtable h = new Hashtable();
		h.put("content-type", "multipart/form-data; boundary=\"AaB03x\"");
		// The limit is body.length(), so the last part "c" ends at this length, not at a
		// delimiter.
		BoundaryInputStream is = new BoundaryInputStream(slow, body.length());
		MultipartBody bo = (MultipartBody)new Entity(is, h).getBody();

		Entity e = bo.nextEntity();
		assertEquals("form-data; name=\"dir\"", e.get("content-disposition"));
		// After nextEntity, the stream itself yields the first part's content. It reports 6 bytes
		// available and ends before CRLF--AaB03x.
		byte[] ba = new byte[is.available()];
		assertEquals(6, is.read(ba));
		assertEquals("/files", new String(ba, "ISO-8859-1"));
		assertEquals(-1, is.read());

		MultipartBody mb = (MultipartBody)bo.nextEntity().getBody();
		e = mb.nextEntity();
		// This part has no Content-Type header, yet its type reads text/plain.
		assertEquals("text/plain", e.getContentType());
		// The near misses stay content because none is a full CRLF--BbC04y. The CRLF before the
		// real delimiter is dropped.
		assertEquals("line\r\n--AaB03\r\n--BbC04\n--BbC04y-", content(e));
		e = mb.nextEntity();
		// The folded header line joins with its CRLF removed. The base64 body "R0lGODlh" decodes
		// to "GIF89a".
		assertEquals("file; filename=\"b.gif\"", e.get("content-disposition"));
		assertEquals("GIF89a", content(e));
		// The inner body ends at --BbC04y--. Its epilogue is skipped before the outer part that
		// follows.
		assertNull(mb.nextEntity());

		e = bo.nextEntity();
		assertEquals("", content(e));
		assertNull(bo.nextEntity());
		// A second call after the end still gives null.
		assertNull(bo.nextEntity());
	}

	@Test public void encodedWords() {
		assertEquals("B\u00e4r x.gif", EncodedWord.decodeWord("=?ISO-8859-1?Q?B=E4r_x.gif?="));
		assertEquals("\u00e4\u00f6\u00fc.txt", EncodedWord.decodeWord("=?utf-8?b?w6TDtsO8LnR4dA==?="));
		// A malformed word and a word with an unknown charset both come back unchanged.
		assertEquals("=?x.txt", EncodedWord.decodeWord("=?x.txt"));
		assertEquals("=?no-such-charset?Q?a?=", EncodedWord.decodeWord("=?no-such-charset?Q?a?="));
	}
}
