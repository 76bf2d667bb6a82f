/*
 * Writes a complete HTML response from a MessageException: the status line uses its code, and a
 * temporary move also gets a Location header taken from the description. For codes of 400 and
 * above the page shows the failed request, the reason phrase, the description and the originating
 * class; below 400 it shows the reason and either a link to the new location or the description.
 */
package weldalio.netforge.http.responder;

import java.io.IOException;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.tk.util.SGMLLiteral;

/**
 * A MessageResponse will translate an HTTP status and a
 * description from a MessageException into a response.
 */

public final class MessageResponse extends Response {

    /**
     * Supplies the code, description and originating class for the page.
     */
    MessageException e;

    /**
     * Create a MessageResponse for the given
     * MessageException.
     */
    public MessageResponse(Responder r, Request req, MessageException e) {
        super(r, req);
        this.e = e;
    }

    public void performHttpMethod(String method) throws ResponseException {
	// The reason phrase is fetched as bytes and written to the raw stream out, between the text
	// printed on prOut.
	byte[] reason = getReason(e.code);
	try {
	    sendStatus(e.code);
	    sendHeader(Response.HD_CTYPE, "text/html");
	    // For a temporary move desc has to hold the target URL; its toString becomes both the
	    // Location header and the link in the body.
	    if(e.code == RED_TEMPMOVED)
	    	sendHeader(Response.HD_LOC, e.desc.toString());
	    endHeader();

            /* Send a verbose description of the error back to
             * the client if the status code reflects an error.
             */
	    if(e.code >= 400) {
	    	prOut.print("<HTML><HEAD><TITLE>NetForge Error</TITLE></HEAD><BODY BGCOLOR=\"#B2B2B2\">"+
		"<H1>NetForge Error</H1><HR><P>"+
		"Your HTTP request (\"<I>");
                // Only a GET is shown as a link, since following the link repeats the request as a
                // GET.
                if(req.requestMethod.equals("GET"))
                    prOut.print("<A HREF=\"" + req.encodedURI + "\">" + req.requestMethod + " " + req.encodedURI + "</A>");
                else
                    prOut.print(req.requestMethod + " " + req.encodedURI);
                prOut.print("</I>\") failed." +
	        "<H3>Reason:</H3>");
	        out.write(reason);
	        prOut.print(" (code " + e.code + ").<H3>Description:</H3>");
	        if(e.desc != null) {
                    // A String description is printed as-is and may carry HTML; an exception
                    // prints its stack trace inside PRE; any other object is SGML-encoded.
                    if(e.desc instanceof String)
                        prOut.print((String)e.desc);
                    else if(e.desc instanceof Exception) { 
                        prOut.print("<PRE><B>Exception:</B>\r\n\r\n");
                        ((Exception)e.desc).printStackTrace(prOut);
                        prOut.print("</PRE>");
                    } else prOut.print(SGMLLiteral.encode(e.desc.toString()));
                } else prOut.print("<I>Not available.</I>");
	        prOut.print("<H3>Originating class:</H3>");
                // A null originating class prints as not available.
                if(e.cl == null) prOut.print("<I>Not available.</I>");
                else prOut.print(e.cl.getName());
	    } else {
                prOut.print("<HTML><HEAD><TITLE>NetForge Response</TITLE></HEAD><BODY BGCOLOR=\"#B2B2B2\">"+
                "<H1>NetForge Response</H1><HR><P>"+
	        "Your HTTP request (\"<I>" + req.requestMethod + " " + req.encodedURI + "</I>\") had the following result:<P>");
                out.write(reason);
                prOut.print(" (code " + e.code + ").");
                if(e.code == RED_TEMPMOVED)
                    prOut.print("The document can be found <A HREF=\"" + e.desc.toString() + "\">here</A>.");
                else if(e.desc != null)
                    prOut.print("<P>" + e.desc.toString());
            }
            // The footer links to the root of the connection's local host.
            prOut.println("<P><HR><ADDRESS>Created by NetForge/0.40 ("+getClass().getName()+") @ <A HREF=\"/\">" + cx.localHost + "</A>" +
	    "</ADDRESS></BODY></HTML>");
	} catch(IOException _ioe) { }
    }

}
