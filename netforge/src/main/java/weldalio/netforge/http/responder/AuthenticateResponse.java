package weldalio.netforge.http.responder;

import java.io.IOException;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.AuthenticateException;
import weldalio.netforge.http.exception.ResponseException;

/**
  * The AuthenticateResponse generates a 401 status code (401 "WWW-Authenticate").
  * It is used to notify the client that he 
  * has to authorize him by a specific authentication scheme.
  */
public final class AuthenticateResponse extends Response {

	/** The exception to generate the response on. */
	AuthenticateException e;
	

    /** Create a new HTTP response. */
    public AuthenticateResponse(Responder p, Request r, AuthenticateException e) { 
    	super(p, r); 
    	this.e=e;
    }
    
    /** Perform the specified HTTP method. */
    public void performHttpMethod(String method) throws ResponseException {
    	StringBuffer buffer=new StringBuffer(e.type);
    	// For type "Basic", realm "x" and params {"a=1"}, the header reads: Basic realm="x",a=1.
    	buffer.append(" realm=\"").append(e.realm).append('"');
    	if (e.params!=null) {
    		for (int i=0; i<e.params.length; i++) {
    			buffer.append(',').append(e.params[i]);
    		}
    	}
    	// Write errors are ignored, so the method returns normally even if the client is gone.
    	try {
    		sendStatus(CLE_UNAUTH);
    		sendHeader(HD_CTYPE, "text/html");
    		sendHeader(HD_AUTH, buffer.toString());
    		endHeader();
    		prOut.print("<HTML><HEAD><TITLE>Authentication required</TITLE></HEAD><BODY>");
    		// A description is written into the page as HTML, unescaped.
    		if (e.desc!=null) prOut.print(e.desc);
    		else {
    			prOut.print("You have to use <I>");
    			prOut.print(e.type.toLowerCase());
    			prOut.print("</I> authentication for realm <I>");
    			prOut.print(e.realm);
    			prOut.print("</I> to access the requested resource.");
    		}
    		prOut.print("</BODY></HTML>");
    	} catch(IOException e) {}
    }
}
