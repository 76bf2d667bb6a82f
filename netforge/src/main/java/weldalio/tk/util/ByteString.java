package weldalio.tk.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A string of bytes: the bytes data[offset] to data[offset+length-1]. A
 * ByteString may have its own data or be a view of another buffer.
 * Positions (indexOf) are indices into data.
 */
public class ByteString {

	public byte[] data;
	public int offset;
	public int length;

	public ByteString() {
		// Starts empty, with offset and length 0.
		data = new byte[0];
	}

	/** Replaces the content with the bytes (ISO-8859-1) of the string. */
	public void copyOf(String s) {
		try {
			// Each char becomes one byte; a char above 255 becomes '?'.
			data = s.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			data = s.getBytes();
		}
		offset = 0;
		length = data.length;
	}

	/** Makes this a view of len bytes of buf from off on. */
	public void view(byte[] buf, int off, int len) {
		// No copy: the content changes with buf, e.g. at the next read of a ByteStringInputStream.
		data = buf;
		offset = off;
		length = len;
	}

	/** Returns the index in data of the first byte b, or -1. */
	public int indexOf(byte b) {
		// The index is into data, not counted from offset.
		for (int i = offset; i < offset + length; i++)
			if (data[i] == b) return i;
		return -1;
	}

	public void printTo(OutputStream out) throws IOException {
		out.write(data, offset, length);
		// Flushed so that what is written to a socket stream is sent at once.
		out.flush();
	}

	public String toString() {
		try {
			return new String(data, offset, length, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(data, offset, length);
		}
	}
}
