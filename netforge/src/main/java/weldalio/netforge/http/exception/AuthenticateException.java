/*
 * Exception thrown to demand client authentication. It is turned into an AuthenticateResponse
 * built from the scheme, the realm, optional extra parameters and an optional description.
 */
package weldalio.netforge.http.exception;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.responder.AuthenticateResponse;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;

public class AuthenticateException extends SendableException {
    
    public String type;
    public String realm;
    public String[] params;
    public String desc;
    
    /**
     * params and desc may be null; the shorter constructors pass null for whatever they omit, as
     * BasicRealm does for a bare challenge.
     */
    public AuthenticateException(String type, String realm, String[] params, String desc) {
	super("HTTP authentication request");
	this.type = type;
	this.realm = realm;
	this.params = params;
	this.desc = desc;
    }

    public AuthenticateException(String type, String realm, String[] params) {
        this(type, realm, params, null);
    }

    public AuthenticateException(String type, String realm, String desc) {
        this(type, realm, null, desc);
    }

    public AuthenticateException(String type, String realm) {
        this(type, realm, null, null);
    }   

    public Response getResponse(Responder responder, Request req) {
	return new AuthenticateResponse(responder, req, this);
    }
}
