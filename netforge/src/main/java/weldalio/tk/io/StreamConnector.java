package weldalio.tk.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bytes of an InputStream to an OutputStream, either in the
 * calling thread (copy) or as a Runnable, which closes the OutputStream
 * when it is done.
 */
public class StreamConnector implements Runnable {

	private InputStream in;
	private OutputStream out;
	private int length;

	/** Copies until the end of the input. */
	public StreamConnector(InputStream in, OutputStream out) {
		// A negative length means no limit.
		this(in, out, -1);
	}

	/** Copies length bytes, or less if the input ends before. */
	public StreamConnector(InputStream in, OutputStream out, int length) {
		this.in = in;
		this.out = out;
		this.length = length;
	}

	public void copy() throws IOException {
		byte[] buf = new byte[4096];
		int left = length;
		while (length < 0 || left > 0) {
			// With a limit, never asks for more than is left, so no byte past length is taken from
			// in.
			int n = in.read(buf, 0, (length < 0 || left > buf.length) ? buf.length : left);
			if (n < 0) break;
			out.write(buf, 0, n);
			left -= n;
		}
		// Flushed so that bytes held by a buffered out are written before copy returns.
		out.flush();
	}

	public void run() {
		try {
			copy();
		} catch (IOException e) {
		} finally {
			// Closed whether or not the copy failed, so whoever reads what out leads to sees its
			// end.
			try { out.close(); } catch (IOException e) {}
		}
	}
}
