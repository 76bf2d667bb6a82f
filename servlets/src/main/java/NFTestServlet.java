import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Test servlet. Displays internal informations about the servlet engine and
 * permission validation. You can pass initialization parameters to this
 * servlet.
 * <p><blockquote><table cellspacing=0 cellpadding=0 border=0>
 *  <tr><td>Servlet's class name:</td><td><b>NFTestServlet</b></td></tr>
 * </table></blockquote></p>
 */
public final class NFTestServlet extends HttpServlet {

	/**
	 * Renders request, configuration and security details as one HTML page.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		// Reused by each security check below.
		String permission;

		// Set the content type of this page
		res.setContentType("text/html");
		// Get the html writer, do not use the servlet output stream
		PrintWriter out = res.getWriter();

		// Send the top of this HTML page
		out.print("<HTML><HEAD><TITLE>"+getServletInfo()+"</TITLE>"+
			"</HEAD><BODY BGCOLOR=\"#B2B2B2\"><H1>"+getServletInfo()+"</H1>"+
			"<HR><P>You requested to <I>"+req.getMethod()+"</I> URI \""+
			"<I>"+escapeHtml(HttpUtils.getRequestURL(req).toString())+"</I>\" (local :"+
			"\"<I>"+escapeHtml(req.getPathInfo())+"</I>\").<P><HR><P>"+
			"Base name: <I>"+req.getServletPath()+"</I><P>"+
			"User: <I>"+(null == req.getRemoteUser() ?
				"anonymous" : req.getRemoteUser())+"</I>");

		// Send the content of the HTTP request
		out.print("<P><HR><P><H3>HTTP Request Properties:</H3>"+
			"<TABLE BORDER=1 WIDTH=100%>");
		// Header names and values come from the client, so both are escaped.
		Enumeration names = req.getHeaderNames();
		while (names.hasMoreElements()) {
			String headerName = (String) names.nextElement();
			String headerData = req.getHeader(headerName);
			out.print("<TR><TH>"+escapeHtml(headerName)+"</TH><TD ALIGN=CENTER>"+
				escapeHtml(headerData)+"</TD></TR>");
		}
		out.print("</TABLE>");

		// Send the init servlet parameters
		names = getServletConfig().getInitParameterNames();
		// Both a null and an empty enumeration leave the section out.
		if (null != names && names.hasMoreElements()) {
			out.print("<P><HR><P><H3>Init Parameters:</H3>"+
				"<TABLE BORDER=1 WIDTH=100%>");
			while (names.hasMoreElements()) {
				String paramName = (String) names.nextElement();
				String paramData = getInitParameter(paramName);
				out.print("<TR><TH>"+paramName+"</TH><TD ALIGN=CENTER>"+
					paramData+"</TD></TR>");
			}
			out.print("</TABLE>");
		}

		// Send the servlet parameters (from the request)
		names = req.getParameterNames();
		if (null != names && names.hasMoreElements()) {
			out.print("<P><HR><P><H3>Servlet Parameters:</H3>"+
				"<TABLE BORDER=1 WIDTH=100%>");
			while (names.hasMoreElements()) {
				String paramName = (String) names.nextElement();
				String paramData = req.getParameter(paramName);
				out.print("<TR><TH>"+escapeHtml(paramName)+"</TH><TD ALIGN=CENTER>"+
					escapeHtml(paramData)+"</TD></TR>");
			}
			out.print("</TABLE>");
		}

		// Check and show security restrictions of this servlet
		SecurityManager security = System.getSecurityManager();
		// Without a security manager the restrictions section is omitted entirely.
		if (null != security) {
			out.print("<P><HR><P><H3>Security Restrictions ("+
				"Excerpt):</H3><TABLE BORDER=1 WIDTH=100%>");
			// Each check only asks the manager: it throws SecurityException if denied and
			// otherwise returns without doing the action.
			try {
				security.checkPropertyAccess("java.version");
				permission = "Allowed";
			}
			catch(SecurityException se) {
				permission = "Forbidden";
			}
			out.print("<TR><TH>Get system property \"java.version\"</TH>"+
				"<TD ALIGN=CENTER>"+permission+"</TD></TR>");

			try {
				security.checkDelete("/tmp/foo");
				permission = "Allowed";
			}
			catch(SecurityException se) {
				permission = "Forbidden";
			}
			out.print("<TR><TH>Delete file \"/tmp/foo\"</TH>"+
				"<TD ALIGN=CENTER>"+permission+"</TD></TR>");

			try {
				security.checkExec("/bin/ls");
				permission = "Allowed";
			}
			catch(SecurityException se) {
				permission = "Forbidden";
			}
			out.print("<TR><TH>Execute \"/bin/ls\"</TH>"+
				"<TD ALIGN=CENTER>"+permission+"</TD></TR>");

			try {
				// Asks only. The virtual machine is not exited when this is allowed.
				security.checkExit(0);
				permission = "Allowed";
			}
			catch(SecurityException se) {
				permission = "Forbidden";
			}
			out.print("<TR><TH>Exit virtual machine</TH>"+
				"<TD ALIGN=CENTER>"+permission+"</TD></TR>");

			try {
				security.checkCreateClassLoader();
				permission = "Allowed";
			}
			catch(SecurityException se) {
				permission = "Forbidden";
			}
			out.print("<TR><TH>Create class loader</TH>"+
				"<TD ALIGN=CENTER>"+permission+"</TD></TR>");

			out.print("</TABLE>");
		}

		// Close this html page
		out.print("</BODY></HTML>");
	}

	// A POSTed form shows the same page, with the form's fields among the parameters
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		doGet(req, res);
	}

	// Escapes HTML special characters of request supplied text
	private static String escapeHtml(String s) {
		// Null passes through, so string concatenation prints "null" for absent path info.
		if (null == s)
			return null;
		// The input length is the initial capacity, and each escape grows the buffer as needed.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				// A numeric reference for the single quote means the text cannot end a
				// single-quoted attribute either.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Get a string describing this servlet.
	 * @return a string describing this servlet
	 */
	public String getServletInfo()
	{
		// Used as both the page title and its heading.
		return "NetForge Test Servlet";
	}
}
