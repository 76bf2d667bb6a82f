package weldalio.tk.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* Reads a MIME body of known length, never more than that many
* bytes, and ends each part of the multipart bodies read from it
* at their boundaries: read() returns -1 in front of a delimiter
* ("CRLF--boundary") and available() tells the exact number of
* bytes before it.
*/
public class BoundaryInputStream extends InputStream {

	private InputStream in;
	/** Bytes still to be taken from in. */
	private int left;
	/** Unread bytes are buf[pos] to buf[count-1]. */
	private byte[] buf = new byte[4096];
	private int pos, count;
	/** The delimiters (byte[]) of the open multipart bodies, the innermost last. */
	private Vector delimiters = new Vector();

	public BoundaryInputStream(InputStream in, int contentLength) {
		this.in = in;
		// Entity passes Integer.MAX_VALUE, which reads until in ends.
		left = contentLength;
	}

	/** Buffers n unread bytes if the body has them; returns the number buffered. */
	private int fill(int n) throws IOException {
		if(count-pos >= n) return count-pos;
		// No room behind pos: the unread bytes move to the front, into a new array only if n
		// exceeds the buffer, which then at least doubles.
		if(pos+n > buf.length) {
			byte[] b = n > buf.length ? new byte[Math.max(n, 2*buf.length)] : buf;
			System.arraycopy(buf, pos, b, 0, count-pos);
			count -= pos;
			pos = 0;
			buf = b;
		}
		while(count-pos < n && left > 0) {
			// Never asks for more than the body has left, so bytes after it stay in in.
			int r = in.read(buf, count, Math.min(buf.length-count, left));
			// A read of 0 bytes is treated like the end of the input.
			if(r <= 0) left = 0;
			else {
				count += r;
				left -= r;
			}
		}
		return count-pos;
	}

	/** The level of the delimiter that starts off bytes ahead, or -1. */
	private int delimiterAt(int off) throws IOException {
		// Every delimiter begins with CR, so any other byte is rejected without comparing.
		if(buf[pos+off] != '\r') return -1;
		// Innermost first; a delimiter longer than what is left of the body cannot match and is
		// skipped.
		for(int l=delimiters.size()-1; l>=0; l--) {
			byte[] d = (byte[])delimiters.elementAt(l);
			if(fill(off+d.length) < off+d.length) continue;
			int i = 0;
			while(i < d.length && buf[pos+off+i] == d[i]) i++;
			if(i == d.length) return l;
		}
		return -1;
	}

	/** The number of bytes, at most max, before the next delimiter or the end. */
	private int span(int max) throws IOException {
		int i = 0;
		while(i < max && fill(i+1) > i && delimiterAt(i) == -1) i++;
		return i;
	}

	/** The number of bytes left in the current part. */
	public int available() throws IOException {
		return span(Integer.MAX_VALUE);
	}

	public int read() throws IOException {
		if(span(1) == 0) return -1;
		return buf[pos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(len == 0) return 0;
		int n = span(len);
		if(n == 0) return -1;
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	/**
	* Opens a multipart body with this boundary at the read position;
	* returns its level.
	*/
	int push(String boundary) throws IOException {
		delimiters.addElement(("\r\n--" + boundary).getBytes("ISO-8859-1"));
		// The first delimiter may open the body without the CRLF that
		// belongs to every other one: put one in front of the body.
		if(pos < 2) {
			// With pos 0 or 1 there is no room for two bytes in front: the unread bytes move to a
			// new array at offset 2.
			byte[] b = new byte[buf.length+2];
			System.arraycopy(buf, pos, b, 2, count-pos);
			count += 2-pos;
			pos = 2;
			buf = b;
		}
		buf[--pos] = '\n';
		buf[--pos] = '\r';
		return delimiters.size()-1;
	}

	/**
	* Skips the rest of the current part and the next delimiter of the
	* body at this level, which also closes the bodies inside it. Returns
	* false at that body's close delimiter, or where it ends without one.
	*/
	boolean nextPart(int level) throws IOException {
		// Drops the delimiters of deeper levels, so bodies inside this one no longer end its
		// parts.
		delimiters.setSize(level+1);
		int n;
		while((n = span(buf.length)) > 0) pos += n;
		// At the end of the input, or at an outer body's delimiter, this body has no further part.
		if(fill(1) == 0 || delimiterAt(0) != level) return false;
		pos += ((byte[])delimiters.elementAt(level)).length;
		// "--" right after the boundary marks the close delimiter and gives false.
		return fill(2) < 2 || buf[pos] != '-' || buf[pos+1] != '-';
	}
}
