/*
 * Buffers a servlet's response body in memory and sends the status line, the header fields, the
 * cookies and the buffered bytes together when the response is committed. Commit happens when the
 * buffer grows past its size, when the servlet flushes, or when finish runs after the servlet
 * returns. After commit, body bytes go straight to the connection. Header names and values sit in
 * two parallel vectors that share one index. sendError and sendRedirect set a discard flag so that
 * later body writes are dropped.
 */
package weldalio.netforge.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import weldalio.netforge.http.exception.ResponseException;

/**
 * The HttpServletResponse view of a NetForge Response. The body is buffered
 * until the buffer is full, the servlet flushes, or the servlet returns; then
 * the status line and the header fields are sent.
 */
final class HttpServletResponseImpl implements HttpServletResponse {

	private NFServletResponse response;
	private HttpServletRequestImpl request;
	private int status = SC_OK;
	private String message;
	private Vector headerNames = new Vector(), headerValues = new Vector();
	private Vector cookies = new Vector();
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private int bufferSize = 8192;
	private boolean committed, discard;
	private ServletOutputStreamImpl stream;
	private PrintWriter writer;
	private Locale locale;

	/** Set by sendError; the server then sends its error page */
	int errorCode;
	String errorMessage;

	HttpServletResponseImpl(NFServletResponse response, HttpServletRequestImpl request) {
		this.response = response;
		this.request = request;
	}

	//
	// Output
	//

	void write(byte[] b, int off, int len) throws IOException {
		if(discard) return;
		if(committed) response.out.write(b, off, len);
		else {
			buffer.write(b, off, len);
			// Commit only happens once the buffer is strictly larger than bufferSize. With the
			// default of 8192, a write that reaches exactly 8192 bytes stays buffered; one that
			// reaches 8193 commits and sends all 8193 bytes.
			if(buffer.size() > bufferSize) commit();
		}
	}

	private void commit() throws IOException {
		if(committed) return;
		// The flag is set before anything is sent, so if sending the header fails, a second call
		// returns at once instead of sending the header again.
		committed = true;
		try {
			response.sendStatus(status, message);
			for(int i=0; i<headerNames.size(); i++)
				response.sendHeader((headerNames.elementAt(i)+": ").getBytes("ISO-8859-1"),
					(String)headerValues.elementAt(i));
			// The session cookie is added here, at commit time, so a reset() before commit cannot
			// drop it.
			Cookie s = request.getSessionCookie();
			if(s != null) cookies.addElement(s);
			for(int i=0; i<cookies.size(); i++)
				response.sendHeader(SET_COOKIE, cookieValue((Cookie)cookies.elementAt(i)));
			response.endHeader();
		} catch(ResponseException e) {
			// write and flush may only throw IOException, so the ResponseException is wrapped in
			// one.
			throw new IOException(e.toString());
		}
		buffer.writeTo(response.out);
		buffer.reset();
	}

	/** Sends the response when the servlet has returned. */
	void finish() throws IOException {
		// A Content-Length can only be sent while nothing is committed. A servlet that writes 120
		// bytes and returns gets Content-Length 120. After sendError or sendRedirect the length is
		// forced to 0, even if the servlet set its own.
		if(!committed && (discard || !containsHeader("Content-Length")))
			setIntHeader("Content-Length", discard ? 0 : buffer.size());
		commit();
		response.out.flush();
	}

	public ServletOutputStream getOutputStream() {
		// Only one of the stream and the writer may be used. getWriter also creates the stream, so
		// a getOutputStream call after getWriter fails here.
		if(writer != null) throw new IllegalStateException("getWriter() has been called");
		if(stream == null) stream = new ServletOutputStreamImpl(this);
		return stream;
	}

	public PrintWriter getWriter() throws IOException {
		if(writer == null) {
			if(stream != null) throw new IllegalStateException("getOutputStream() has been called");
			stream = new ServletOutputStreamImpl(this);
			// The encoding is fixed when the writer is made; a Content-Type set afterwards does
			// not change it.
			final String enc = getCharacterEncoding();
			"".getBytes(enc); // UnsupportedEncodingException
			// Unbuffered, so that reset() and the buffer size cover everything written.
			writer = new PrintWriter(new Writer() {
				public void write(char[] c, int off, int len) throws IOException {
					// Each call encodes its characters and passes the bytes straight through the
					// stream, so they count against the buffer at once.
					stream.write(new String(c, off, len).getBytes(enc));
				}
				public void flush() throws IOException { stream.flush(); }
				public void close() { stream.close(); }
			});
		}
		return writer;
	}

	public void flushBuffer() throws IOException {
		commit();
		response.out.flush();
	}

	public boolean isCommitted() {
		return committed;
	}

	public void reset() {
		if(committed) throw new IllegalStateException("The response has been committed");
		buffer.reset();
		headerNames.removeAllElements();
		headerValues.removeAllElements();
		cookies.removeAllElements();
		status = SC_OK;
		message = null;
	}

