/*
 * Presents a NetForge Request to a servlet through the HttpServletRequest interface. The
 * constructor looks for the servlet's session: first a cookie named with the session cookie prefix
 * plus the Base16 form of the servlet path, then an id taken from the URL, and touches the session
 * it finds in the handle's session context. getRewriteId and getSessionCookie then tell the
 * response whether to put the id into URLs or to send a cookie. Headers come from the Request,
 * with "Authorization" hidden unless the frontend passes it on. Parameters are built lazily from
 * the query string and a POSTed form body, and the body can be consumed only once, through
 * parameters, the stream or the reader.
 */
package weldalio.netforge.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import weldalio.netforge.http.Request;
import weldalio.tk.util.Base16;
import weldalio.tk.util.FilteredEnumeration;

/**
 * The HttpServletRequest view of a NetForge Request. Sessions are found by
 * their cookie, else by the id in the URL; each servlet has its own sessions
 * and its own cookie.
 */
final class HttpServletRequestImpl implements HttpServletRequest {

	private Request req;
	private NFServletResponse response;
	private NFServletHandle handle;
	private String servletPath, pathInfo;
	private Hashtable attributes = new Hashtable();
	private Hashtable parameters;
	private ServletInputStreamImpl in;
	private boolean readerUsed;

	/**
	 * requestedId is the id the client sent, cookieId the value of its cookie, and sessionId the
	 * id of the session this request now uses.
	 */
	private String encodedPath, requestedId, cookieId, sessionId;
	private boolean idFromCookie, idFromUrl;
	private HttpSessionImpl session;

	HttpServletRequestImpl(NFServletResponse response, NFServletHandle handle,
				String servletPath, String pathInfo, String urlId) {
		this.response = response;
		this.req = response.req;
		this.handle = handle;
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
		encodedPath = Base16.encode(servletPath);
		Cookie[] c = getCookies();
		// The loop does not stop at a match, so with several matching cookies the last one wins.
		for(int i=0; c!=null && i<c.length; i++)
			if(c[i].getName().equals(HttpSessionImpl.COOKIE_PREFIX+encodedPath)) {
				requestedId = cookieId = c[i].getValue();
				idFromCookie = true;
			}
		// A URL id is used only when no matching cookie was sent.
		if(requestedId == null && urlId != null) {
			requestedId = urlId;
			idFromUrl = true;
		}
		if(requestedId != null) {
			session = (HttpSessionImpl)handle.getSessionContext().getSession(requestedId);
			// An unknown or expired id leaves session null while requestedId stays set, so
			// isRequestedSessionIdValid reports false.
			if(session != null) {
				sessionId = requestedId;
				session.touch();
			}
		}
	}

	/** The session id to put into URLs, or null when the client keeps it in a cookie */
	String getRewriteId() {
		// E.g. an id from the URL whose session still lives gives that id; an id from a cookie, or
		// no live session, gives null.
		return (idFromCookie || getSession(false) == null) ? null : sessionId;
	}

	/** The session cookie to send: for a session the client does not know yet, or one that ended */
	Cookie getSessionCookie() {
		if(session == null) return null;
		// A session created in this request has a new id that differs from cookieId (null when no
		// cookie came), so its cookie is sent; an invalidated session also sends its cookie.
		if(getSession(false) == null || !sessionId.equals(cookieId))
			return session.getCookie();
		return null;
	}

	//
	// HttpServletRequest
	//

