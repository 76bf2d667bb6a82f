/*
 * Base for response exceptions that each build their own Response through getResponse, given the
 * responder and the request.
 */
package weldalio.netforge.http.exception;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;

public abstract class SendableException extends ResponseException {
    
    public SendableException(String s) {
	super(s);
    }
    
    public abstract Response getResponse(Responder responder, Request req);
}
