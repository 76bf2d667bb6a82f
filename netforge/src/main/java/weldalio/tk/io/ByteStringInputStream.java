package weldalio.tk.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import weldalio.tk.util.ByteString;

/**
 * A buffered InputStream that can present the next line as a view of its
 * buffer (viewLine) and then goes on as an ordinary InputStream.
 */
public class ByteStringInputStream extends InputStream {

	/**
	 * Only the source stream; bytes it has already given up are kept in buf until read.
	 */
	private InputStream in;
	private byte[] buf;
	private int pos, count;

	public ByteStringInputStream(InputStream in, int bufferSize) {
		this.in = in;
		buf = new byte[bufferSize > 0 ? bufferSize : 1];
	}

	/**
	 * Makes line a view of the next line, without its CR LF or LF. The view
	 * is valid until the next read. EOFException at the end of the input.
	 */
	public void viewLine(ByteString line) throws IOException {
		int end = pos;
		while (true) {
			for (; end < count; end++)
				if (buf[end] == '\n') {
					int len = end - pos;
					if (len > 0 && buf[end - 1] == '\r') len--;
					line.view(buf, pos, len);
					pos = end + 1;
					return;
				}
			// Moving the unread bytes to the front first means the buffer only doubles when one
			// line fills all of it.
			if (pos > 0) {
				System.arraycopy(buf, pos, buf, 0, count - pos);
				end -= pos;
				count -= pos;
				pos = 0;
			}
			// Doubling: a 100-byte buffer becomes 200, then 400, while a single line is longer
			// than it holds.
			if (count == buf.length) {
				byte[] b = new byte[buf.length * 2];
				System.arraycopy(buf, 0, b, 0, count);
				buf = b;
			}
			int n = in.read(buf, count, buf.length - count);
			// A last line without LF is returned whole; only an empty remainder gives
			// EOFException.
			if (n < 0) {
				if (count == 0) throw new EOFException();
				line.view(buf, 0, count);
				pos = count;
				return;
			}
			count += n;
		}
	}

	public int read() throws IOException {
		// Bytes already buffered by viewLine are handed out before in is read again.
		if (pos < count) return buf[pos++] & 0xff;
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (pos < count) {
			int n = Math.min(len, count - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}
		return in.read(b, off, len);
	}
}