	public void setBufferSize(int size) {
		// The size can change only while the buffer is empty and nothing is committed.
		if(committed || buffer.size() > 0)
			throw new IllegalStateException("Content has been written");
		bufferSize = size;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	//
	// Status
	//

	public void setStatus(int sc) {
		setStatus(sc, null);
	}

	public void setStatus(int sc, String msg) {
		status = sc;
		message = msg;
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	public void sendError(int sc, String msg) throws IOException {
		if(committed) throw new IllegalStateException("The response has been committed");
		// The code is only recorded here. NFServletResponse checks it after the servlet returns
		// and has the server send the error page.
		errorCode = sc;
		errorMessage = msg;
		buffer.reset();
		discard = true;
	}

	public void sendRedirect(String location) throws IOException {
		if(committed) throw new IllegalStateException("The response has been committed");
		// As Response.redirect: a URL without a scheme is made absolute on this host.
		if(location.indexOf(':') == -1) {
			if(!location.startsWith("/")) {
				String u = request.getRequestURI();
				location = u.substring(0, u.lastIndexOf('/')+1)+location;
			}
			location = "http://"+response.cx.localHost
				+(response.cx.localPort != 80 ? ":"+response.cx.localPort : "")+location;
		}
		buffer.reset();
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", location);
		discard = true;
	}

	//
	// Header fields
	//

	private int indexOf(String name) {
		// Names are compared without case, and the first match wins.
		for(int i=0; i<headerNames.size(); i++)
			if(name.equalsIgnoreCase((String)headerNames.elementAt(i))) return i;
		return -1;
	}

	public boolean containsHeader(String name) {
		return indexOf(name) != -1;
	}

	public void setHeader(String name, String value) {
		int i = indexOf(name);
		if(i == -1) addHeader(name, value);
		else headerValues.setElementAt(value, i);
	}

	public void addHeader(String name, String value) {
		// Once the response is committed, new fields are ignored because they could no longer be
		// sent. setHeader reaches here for names not yet present.
		if(committed) return;
		headerNames.addElement(name);
		headerValues.addElement(value);
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, response.formatDate(new Date(date)));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, response.formatDate(new Date(date)));
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public void setContentLength(int len) {
		setIntHeader("Content-Length", len);
	}

	/** The charset of the content type, else ISO-8859-1 */
	public String getCharacterEncoding() {
		int i = indexOf("Content-Type");
		// The charset parameter is taken from Content-Type; when there is no Content-Type or no
		// charset, the result is ISO-8859-1.
		String c = HttpServletRequestImpl.charset((i == -1) ? null : (String)headerValues.elementAt(i));
		return (c == null) ? "ISO-8859-1" : c;
	}

	public void setLocale(Locale loc) {
		locale = loc;
		// For example, Locale "en_US" gives the field value "en-US".
		setHeader("Content-Language", loc.toString().replace('_', '-'));
	}

	public Locale getLocale() {
		return (locale == null) ? Locale.getDefault() : locale;
	}

	//
	// Cookies and sessions
	//

	// "Set-Cookie: "
	private static final byte[] SET_COOKIE = {83,101,116,45,67,111,111,107,105,101,58,32};

	/**
	 * One formatter is shared by all responses. SimpleDateFormat keeps mutable state, so
	 * cookieValue locks on it while formatting.
	 */
	private static final SimpleDateFormat cookieDateFormat =
		new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
	static { cookieDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT")); }

	public void addCookie(Cookie c) {
		cookies.addElement(c);
	}

	/** A cookie in the form of the original Netscape specification */
	private static String cookieValue(Cookie c) {
		StringBuffer b = new StringBuffer(c.getName()).append('=');
		if(c.getValue() != null) b.append(c.getValue());
		// A negative max age adds no expiry date; 0 gives an expiry of now. 1000L keeps the
		// product in long, so large ages do not overflow int. A max age of 3600 gives an expiry
		// one hour from now.
		if(c.getMaxAge() >= 0) synchronized(cookieDateFormat) {
			b.append("; expires=").append(cookieDateFormat.format(
				new Date(System.currentTimeMillis()+c.getMaxAge()*1000L)));
		}
		if(c.getPath() != null) b.append("; path=").append(c.getPath());
		if(c.getDomain() != null) b.append("; domain=").append(c.getDomain());
		if(c.getSecure()) b.append("; secure");
		return b.toString();
	}

	/**
	 * Adds the session id to URLs of this servlet while the client does not
	 * send the session cookie.
	 */
	public String encodeURL(String url) {
		String id = request.getRewriteId();
		// Without a rewrite id, which depends on the request, the URL is returned unchanged.
		if(id == null) return url;
		String path = url;
		int i = url.indexOf("://");
		if(i != -1) {
			i = url.indexOf('/', i+3);
			path = (i == -1) ? "" : url.substring(i);
		}
		if(!path.startsWith(request.getServletPath())) return url;
		// The id goes before any query or fragment. "/s/x?a=1" becomes "/s/x;" plus COOKIE_PREFIX,
		// '=', the id, then "?a=1".
		i = url.indexOf('?');
		if(i == -1) i = url.indexOf('#');
		if(i == -1) i = url.length();
		return url.substring(0, i)+';'+HttpSessionImpl.COOKIE_PREFIX+'='+id+url.substring(i);
	}

	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return encodeURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return encodeURL(url);
	}
}
