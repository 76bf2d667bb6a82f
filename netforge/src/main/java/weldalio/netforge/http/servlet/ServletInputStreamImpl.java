/*
 * Limits reads of the connection to the declared body length. A stream hits its end once that many
 * bytes are read or the connection ends.
 */
package weldalio.netforge.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * The body of a request: at most Content-Length bytes of the connection.
 */
final class ServletInputStreamImpl extends ServletInputStream {

	private InputStream in;
	private int left;

	ServletInputStreamImpl(InputStream in, int length) {
		this.in = in;
		// A negative length is read as an empty body.
		left = (length < 0) ? 0 : length;
	}

	public int read() throws IOException {
		if(left <= 0) return -1;
		int b = in.read();
		left = (b == -1) ? 0 : left-1;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(left <= 0) return -1;
		// With 10 bytes left, a 4096-byte read asks for at most 10 bytes.
		int n = in.read(b, off, Math.min(len, left));
		left = (n == -1) ? 0 : left-n;
		return n;
	}

	public int available() throws IOException {
		return Math.min(in.available(), left);
	}
}
