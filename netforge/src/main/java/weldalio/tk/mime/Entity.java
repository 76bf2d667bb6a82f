package weldalio.tk.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import weldalio.tk.io.StreamConnector;

/**
* A MIME entity: header fields and a body. The header fields are
* given (names in lower case, as the HTTP request has them, or read by
* MultipartBody); the body is read from the stream.
*/
public class Entity {

	private InputStream in;
	private Hashtable headers;
	private Body body;

	public Entity(InputStream in, Hashtable headers) {
		this.in = in;
		this.headers = headers;
	}

	/** The value of the header field with this lower-case name, or null. */
	public String get(String name) {
		return (String)headers.get(name);
	}

	/** The Content-Type; text/plain, the MIME default, where there is none. */
	public String getContentType() {
		String t = get("content-type");
		return t == null ? "text/plain" : t;
	}

	/**
	* The body: a MultipartBody for multipart content, else the
	* decoded content.
	*/
	public Body getBody() throws IOException {
		// Built once, since the stream can be read only once; later calls return the same body.
		if(body == null) {
			String t = getContentType();
			String boundary = parameter(t, "boundary");
			// Multipart without a boundary parameter is read as a simple body. A part of a
			// multipart body reuses its BoundaryInputStream so that the outer boundaries still end
			// it.
			if(t.toLowerCase().startsWith("multipart/") && boundary != null)
				body = new MultipartBody(in instanceof BoundaryInputStream ? (BoundaryInputStream)in
					: new BoundaryInputStream(in, Integer.MAX_VALUE), boundary);
			else {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				// The whole body is read into memory before it is decoded.
				new StreamConnector(in, bo).copy();
				byte[] b = bo.toByteArray();
				String enc = get("content-transfer-encoding");
				if(enc != null) enc = enc.trim().toLowerCase();
				// The MIME decoder accepts the line breaks that Base64 bodies contain.
				if("base64".equals(enc))
					b = java.util.Base64.getMimeDecoder().decode(b);
				else if("quoted-printable".equals(enc))
					b = decodeQuotedPrintable(b);
				body = new Body(new ByteArrayInputStream(b));
			}
		}
		return body;
	}

	/** The value of a parameter of a header field value, or null. */
	private static String parameter(String value, String name) {
		// name must be lower case; the value is searched in lower case, so "Boundary=" is found
		// too.
		int k = value.toLowerCase().indexOf(name + "=");
		if(k == -1) return null;
		// e.g. for 'multipart/form-data; boundary="ab"' the value after "boundary=" is '"ab"',
		// giving ab.
		value = value.substring(k + name.length() + 1).trim();
		if(value.startsWith("\"")) {
			k = value.indexOf('"', 1);
			// A quote that is never closed yields the rest of the value.
			return k == -1 ? value.substring(1) : value.substring(1, k);
		}
		k = value.indexOf(';');
		return (k == -1 ? value : value.substring(0, k)).trim();
	}

	/** "=XX" is the byte XX; "=" at the end of a line joins it to the next. */
	private static byte[] decodeQuotedPrintable(byte[] b) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length);
		for(int i=0; i<b.length; i++) {
			// A soft line break ends in CRLF or in LF alone; both are dropped with the '='.
			if(b[i] == '=' && i+2 < b.length && b[i+1] == '\r' && b[i+2] == '\n') i += 2;
			else if(b[i] == '=' && i+1 < b.length && b[i+1] == '\n') i++;
			else if(b[i] == '=' && i+2 < b.length && Character.digit((char)b[i+1], 16) != -1
					&& Character.digit((char)b[i+2], 16) != -1) {
				// e.g. "=3D" gives 3*16+13 = 61, the byte '='.
				bo.write(Character.digit((char)b[i+1], 16) * 16 + Character.digit((char)b[i+2], 16));
				i += 2;
			} else bo.write(b[i]);
		}
		return bo.toByteArray();
	}
}
