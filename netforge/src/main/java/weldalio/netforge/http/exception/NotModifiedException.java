/*
 * Carries no data; the matching NotModifiedResponse is produced through getResponse, as with the
 * other sendable exceptions.
 */
package weldalio.netforge.http.exception;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.responder.NotModifiedResponse;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;

/**
 * The HTTP Not Modified (304) exception.
 */
public class NotModifiedException extends SendableException {
    
    public NotModifiedException() {
	super("HTTP resource not modified");
    }
    
    public Response getResponse(Responder responder, Request req) {
	return new NotModifiedResponse(responder, req, this);
    }
}
