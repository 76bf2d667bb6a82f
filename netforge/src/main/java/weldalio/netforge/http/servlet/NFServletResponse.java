/*
 * Serves one request with a servlet. It removes a session id segment from the local name, splits
 * the rest into a servlet name and path info, and takes the servlet from the frontend's table,
 * loading it if needed. It then wraps the request and response, calls service, turns sendError
 * calls and failures into MessageExceptions, and finishes the response.
 */
package weldalio.netforge.http.servlet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.netforge.http.responder.Response;
import weldalio.netforge.share.Log;

/**
 * Runs a servlet for one request. A request for
 * <tt>/area/name/path/info</tt> runs the servlet <tt>name</tt>, loading it
 * first when it is not loaded yet, with the path info <tt>/path/info</tt>.
 */
final class NFServletResponse extends Response {

	/** A session id in a rewritten URL: ";__NETFORGE_SESSION_KEY_=id" */
	private static final String URL_KEY = ";"+HttpSessionImpl.COOKIE_PREFIX+"=";

	final ServletFrontend frontend;

	NFServletResponse(ServletFrontend frontend, Request req) {
		super(frontend, req);
		this.frontend = frontend;
	}

	public void performHttpMethod(String method) throws ResponseException {
		String ln = req.localName, urlId = null;
		// For a local name of "/foo" + URL_KEY + "abc/x", urlId is "abc" and ln becomes "/foo/x";
		// the id runs up to the next '/'.
		int i = ln.indexOf(URL_KEY), j;
		if(i != -1) {
			j = ln.indexOf('/', i);
			if(j == -1) j = ln.length();
			urlId = ln.substring(i+URL_KEY.length(), j);
			ln = ln.substring(0, i)+ln.substring(j);
		}
		// Leading slashes are skipped. "//foo/a/b" gives the name "foo" and the path info "/a/b";
		// "/foo" gives the path info null.
		for(i=0; i<ln.length() && ln.charAt(i) == '/'; i++);
		j = ln.indexOf('/', i);
		if(j == -1) j = ln.length();
		String name = ln.substring(i, j);
		String pathInfo = (j < ln.length()) ? ln.substring(j) : null;

		NFServletTable table = frontend.getServletTable();
		Servlet servlet = null;
		NFServletHandle h = null;
		String failure = "The requested servlet was not found.";
		try {
			if(name.length() > 0) {
				servlet = table.getServlet(name);
				if(servlet == null) {
					try {
						frontend.putServlet(name);
					} catch(ServletException e) { failure = e.getMessage(); }
					servlet = table.getServlet(name);
				}
				h = table.getHandle(name);
			}
		} catch(Exception e) {
			// init() failed
			frontend.netForge.log.log(Log.ERROR, "Failed to initialize servlet "+name+": "+e);
			// Any exception while getting or loading the servlet is logged and answered with
			// SRV_INTERNAL.
			throw new MessageException(SRV_INTERNAL, getClass(), e);
		}
		if(servlet == null || h == null) throw new MessageException(CLE_NOTFOUND, getClass(), failure);

		HttpServletRequestImpl rq = new HttpServletRequestImpl(this, h,
			req.baseName+'/'+name, pathInfo, urlId);
		HttpServletResponseImpl rs = new HttpServletResponseImpl(this, rq);
		try {
			if(servlet instanceof SingleThreadModel) {
				// SingleThreadModel servlets run one request at a time, through the handle's lock.
				synchronized(h.singleThreadModelLock) {
					servlet.service(rq, rs);
				}
			} else servlet.service(rq, rs);
			// A recorded sendError becomes an error response; the body was already discarded.
			if(rs.errorCode != 0)
				throw new MessageException(rs.errorCode, servlet.getClass(), rs.errorMessage);
			rs.finish();
		} catch(MessageException e) {
			throw e;
		} catch(Throwable e) {
			frontend.netForge.log.log(Log.ERROR, "Servlet "+name+" failed: "+e);
			// After commit the status has been sent, so the failure is only logged.
			if(!rs.isCommitted())
				throw new MessageException(SRV_INTERNAL, servlet.getClass(),
					(e instanceof Exception) ? (Object)e : e.toString());
		}
		state = ST_SENTHEADER;
	}
}
