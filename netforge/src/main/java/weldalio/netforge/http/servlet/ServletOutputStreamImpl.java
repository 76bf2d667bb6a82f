package weldalio.netforge.http.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The body of a response; the bytes go through the HttpServletResponseImpl,
 * which buffers them until the response is committed.
 */
final class ServletOutputStreamImpl extends ServletOutputStream {

	private HttpServletResponseImpl res;
	/**
	 * Reused by write(int), so writing a single byte makes no new array.
	 */
	private byte[] one = new byte[1];

	ServletOutputStreamImpl(HttpServletResponseImpl res) {
		this.res = res;
	}

	public void write(int b) throws IOException {
		// The cast keeps only the low 8 bits, as OutputStream.write(int) specifies.
		one[0] = (byte)b;
		res.write(one, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		res.write(b, off, len);
	}

	/** Commits the response and sends what has been written so far. */
	public void flush() throws IOException {
		res.flushBuffer();
	}

	/** The response ends when the servlet returns, so closing does nothing. */
	public void close() {}
}
