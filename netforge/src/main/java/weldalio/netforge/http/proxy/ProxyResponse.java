package weldalio.netforge.http.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;
import weldalio.tk.io.StreamConnector;

/**
 * A Response which forwards the request to a parent proxy or the origin server
 * and sends the answer back to the client.
 */
final class ProxyResponse extends Response {
    
    ProxyResponse(Responder responder, Request req) {
	super(responder, req);
    }
    
    public void performHttpMethod(String method) throws ResponseException {
	ProxyResponder r = (ProxyResponder)responder;
	Socket s = null;
	try {
	    Dictionary d = new Hashtable();
	    d.put("BASENAME", req.baseName);
	    // The local name is decoded; escape it again for the request line
	    d.put("LOCALNAME", new URI(null, null, req.localName, null).toASCIIString());
	    // OPTIONS holds the '?' only when the URI had one; a bare trailing '?' gives "?".
	    if(req.encodedOptions == null) d.put("OPTIONS", "");
	    else d.put("OPTIONS", "?"+req.encodedOptions);
	    
	    // The destination template is filled in from BASENAME, LOCALNAME and OPTIONS.
	    String url = r.destination.expand(d);
	    String host; int port;
	    URL u;
	    // A direct connection is used when no parent proxy is enabled or its host is empty;
	    // otherwise the full URL is sent to the parent proxy.
	    if(!r.useParentProxy || r.parentProxyHost == null 
	    || r.parentProxyHost.length() == 0) {
		//parse destination URL and save host and port
		u = new URL(url);
		if(!u.getProtocol().equals("http")) throw new MessageException(
		    CLE_BADREQ, getClass(), "This proxy can't bridge any other "+
		    "protocols than http if it connects directly to the requested resource "+
		    "and not to a parent proxy.");
		host = u.getHost();
		port = u.getPort();
		if(port == -1) port = 80;
		
		//trim url to path+query
		try {
		    int x = 0, slash = 0;
		    while(slash < 3) {
			if(url.charAt(x++)=='/') slash++;
		    }
		    url = url.substring(x-1);
		} catch (StringIndexOutOfBoundsException e) {
		    url = "/";
		}
	    } else {
		host = r.parentProxyHost;
		port = r.parentProxyPort;
	    }
	    
	    //connect to host
	    try {
		s = new Socket(host, port);
	    } catch(UnknownHostException e) {
		// An unknown host is answered with 404.
		throw new MessageException(CLE_NOTFOUND,
		    getClass(), "The requested host \"" + host + "\" was not found.");
	    }
	    InputStream i = s.getInputStream();
	    OutputStream   o = s.getOutputStream();
	    PrintStream p = new PrintStream(o);
	    
	    //The HTTP/1.0 request line is used no matter what is the real request method
	    p.print(method);
	    p.print(' ');
	    p.print(url);
	    p.print(' ');
	    p.print("HTTP/1.0\r\n");
	    
	    // Forward all headers of the original request, terminated by an empty line.
	    
	    for(Enumeration
		en = req.keys(),
		el = req.elements();
	    en.hasMoreElements();) {
		// Relies on keys() and elements() walking the table in the same order, which holds while
		// it is not changed.
		p.print((String)en.nextElement());
		p.print(": ");
		p.print((String)el.nextElement());
		p.print("\r\n");
	    }
	    p.print("\r\n");
	    //the request body is forwarded by a StreamConnector, the answer is copied in this thread
	    responder.netForge.threadPool.start(new StreamConnector(in, o));
	    // Set before the answer is copied, so a later IOException is only logged instead of
	    // becoming a 500.
	    state = ST_SENTHEADER;
	    new StreamConnector(i, out).copy();
	} catch (URISyntaxException e) {
	    throw new MessageException(CLE_BADREQ, getClass(), e);
	} catch (IOException e) {
	    if(state==ST_BEGINNING) throw new MessageException(SRV_INTERNAL, 
		    getClass(), e);
	    else responder.server.logIOException(e);
	} finally {
	    if(s != null) {
		// The socket is closed on every path, error paths included.
		try { s.close(); } catch(IOException e) {}
	    }
	}
    }
}
