/*
 * Writes an HTML page that echoes the request method, URI, local and base names, user and the
 * responder's test string. It follows these with a table of the request's properties.
 */
package weldalio.netforge.http.responder;

import java.io.IOException;
import java.util.Enumeration;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.ResponseException;

final class TestResponse extends Response {
	TestResponse(Responder responder, Request req) {
		super(responder, req);
	}
	
	public void performHttpMethod(String method) throws ResponseException {
		Enumeration keys = req.keys();
		Enumeration elements = req.elements();
		
		try {
			// The status line and Content-Type header go out before any body; if easyHead is set,
			// endHeader throws and the body is skipped.
			sendStatus();
			sendHeader(HD_CTYPE, "text/html");
			endHeader();

			prOut.print("<HTML><HEAD><TITLE>NetForge Test</TITLE></HEAD>"+
						"<BODY BGCOLOR=\"#B2B2B2\"><H1>NetForge Test</H1><HR>"+
						"<P>You requested to <I>"+
						escape(req.requestMethod.toLowerCase())+
						"</I> URI \"<I>"+escape(req.name)+
						"</I>\" (local :\"<I>"+escape(req.localName)+
						"</I>\").<P><HR><P>"+
						"Base name: <I>"+escape(req.baseName)+
						"</I><P>User: <I>"+
						(req.authUser == null ? "anonymous" : escape(req.authUser))+
						"</I><P>The test attribute's value is \""
						+((TestResponder)responder).test+
						"\".<P><HR><P><H3>"+
						"HTTP Request Properties:</H3>"+
						"<TABLE BORDER=1 WIDTH=100%>");

			// keys and elements are walked in step, so each row pairs a key with the element at
			// the same position.
			while(keys.hasMoreElements()) {
				prOut.println("<TR><TH>"+escape(keys.nextElement())+
							  "</TH><TD ALIGN=CENTER>"+escape(elements.nextElement())+
							  "</TD></TR>");
			}
			prOut.print("</TABLE></BODY></HTML>");
			
		}catch(IOException e) {}
	}

	/**
	   Escapes HTML special characters in a value taken from the
	   request.
	 */
	private static String escape(Object value) {
		// String.valueOf turns null into "null". For example a<b&"c" becomes
		// a&lt;b&amp;&quot;c&quot;.
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default:  sb.append(c);
			}
		}
		return sb.toString();
	}
}
