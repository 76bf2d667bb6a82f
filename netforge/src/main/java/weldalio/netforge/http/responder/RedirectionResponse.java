/*
 * Answers a RedirectionException by sending its code with a Location header set to its location,
 * plus a short HTML page linking there; write failures are ignored.
 */
package weldalio.netforge.http.responder;

import java.io.IOException;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.RedirectionException;
import weldalio.netforge.http.exception.ResponseException;

/**
 * A RedirectionResponse manages and answers a
 * {@link RedirectionException}.
 */

public final class RedirectionResponse extends Response {

    RedirectionException e;

    /**
     * Create a RedirectionResponse for the given
     * RedirectionException.
     */
    public RedirectionResponse(Responder r, Request req, RedirectionException e) {
        super(r, req);
        this.e = e;
    }

    public void performHttpMethod(String method) throws ResponseException {
	try {
            sendStatus(e.code);
	    sendHeader(Response.HD_CTYPE, "text/html");
            // The same location string is used for the header and, unescaped, for the link's
            // target and text.
            sendHeader(Response.HD_LOC, e.location);
            endHeader();
            prOut.print("<HTML><HEAD><TITLE>Redirection</TITLE></HEAD><BODY>"+
                        "The resource you requested has moved to <A HREF=\""+e.location+"\">"+e.location+"</A>."+
                        "</BODY></HTML>");
        } catch(IOException j) { }
    }

}
