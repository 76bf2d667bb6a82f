/*
 * Exception that becomes a MessageResponse for an HTTP status code. desc is optional and untyped,
 * so callers pass either message text or a caught exception, and cl records the throwing class.
 */
package weldalio.netforge.http.exception;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.responder.MessageResponse;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;

public class MessageException extends SendableException {
    
    public int code;
    public Object desc;
    public Class cl;
    
    public MessageException(int code, Class cl) {
	super("HTTP response code "+code);
	this.code = code;
	this.cl = cl;
    }
    
    public MessageException(int code, Class cl, Object desc) {
	this(code, cl);
	this.desc = desc;
    }
    
    public Response getResponse(Responder responder, Request req) {
	return new MessageResponse(responder, req, this);
    }
}
