package weldalio.tk.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Hashtable;

/**
* A multipart/* body, such as RFC 1867 form data. Its parts are read
* one after the other from the stream; a part that is itself
* multipart has a MultipartBody again.
*/
public class MultipartBody extends Body {

	private BoundaryInputStream in;
	private int level;
	private boolean done;

	MultipartBody(BoundaryInputStream in, String boundary) throws IOException {
		super(in);
		this.in = in;
		// Puts this body's delimiter on the shared stream; the level returned names it in
		// nextPart.
		level = in.push(boundary);
	}

	/**
	* Returns the next part, with the stream at its body, or null after
	* the last one.
	*/
	public Entity nextEntity() throws IOException {
		// Once nextPart has returned false, done keeps later calls from reading the stream again.
		if(done || !in.nextPart(level)) {
			done = true;
			return null;
		}
		// Also skips whatever follows the boundary on its line.
		readLine(); // the rest of the delimiter line
		Hashtable headers = new Hashtable();
		String line, name = null;
		// The header fields end at the first empty line or at the end of the part.
		while((line = readLine()) != null && line.length() > 0) {
			// A line starting with space or tab continues the previous field, joined with one
			// space.
			if((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null)
				headers.put(name, headers.get(name) + " " + line.trim());
			else {
				int k = line.indexOf(':');
				if(k > 0) {
					name = line.substring(0, k).trim().toLowerCase();
					// A later field of the same name replaces the earlier one.
					headers.put(name, line.substring(k+1).trim());
				}
			}
		}
		// The entity reads from the shared stream, which ends at the next delimiter.
		return new Entity(in, headers);
	}

	/**
	* A line without its CRLF, or null at the end of the part. The bytes
	* are read as UTF-8 if they are that, else as ISO-8859-1.
	*/
	private String readLine() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int c;
		while((c = in.read()) != -1 && c != '\n') bo.write(c);
		if(c == -1 && bo.size() == 0) return null;
		byte[] b = bo.toByteArray();
		int n = b.length;
		if(n > 0 && b[n-1] == '\r') n--;
		try {
			// A new decoder reports malformed input by throwing instead of replacing it, which is
			// what selects the ISO-8859-1 fallback.
			return java.nio.charset.Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(b, 0, n)).toString();
		} catch(CharacterCodingException e) {
			return new String(b, 0, n, "ISO-8859-1");
		}
	}
}
