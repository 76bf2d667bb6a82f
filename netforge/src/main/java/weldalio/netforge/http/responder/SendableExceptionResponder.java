package weldalio.netforge.http.responder;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.SendableException;

/**
   Special responder that enables the server to print informative
   responses in case of exceptions while processing.
 */

public final class SendableExceptionResponder extends Responder {
	/**
	 * This responder only produces output for an exception; the plain request form gives no
	 * response.
	 */
	public Response createResponse(Request req) {
		return null;
	}

	public Response createResponse(Request req, SendableException ex) {
		// The exception builds its own response, using this responder for the server name and
		// header settings.
		return ex.getResponse(this, req);
	}
}
