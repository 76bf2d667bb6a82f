/*
 * Tests servlet areas on a live server: servlets are compiled into the home's servlets directory,
 * then requested over HTTP while area options are changed as through the configuration. The setup
 * compiles two servlet sources into that directory before creating the area, and the servlet and
 * probe helpers generate further servlets on the fly. The tests cover request details, sessions,
 * aliases, reloading, listing, logging, per-area security flags and response handling.
 */
package weldalio.netforge.http.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.servlet.Servlet;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.metaconf.CIHTMLDisplay;
import weldalio.metaconf.Config;
import weldalio.netforge.LiveServer;

/** Servlet areas of a started server, configured as a user would. */
public class ServletFrontendTest {

	/**
	 * Class name of the frontend used for every servlet area here.
	 */
	private static final String SERVLETS = "weldalio.netforge.http.servlet.ServletFrontend";

	@Rule public LiveServer s = new LiveServer();
	private File dir;
	private String area;

	@Before public void start() throws Exception {
		dir = new File(s.home, "servlets");
		dir.mkdirs();
		// Relative path to servlet sources kept outside this test module.
		File src = new File("../servlets/src/main/java");
		compile(new File(src, "NFTestServlet.java"), new File(src, "NFSessionDemoServlet.java"));
		area = s.filesArea("/servlets/", SERVLETS);
	}

