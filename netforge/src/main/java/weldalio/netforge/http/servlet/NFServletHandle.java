/*
 * Wraps one loaded servlet and acts as both its ServletConfig and its ServletContext.
 * Initialization is lazy: getServlet calls init, which runs servlet.init only while the
 * initialized flag is false, and destroy clears that flag again. checkReload destroys the servlet
 * and replaces it through a new loader when the loader reports a change. Questions about other
 * servlets go to the shared NFServletTable, log messages go to the server log tagged with the
 * servlet name, and paths and resources are resolved through the ResponderLookup. Init parameters
 * are parsed from the init string, and context attributes are kept per handle.
 */
package weldalio.netforge.http.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import weldalio.netforge.http.HTTPServer;
import weldalio.netforge.http.ResponderLookup;
import weldalio.netforge.share.Log;
import weldalio.tk.util.FilteredEnumeration;

final class NFServletHandle implements ServletContext, ServletConfig {

	private String name;
	private Servlet servlet;
	private boolean initialized;
	private NFServletTable table;
	private NFServletLoader loader;
	private HTTPServer server;
	private ResponderLookup responderLookup;
	private HttpSessionContextImpl sessionContext;
	private InitParameterHashtable initHash;
	private String initString;
	Object singleThreadModelLock = new Object();
	private Hashtable attributes = new Hashtable();

	HttpSessionContextImpl getSessionContext() {
		return sessionContext;
	}

	String getName() {
		return name;
	}

	Class getServletClass() {
		return servlet.getClass();
	}

	String getInitString() {
		return initString;
	}

	String getServletInfo() {
		return servlet.getServletInfo();
	}

	Servlet getRawServlet() {
		return servlet;
	}

	Servlet getServlet() throws ServletException {
		init();
		return servlet;
	}

	/**
	 * This method is synchronized like init and checkReload, so destruction cannot overlap with
	 * initialization.
	 */
	synchronized void destroy() {
		if(initialized) servlet.destroy();
		initialized = false;
	}

	NFServletHandle( String name, Servlet servlet, String initString,
				NFServletTable table, NFServletLoader loader,
				ResponderLookup responderLookup) {
		this.name = name;
		this.servlet = servlet;
		this.table = table;
		this.loader = loader;
		this.initString = initString;
		initHash = new InitParameterHashtable(initString);
		this.responderLookup = responderLookup;
		server = responderLookup.getHTTPServer();
		sessionContext = new HttpSessionContextImpl();
	}

	/**
	 * Returns false if the main class is gone (the servlet is destroyed first) or if an exception
	 * escapes. Otherwise it returns true, even when the new instance could not be created. In that
	 * case the old instance stays in place but uninitialized, so the next getServlet runs init on
	 * it again.
	 */
	synchronized boolean checkReload() {
		try {
			if(!loader.mainClassExists()) {
				destroy();
				return false;
			}
			if(loader.hasChanged()) {
				if(initialized) {
					servlet.destroy();
					initialized = false;
				}
				NFServletLoader newl = new NFServletLoader(loader);
				try {
					servlet = (Servlet)newl.loadClass().newInstance();
					// The loader is replaced only after the new instance has been created.
					loader = newl;
				} catch(Exception e) {
					server.netForge.log.log(Log.ERROR,
						"Failed to reload servlet "+name+": "+e);
				}
			}
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	synchronized boolean isInitialized() {
		return initialized;
	}

	synchronized void init() throws ServletException {
		if(initialized) return;
		servlet.init(this);
		initialized = true;
	}

	public Servlet getServlet(String servletName) throws ServletException {
		return table.getServlet(servletName);
	}

	public Enumeration getServlets() {
		// Only initialized servlets are listed, and each is returned as the raw servlet, so
		// listing them never starts an init.
		return new FilteredEnumeration(table.hash.elements()) {
			protected boolean contains(Object o) {
				return ((NFServletHandle)o).isInitialized();
			}
			public Object nextElement() {
				return ((NFServletHandle)super.nextElement()).getRawServlet();
			}
		};
	}

	public Enumeration getServletNames() {
		return table.hash.keys();
	}

	public void log(String msg) {
		String c = servlet.getClass().getName();
		// Drops a class-name prefix. For example, with class "Foo" and the message "Foo: hi",
		// substring(4) gives " hi", which is logged as "[Servlet name] hi".
		if(msg.startsWith(c+": "))
			server.netForge.log.log(Log.NOTE, "[Servlet "+name+"]"+
				msg.substring(c.length()+1));
		else
			server.netForge.log.log(Log.NOTE, "[Servlet "+name+"] "+msg);
	}

	public void log(Exception exc, String msg) {
		log(msg, exc);
	}

	public void log(String msg, Throwable exc) {
		String c = servlet.getClass().getName();
		StringWriter s = new StringWriter();
		PrintWriter w = new PrintWriter(s);
		w.print("[Servlet ");
		w.print(name);
		w.print("]");
		if(msg.startsWith(c+": "))
			w.print(msg.substring(c.length()+1));
		else
			w.print(msg);
		// The stack trace follows the message on a new line after ": ".
		w.println(": ");
		exc.printStackTrace(w);
		w.flush();
		server.netForge.log.log(Log.NOTE, s.toString());
	}

	public String getRealPath(String virtualPath) {
		return responderLookup.getRealPath(virtualPath);
	}

	public String getMimeType(String file) {
		return server.netForge.mimetypes.getType(file).type;
	}

	public String getServerInfo() {
		return "NetForge/0.40";
	}

	public Object getAttribute( String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public void setAttribute(String name, Object object) {
		attributes.put(name, object);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * There are no other contexts.
	 */
	public ServletContext getContext(String uripath) {
		return null;
	}

	public int getMajorVersion() {
		// Together with getMinorVersion, this reports servlet API version 2.2.
		return 2;
	}

	public int getMinorVersion() {
		return 2;
	}

	/**
	 * There is no dispatcher.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	/**
	 * Resources are the local files of the server's name space.
	 */
	public URL getResource(String path) throws MalformedURLException {
		String p = getRealPath(path);
		// An unresolved path gives null; otherwise the result is a file URL for the real path.
		return (p == null) ? null : new File(p).toURI().toURL();
	}

	public InputStream getResourceAsStream(String path) {
		try {
			URL u = getResource(path);
			return (u == null) ? null : u.openStream();
		} catch(IOException e) {
			// If the resource cannot be opened, the result is null instead of an exception.
			return null;
		}
	}

	public String getServletName() {
		return name;
	}

	public ServletContext getServletContext() {
		return this;
	}

	public String getInitParameter( String name) {
		return (String)initHash.get(name);
	}

	public Enumeration getInitParameterNames() {
		return initHash.keys();
	}
}
