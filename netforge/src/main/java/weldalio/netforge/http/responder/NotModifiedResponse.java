package weldalio.netforge.http.responder;

import java.io.IOException;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.NotModifiedException;
import weldalio.netforge.http.exception.ResponseException;

/**
 * A NotModifiedResponse manages and answers a
 * {@link NotModifiedException}.
 */

public final class NotModifiedResponse extends Response {

    NotModifiedException e;

    /**
     * Create a NotModifiedResponse for the given
     * NotModifiedException.
     */
    public NotModifiedResponse(Responder r, Request req, NotModifiedException e) {
        super(r, req);
        this.e = e;
    }

    /**
     * Sends only the 304 status line and the blank line ending the header, for every method; a 304
     * response carries no body.
     */
    public void performHttpMethod(String method) throws ResponseException {
	try {
	    sendStatus(RED_NOTMOD);
	    endHeader();
	} catch(IOException __) { }
    }

}