	/**
	 * Calls the system Java compiler, with the servlet API's location and this test's class
	 * location on the class path so generated servlets can call trustedRead; a nonzero result
	 * fails the test with the compiler's error output.
	 */
	private void compile(File... sources) throws Exception {
		// Five fixed options come before the source paths.
		String[] args = new String[sources.length+5];
		args[0] = "-nowarn";
		args[1] = "-cp";
		args[2] = new File(Servlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
			+File.pathSeparator+new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		args[3] = "-d";
		args[4] = dir.getPath();
		for(int i=0; i<sources.length; i++) args[i+5] = sources[i].getPath();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		assertEquals(err.toString(), 0, ToolProvider.getSystemJavaCompiler().run(null, null, err, args));
	}

	/** Compiles a servlet whose doGet(q, r) has the given body. */
	private void servlet(String name, String doGet, String info) throws Exception {
		File src = new File(s.home, name+".java");
		FileWriter w = new FileWriter(src);
		w.write("import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n"
			+"public class "+name+" extends HttpServlet {\n"
			+" public void doGet(HttpServletRequest q, HttpServletResponse r) throws ServletException, IOException {\n"
			+doGet+"\n }\n public String getServletInfo() { return \""+info+"\"; }\n}\n");
		w.close();
		compile(src);
	}

	/**
	 * The servlet Probe logs its path info, prints text, its init parameter p
	 * and whether it may read a file, and throws when asked.
	 */
	private void probe(String text) throws Exception {
		servlet("Probe", "if(q.getParameter(\"throw\") != null) throw new ServletException(\"probe failed\");\n"
			+"log(\"probe \"+q.getPathInfo());\n"
			+"String s = \"read\";\n"
			+"try { new FileInputStream(\""+new File(dir, "Probe.class").getPath()+"\").close(); }"
			+" catch(SecurityException e) { s = \"denied\"; }\n"
			+"r.getWriter().print(\""+text+" \"+getInitParameter(\"p\")+\" \"+s);", text+" info");
	}

	/** Trusted code that reads a file in a privileged block, as the JVM's own classes do. */
	public static String trustedRead(final String f) {
		// Within doPrivileged the permission check stops at this class, so a servlet's denied
		// permissions do not apply to the read.
		return (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try { new FileInputStream(f).close(); return "read"; }
				catch(Exception e) { return "denied"; }
			}
		});
	}


	private String post(String path, String headers, String form) throws IOException {
		return s.request("POST "+path+" HTTP/1.0\r\n"+headers+"Content-Type: application/x-www-form-urlencoded\r\n"
			+"Content-Length: "+form.length()+"\r\n\r\n"+form);
	}

	/**
	 * Builds the area's 28 security flags, all set except the indexes given.
	 */
	private static boolean[] security(int... cleared) {
		boolean[] b = new boolean[28];
		Arrays.fill(b, true);
		for(int i=0; i<cleared.length; i++) b[cleared[i]] = false;
		return b;
	}

	@Test public void testTestServletShowsRequestUserParametersAndRestrictions() throws Exception {
		s.realm("realm", "ann", "pw");
		s.set(area, "Authentication realm", "realm");
		// Credentials for the realm user ann, plus a Host header used to build the absolute
		// request URI.
		String auth = "Authorization: Basic YW5uOnB3\r\nHost: localhost\r\n";

		String a = s.get("/servlets/NFTestServlet/extra?x=1", auth);
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(a, a.contains("<I>GET</I> URI \"<I>http://localhost:"+s.httpPort
			+"/servlets/NFTestServlet/extra</I>\" (local :\"<I>/extra</I>\")"));
		assertTrue(a, a.contains("Base name: <I>/servlets/NFTestServlet</I><P>User: <I>ann</I>"));
		assertTrue(a, a.contains("<TR><TH>authorization</TH><TD ALIGN=CENTER>Basic YW5uOnB3</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>x</TH><TD ALIGN=CENTER>1</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>Exit virtual machine</TH><TD ALIGN=CENTER>Allowed</TD></TR>"));

		// "Quit the JVM" and "Read HTTP authentication headers" cleared
		s.set(area, "Security", security(1, 27));
		a = post("/servlets/NFTestServlet?x=1", auth, "a=b+c&d=%41");
		assertTrue(a, a.contains("<I>POST</I> URI"));
		assertTrue(a, a.contains("User: <I>ann</I>"));
		// The user is still known, but the header itself is hidden from the servlet.
		assertFalse(a, a.contains("authorization"));
		assertTrue(a, a.contains("<TR><TH>x</TH><TD ALIGN=CENTER>1</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>a</TH><TD ALIGN=CENTER>b c</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>d</TH><TD ALIGN=CENTER>A</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>Exit virtual machine</TH><TD ALIGN=CENTER>Forbidden</TD></TR>"));
		assertTrue(a, a.contains("<TR><TH>Execute \"/bin/ls\"</TH><TD ALIGN=CENTER>Allowed</TD></TR>"));
	}

	@Test public void testSessionDemoKeepsSessionsByCookieAndByUrl() throws Exception {
		String u = "/servlets/NFSessionDemoServlet";
		assertTrue(s.get(u, "").contains("Please enter your name"));

		String a = post(u, "", "name=Bob&login=Log+in");
		assertTrue(a, a.contains("Hi <B>Bob</B>!<P>This is your request #<B>1</B>"));
		// Cookie "name=value" runs from after "Set-Cookie: " up to the first ';'; the id is the
		// value.
		int i = a.indexOf("Set-Cookie: ")+12;
		String cookie = a.substring(i, a.indexOf(';', i));
		String id = cookie.substring(cookie.indexOf('=')+1);
		// The page also offers a link with the session key in the URL, for clients that do not
		// keep cookies.
		assertTrue(a, a.contains("<A HREF=\""+u+";__NETFORGE_SESSION_KEY_="+id+"\">"));

		a = s.get(u, "Cookie: "+cookie+"\r\n");
		assertTrue(a, a.contains("request #<B>2</B>"));
		assertTrue(a, a.contains("Session Type: Cookie"));
		// A session found through the cookie gets a plain link without the key.
		assertTrue(a, a.contains("<A HREF=\""+u+"\">"));

		a = s.get(u+";__NETFORGE_SESSION_KEY_="+id, "");
		assertTrue(a, a.contains("request #<B>3</B>"));
		assertTrue(a, a.contains("Session Type: URL"));

		a = post(u, "", "name=&login=Log+in");
		assertTrue(a, a.contains("Hi <B>Mr. Anonymous</B>!"));
		assertTrue(a, a.contains("<H3>Valid Sessions:</H3>"));
		assertFalse(a, a.contains(id));

		// Logging out sends the same cookie with an expires attribute, and the next request sees
		// no session.
		a = post(u, "Cookie: "+cookie+"\r\n", "logout=Log+out");
		assertTrue(a, a.contains("Please enter your name"));
		assertTrue(a, a.contains("Set-Cookie: "+cookie+"; expires="));
		assertTrue(s.get(u, "Cookie: "+cookie+"\r\n").contains("Please enter your name"));

		// Invalidating a session unbinds its values
		servlet("Bind", "if(q.getParameter(\"out\") != null) { q.getSession(false).invalidate(); return; }\n"
			+"q.getSession(true).putValue(\"v\", new HttpSessionBindingListener() {\n"
			+" public void valueBound(HttpSessionBindingEvent e) {}\n"
			+" public void valueUnbound(HttpSessionBindingEvent e) { log(\"unbound \"+e.getName()); } });", "");
		a = s.get("/servlets/Bind", "");
		i = a.indexOf("Set-Cookie: ")+12;
		// Invalidating the session must unbind v, which the listener reports to the server log.
		s.get("/servlets/Bind?out=1", "Cookie: "+a.substring(i, a.indexOf(';', i))+"\r\n");
		String log = new String(Files.readAllBytes(new File(s.home, "logs/server_log").toPath()), "ISO-8859-1");
		assertTrue(log, log.contains("<note> [Servlet Bind] unbound v"));
	}

	@Test public void testAliasServesClassWithInitParametersAndExcludedNameIsNotServed() throws Exception {
		probe("v1");
		// The alias "other" serves class Probe with init parameters p=7 and q=8, while the Exclude
		// list hides the name Probe itself.
		s.set(area, "Aliases", "other Probe p=7,q=8\n", "Exclude", "Probe");
		assertTrue(s.get("/servlets/other", "").endsWith("\r\n\r\nv1 7 read"));
		assertTrue(s.get("/servlets/Probe", "").startsWith("HTTP/1.0 404 "));
	}

	@Test public void testChangedClassIsReloadedAndDeletedOneDropped() throws Exception {
		probe("v1");
		// Without an alias the init parameter p is null.
		assertTrue(s.get("/servlets/Probe", "").endsWith("v1 null read"));
		File f = new File(dir, "Probe.class");
		long t = f.lastModified();
		probe("v2");
		// Moving the class file's time 2000 ms past the first load marks it as changed, so the
		// next request loads v2.
		f.setLastModified(t+2000);
		assertTrue(s.get("/servlets/Probe", "").endsWith("v2 null read"));
		// A deleted class file is dropped and its name answers 404.
		f.delete();
		assertTrue(s.get("/servlets/Probe", "").startsWith("HTTP/1.0 404 "));
	}

	@Test public void testLoadAllOnInitListsTheServlets() throws Exception {
		probe("v1");
		s.set(area, "Load all servlets on init", Boolean.TRUE);
		// A restart applies load-on-init; the loaded servlets then appear in the area's "Servlet
		// list" item.
		s.stop();
		s.start();
		Config c = s.nf.confman.getConfig(area);
		String list = null;
		for(int i=0; i<c.itemNum(); i++)
			if(c.itemAt(i).getName().equals("Servlet list")) list = ((CIHTMLDisplay)c.itemAt(i)).getString();
		assertTrue(list, list.contains("<B>NFTestServlet</B><DL COMPACT><DT>Info<DD>NetForge Test Servlet"));
		assertTrue(list, list.contains("<B>NFSessionDemoServlet</B><DL COMPACT><DT>Info<DD>NetForge Session Demo Servlet"));
		assertTrue(list, list.contains("<B>Probe</B><DL COMPACT><DT>Info<DD>v1 info<DT>Class<DD>Probe extends javax.servlet.http.HttpServlet"));
	}

	@Test public void testServletLogReachesServerLog() throws Exception {
		probe("v1");
		s.get("/servlets/Probe/x", "");
		String log = new String(Files.readAllBytes(new File(s.home, "logs/server_log").toPath()), "ISO-8859-1");
		assertTrue(log, log.contains("<note> [Servlet Probe] probe /x"));
	}

	@Test public void testClearedSecurityBitDeniesOnlyServletsOfItsArea() throws Exception {
		probe("v1");
		s.filesArea("/open/", SERVLETS);
		// Flag 8 is cleared only in /servlets; the same class in /open can still read its file.
		s.set(area, "Security", security(8));
		assertTrue(s.get("/servlets/Probe", "").endsWith("v1 null denied"));
		assertTrue(s.get("/open/Probe", "").endsWith("v1 null read"));
		// Privileged work of trusted code is its own; a servlet's own privileged block is not.
		servlet("Priv", "final String f = \""+new File(dir, "Priv.class").getPath()+"\";\n"
			+"r.getWriter().print(weldalio.netforge.http.servlet.ServletFrontendTest.trustedRead(f)+\" \"\n"
			+"+java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() { public Object run() {\n"
			+"try { new FileInputStream(f).close(); return \"read\"; } catch(Exception e) { return \"denied\"; } } }));", "");
		// trustedRead reads, but the servlet's own doPrivileged block is still denied, since its
		// own code lacks the permission.
		assertTrue(s.get("/servlets/Priv", "").endsWith("\r\n\r\nread denied"));
	}

	@Test public void testUnknownServletIs404AndThrowingServlet500() throws Exception {
		probe("v1");
		assertTrue(s.get("/servlets/Nothing", "").startsWith("HTTP/1.0 404 "));
		String a = s.get("/servlets/Probe?throw=1", "");
		assertTrue(a, a.startsWith("HTTP/1.0 500 "));
		assertTrue(a, a.contains("probe failed"));
	}

	@Test public void testResponseSendsLargeBodiesErrorsAndRedirects() throws Exception {
		servlet("Big", "if(q.getParameter(\"err\") != null) { r.sendError(403, \"no way\"); return; }\n"
			+"if(q.getParameter(\"go\") != null) { q.getSession(); r.sendRedirect(\"there\"); return; }\n"
			+"PrintWriter w = r.getWriter(); for(int i=0; i<3000; i++) w.print(\"0123456789\");", "");
		String a = s.get("/servlets/Big", "");
		assertTrue(a, a.startsWith("HTTP/1.0 200 "));
		assertFalse(a, a.contains("Content-Length"));
		assertEquals(30000, a.length()-a.indexOf("\r\n\r\n")-4);
		a = s.get("/servlets/Big?err=1", "");
		assertTrue(a, a.startsWith("HTTP/1.0 403 "));
		assertTrue(a, a.contains("no way"));
		// The relative "there" resolves against /servlets/Big/x to /servlets/Big/there, with host
		// and port from the Host header; the session created first adds a Set-Cookie to the
		// redirect.
		a = s.get("/servlets/Big/x?go=1", "Host: localhost\r\n");
		assertTrue(a, a.startsWith("HTTP/1.0 302 "));
		assertTrue(a, a.contains("\r\nLocation: http://localhost:"+s.httpPort+"/servlets/Big/there\r\n"));
		assertTrue(a, a.contains("\r\nSet-Cookie: __NETFORGE_SESSION_KEY_"));
	}
}