	public HttpSession getSession(boolean create) {
		// An invalidated session has left its context.
		if(session != null && handle.getSessionContext().getSession(sessionId) == session)
			return session;
		// Setting sessionId here is what makes getSessionCookie see the new session as unknown to
		// the client.
		if(!create) return null;
		session = new HttpSessionImpl(handle.getSessionContext(), servletPath, encodedPath);
		sessionId = session.getId();
		return session;
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public String getRequestedSessionId() {
		return requestedId;
	}

	public boolean isRequestedSessionIdValid() {
		// Checks the context now, so an id that was valid when the request arrived can turn
		// invalid.
		return requestedId != null && handle.getSessionContext().getSession(requestedId) != null;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return idFromCookie;
	}

	public boolean isRequestedSessionIdFromURL() {
		return idFromUrl;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return idFromUrl;
	}

	public Cookie[] getCookies() {
		String h = req.get("cookie");
		// null without a Cookie header, but an empty array when the header holds no usable pair.
		if(h == null) return null;
		Vector v = new Vector();
		// Splits on both ';' and ','; a part without '=' or with nothing before it is skipped.
		StringTokenizer t = new StringTokenizer(h, ";,");
		while(t.hasMoreTokens()) {
			String s = t.nextToken().trim();
			int i = s.indexOf('=');
			if(i > 0) try {
				v.addElement(new Cookie(s.substring(0, i).trim(), s.substring(i+1).trim()));
			} catch(IllegalArgumentException e) {} // reserved names such as $Version
		}
		Cookie[] c = new Cookie[v.size()];
		v.copyInto(c);
		return c;
	}

	public String getAuthType() {
		return req.authMethod;
	}

	public String getRemoteUser() {
		return req.authUser;
	}

	public Principal getUserPrincipal() {
		if(req.authUser == null) return null;
		return new Principal() {
			public String getName() { return req.authUser; }
		};
	}

	/**
	 * There are no roles.
	 */
	public boolean isUserInRole(String role) {
		return false;
	}

	/**
	 * The "Authorization" header is hidden unless the area's security
	 * settings let servlets read it.
	 */
	public String getHeader(String name) {
		// Lower-cased because Connection.parse stores header names in lower case.
		name = name.toLowerCase();
		if(name.equals(Request.REQ_AUTH) && !response.frontend.passAuth()) return null;
		return req.get(name);
	}

	public Enumeration getHeaderNames() {
		return new FilteredEnumeration(req.keys()) {
			protected boolean contains(Object o) {
				return !o.equals(Request.REQ_AUTH) || response.frontend.passAuth();
			}
		};
	}

	public Enumeration getHeaders(String name) {
		// Gives at most one value, since Connection.parse joins repeated fields with ", ".
		Vector v = new Vector(1);
		String s = getHeader(name);
		if(s != null) v.addElement(s);
		return v.elements();
	}

	public long getDateHeader(String name) {
		String s = getHeader(name);
		// -1 when the header is absent; an unparsable date makes Date.parse throw.
		return (s == null) ? -1 : Date.parse(s);
	}

	public int getIntHeader(String name) {
		String s = getHeader(name);
		// A non-numeric value makes parseInt throw instead of returning -1.
		return (s == null) ? -1 : Integer.parseInt(s.trim());
	}

	public String getMethod() {
		return req.requestMethod;
	}

	public String getRequestURI() {
		// The path part of the URI, still encoded and without the query string.
		int i = req.encodedURI.indexOf('?');
		return (i == -1) ? req.encodedURI : req.encodedURI.substring(0, i);
	}

	/**
	 * Servlets are not grouped into web applications here.
	 */
	public String getContextPath() {
		return "";
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getPathTranslated() {
		return (pathInfo == null) ? null : getRealPath(pathInfo);
	}

	public String getQueryString() {
		return req.encodedOptions;
	}

	//
	// ServletRequest
	//

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public void setAttribute(String name, Object o) {
		attributes.put(name, o);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getCharacterEncoding() {
		return charset(getContentType());
	}

	/** The charset parameter of a content type, or null */
	static String charset(String t) {
		int i;
		// The search ignores case, but the value keeps its case. "text/html; charset=\"UTF-8\";
		// x=y" gives "\"UTF-8\"", then "UTF-8" once the quotes become spaces and are trimmed.
		if(t == null || (i = t.toLowerCase().indexOf("charset=")) == -1) return null;
		t = t.substring(i+8);
		if((i = t.indexOf(';')) != -1) t = t.substring(0, i);
		return t.replace('"', ' ').trim();
	}

	public int getContentLength() {
		try {
			return req.getInt(Request.ENT_CLEN);
		} catch(NumberFormatException e) {
			// A Content-Length that is not a number is reported as unknown.
			return -1;
		}
	}

	public String getContentType() {
		return req.get(Request.ENT_CTYPE);
	}

	public ServletInputStream getInputStream() throws IOException {
		if(readerUsed) throw new IllegalStateException("getReader() has been called");
		return stream();
	}

	public BufferedReader getReader() throws IOException {
		// The stream and the reader exclude each other, but getReader may be called again; each
		// call wraps the same stream in a new reader. Once parameters have read the body, in is
		// set and getReader throws.
		if(in != null && !readerUsed) throw new IllegalStateException("getInputStream() has been called");
		readerUsed = true;
		String enc = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(stream(), enc == null ? "ISO-8859-1" : enc));
	}

	private ServletInputStreamImpl stream() {
		// Created once with the request's content length, so every caller shares the same position
		// in the body.
		if(in == null) in = new ServletInputStreamImpl(req.in, getContentLength());
		return in;
	}

	/**
	 * Parameters come from the query string and, for a POSTed form, from the
	 * body (read when a parameter is first asked for).
	 */
	private synchronized Hashtable parameters() {
		// Built once under the lock and reused for every later call.
		if(parameters == null) {
			parameters = new Hashtable();
			// A malformed query string contributes no parameters at all.
			if(req.encodedOptions != null) try {
				addParameters(HttpUtils.parseQueryString(req.encodedOptions));
			} catch(IllegalArgumentException e) {}
			String t = getContentType();
			if(req.requestMethod.equals("POST") && t != null
			   && t.toLowerCase().startsWith("application/x-www-form-urlencoded")
			   && in == null) try {
				addParameters(HttpUtils.parsePostData(getContentLength(), stream()));
			} catch(IllegalArgumentException e) {}
		}
		return parameters;
	}

	private void addParameters(Hashtable h) {
		Enumeration en = h.keys();
		while(en.hasMoreElements()) {
			Object k = en.nextElement();
			// Values for a repeated name are appended, query first: query "a=1" and body "a=2"
			// give a = {"1", "2"}.
			String[] a = (String[])parameters.get(k), b = (String[])h.get(k);
			if(a != null) {
				String[] c = new String[a.length+b.length];
				System.arraycopy(a, 0, c, 0, a.length);
				System.arraycopy(b, 0, c, a.length, b.length);
				b = c;
			}
			parameters.put(k, b);
		}
	}

	public String getParameter(String name) {
		String[] v = getParameterValues(name);
		return (v == null || v.length == 0) ? null : v[0];
	}

	public Enumeration getParameterNames() {
		return parameters().keys();
	}

	public String[] getParameterValues(String name) {
		return (String[])parameters().get(name);
	}

	public String getProtocol() {
		return "HTTP/"+req.httpVersionMajor+'.'+req.httpVersionMinor;
	}

	public String getScheme() {
		return "http";
	}

	public String getServerName() {
		// The name from the Host header without its port, else the local address's host name, as
		// set by Connection.
		return response.cx.localHost;
	}

	public int getServerPort() {
		return response.cx.localPort;
	}

	public boolean isSecure() {
		return false;
	}

	public String getRemoteAddr() {
		return response.cx.remoteIP.getHostAddress();
	}

	public String getRemoteHost() {
		return response.cx.remoteIP.getHostName();
	}

	public String getRealPath(String path) {
		return handle.getRealPath(path);
	}

	/**
	 * There is no dispatcher.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	/** The first language of the Accept-Language header, else the server's */
	public Locale getLocale() {
		// getLocales never returns an empty enumeration, so nextElement always finds an element.
		return (Locale)getLocales().nextElement();
	}

	public Enumeration getLocales() {
		Vector v = new Vector();
		String h = req.get("accept-language");
		if(h != null) {
			// Quality values are dropped and the order is kept as sent, not sorted by weight:
			// "de-DE;q=0.8, en" gives de_DE, then en; "*" is skipped.
			StringTokenizer t = new StringTokenizer(h, ",");
			while(t.hasMoreTokens()) {
				String s = t.nextToken();
				int i = s.indexOf(';');
				if(i != -1) s = s.substring(0, i);
				s = s.trim();
				if(s.length() == 0 || s.equals("*")) continue;
				i = s.indexOf('-');
				v.addElement(i == -1 ? new Locale(s) : new Locale(s.substring(0, i), s.substring(i+1)));
			}
		}
		// Falls back to the default locale of the JVM when the header is absent or names no usable
		// language.
		if(v.isEmpty()) v.addElement(Locale.getDefault());
		return v.elements();
	}
}
