/*
 * Holds the status code and target location for a redirect, both passed unchanged to
 * RedirectionResponse. The detail message records the code, e.g. "HTTP redirection (code 302)".
 */
package weldalio.netforge.http.exception;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.responder.RedirectionResponse;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;

/** 
 * The exception that is thrown if a redirection is required.
 */
public class RedirectionException extends SendableException {
    
    public int code;
    public String location;
    
    public RedirectionException(int code, String location) {
	super("HTTP redirection (code "+code+")");
	this.code = code;
	this.location = location;
    }
    
    public Response getResponse(Responder responder, Request req) {
	return new RedirectionResponse(responder, req, this);
    }
}
