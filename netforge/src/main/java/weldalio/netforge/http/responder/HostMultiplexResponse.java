/*
 * Forwards a request to the ResponderLookup of the virtual host it names and copies that
 * response's code, length and state onto itself.
 */
package weldalio.netforge.http.responder;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.ResponderLookup;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;

final class HostMultiplexResponse extends Response {

    HostMultiplexResponse(Responder r, Request req) { super(r, req); }

    public void performHttpMethod(String method) throws ResponseException {
        // The port is cut from the Host header, so h:8080 becomes h; a missing or empty header
        // takes defaultHost instead.
        String host = req.get("host");
        if(host == null || host.length() == 0) host = ((HostMultiplexResponder)responder).defaultHost;
        else {
            int k = host.indexOf(':');
            if(k != -1) host = host.substring(0, k);
        }
        if(host == null || host.length() == 0) throw new MessageException(CLE_FORBIDDEN, getClass(), "The requested resource is within a non-IP-based virtual host. You have to use an HTTP client that supplies a \"Host:\" header in order to access the resource.");

        ResponderLookup rlu = ((HostMultiplexResponder)responder).lookupFor(host);
        // An unknown host falls back to defaultHost, fetched from rlus by its exact name rather
        // than through lookupFor.
        if(rlu == null && ((HostMultiplexResponder)responder).defaultHost != null && ((HostMultiplexResponder)responder).defaultHost.length() != 0) {
            host = ((HostMultiplexResponder)responder).defaultHost;
            rlu = (ResponderLookup)((HostMultiplexResponder)responder).rlus.get(host);
        }
        if(rlu == null) throw new MessageException(CLE_NOTFOUND, getClass(), "The non-IP-based virtual server on which the requested resource resides was not found.");

        // The chosen host replaces the connection's local host before delegating, so pages built
        // further on name the virtual host.
        cx.localHost = host;
        Response r = rlu.processRequest(req);
        // Copying code, length and state lets the caller see the delegated result through this
        // response.
        code = r.code; contentLength = r.contentLength; state = r.state;
    }
}
