/*
 * Keeps a simple per-visitor login in the HTTP session and renders it as HTML. A POST carrying
 * "login" creates the session and stores a name and a counter. Any other POST invalidates the
 * session. A GET shows the session page if a session already exists, or the login form if not.
 * sendPage draws both views and bumps the stored counter on each session view.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.SimpleTimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Session demo servlet. Displays session informations and implements a
 * minimal login functionnality.
 * <p><blockquote><table cellspacing=0 cellpadding=0 border=0>
 *  <tr><td>Servlet's class name:</td><td><b>NFSessionDemoServlet</b></td></tr>
 * </table></blockquote></p>
 */
public final class NFSessionDemoServlet extends HttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		// Passing false means a GET never creates a session, so a visitor without one only ever
		// sees the login form.
		HttpSession session = req.getSession(false);
		if (null == session) {
			sendPage(req, res, null, true);
		} else {
			sendPage(req, res, session, false);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		// Any POST without a "login" parameter, such as the logout button, counts as a logout.
		if (null != req.getParameter("login")) {
			HttpSession session = req.getSession(true);

			String name = req.getParameter("name");
			if (null == name || 0 == name.length())
				name = "Mr. Anonymous";

			session.putValue("name", name);
			// The counter is a one-element array so sendPage can increment it in place without
			// storing it again. It starts at 1.
			session.putValue("counter", new int[] {1});
			sendPage(req, res, session, false);
		} else {
			HttpSession session = req.getSession(false);
			if (null != session)
				session.invalidate();
			sendPage(req, res, null, true);
		}
	}

	private void sendPage(HttpServletRequest req, HttpServletResponse res,
		HttpSession session, boolean sendLogin)
		throws ServletException, IOException {

		// Set the content type of this page
		res.setContentType("text/html");
		// Get the html writer, do not use the servlet output stream
		PrintWriter out = res.getWriter();

		// Send the top of this HTML page
		out.print("<HTML><HEAD><TITLE>"+getServletInfo()+"</TITLE>"+
			"</HEAD><BODY BGCOLOR=\"#B2B2B2\"><H1>"+getServletInfo()+"</H1>"+
			"<HR><P>");

		if (!sendLogin) {
			// The post-increment prints the current value and leaves value+1 in the session. The
			// first page after login shows request #1, and the next shows #2.
			out.print("Hi <B>"+escapeHtml(String.valueOf(session.getValue("name")))+
				"</B>!<P>This is your"+
				" request #<B>"+(((int[])session.getValue("counter"))[0]++)+
				"</B> in this session. Click <A HREF=\""+
				res.encodeUrl(req.getServletPath())+"\">here</A>"+
				" to continue the session.<P>"+
				"<H3>Session Data:</H3>"+
				"Session ID: "+session.getId()+"<BR>Session Type: "+
				( req.isRequestedSessionIdFromCookie() ? "Cookie" : 
				( req.isRequestedSessionIdFromUrl() ? "URL" : "Unknown"))+"<BR>"+
				"Session is new: "+(session.isNew() ? "Yes" : "No")+"<BR>"+
				"Creation Time: "+toDateString(session.getCreationTime())+"<BR>"+
				"Last Accessed Time: "+toDateString(session.getLastAccessedTime()));

				out.print("<H3>Valid Sessions:</H3>");
				// Lists every ID the session context returns, not only this visitor's.
				Enumeration enumOfSessionIds = 
					session.getSessionContext().getIds();
				while (enumOfSessionIds.hasMoreElements()) 
					out.print(enumOfSessionIds.nextElement() + "<br>");

			out.print("<P><FORM METHOD=POST><INPUT TYPE=SUBMIT NAME="+
				"\"logout\" VALUE=\"Log out\"></FORM>");
		} else {
			out.print("<FORM METHOD=POST>Please enter your name: "+
				"<INPUT TYPE=TEXT NAME=\"name\"><INPUT TYPE=SUBMIT NAME="+
				"\"login\" VALUE=\"Log in\"></FORM>");
		}

		// Close this html page
		out.print("</BODY></HTML>");
		// Closing the writer ends the response body.
		out.close();
	}

	private String toDateString(long l) {
		SimpleDateFormat sdf = 
			new SimpleDateFormat("d MMM yyyy H:mm:ss 'GMT'");
		// The zero-offset zone makes output independent of the server's default zone. In an
		// English locale, 0 formats as "1 Jan 1970 0:00:00 GMT".
		sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
		return sdf.format(new Date(l));
	}

	// Escapes HTML special characters of user supplied text
	private static String escapeHtml(String s) {
		// A null input returns null. The caller has already turned a missing name into the text
		// "null" through String.valueOf.
		if (null == s)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				// For example "<b>" becomes "&lt;b&gt;". The buffer grows past its initial
				// capacity as entities are added.
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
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
		// Used as both the page title and the heading.
		return "NetForge Session Demo Servlet";
	}
}
