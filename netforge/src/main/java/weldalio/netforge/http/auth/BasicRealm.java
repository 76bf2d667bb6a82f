/*
 * Implements HTTP basic authentication for a realm: getUser reads the Authorization header,
 * decodes the credentials and splits them into user and password. It then lets the realm's
 * ProtectionSpace decide access from that user, password and the client's address. Denials come
 * out as exceptions that build their own response: a 403 for a refused host, and a basic challenge
 * for a refused user. getConfig only adds a description to the inherited settings.
 */
package weldalio.netforge.http.auth;

import java.net.InetAddress;

import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.AuthenticateException;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.SendableException;
import weldalio.netforge.http.responder.Response;
import weldalio.netforge.security.ProtectionSpace;
import weldalio.netforge.share.Log;
import weldalio.tk.util.Base64;

public class BasicRealm extends Realm {
    
    private static final String desc = "The <I>basic</I> authentication scheme is based on the "
    + "model that the user agent must authenticate itself with a user-ID and a password for "
    + "each realm. The server will authorize the request only if it can validate the user-ID "
    + "and password for the protection space of the Request-URI.<P>The <I>basic</I> "
    + "authentication scheme is a non-secure method of filtering unauthorized access to "
    + "resources on an HTTP server. It is based on the assumption that the connection between "
    + "the client and the server can be regarded as a trusted carrier. As this is not "
    + "generally true on an open network, the basic authentication scheme should be used "
    + "accordingly.";
    
    public synchronized Config getConfig() {
	Config conf = super.getConfig();
	conf.setDescription(desc);
	return conf;
    }
    
    /**
     * Returns the user name, or null when no Authorization header was sent and the protection
     * space still grants access; a malformed header or a scheme other than basic raises a 400.
     */
    public String getUser(Request req, String realm) throws SendableException {
	String user = null;
	String pass = null;
	String hdr = req.get(Request.REQ_AUTH);
	if(hdr != null) {
	    int i = hdr.indexOf(' ');
	    if(i==-1)
		throw new MessageException(Response.CLE_BADREQ, 
			getClass(), "Malformed 'Authorization' header.");
	    // The scheme is lowercased before comparison, so "BASIC" and "Basic" are both accepted.
	    if(!hdr.substring(0, i).toLowerCase().equals("basic"))
		throw new MessageException(Response.CLE_BADREQ,
			getClass(), "Illegal authentication method. " +
			"Only <I>basic</I> authentication is accepted.");
	    String basicCookie = Base64.decode(hdr.substring(i+1));
	    // Splits at the first colon, so only the password may contain colons: "user:pa:ss" gives
	    // user "user" and password "pa:ss".
	    i = basicCookie.indexOf(':');
	    if(i==-1)
		throw new MessageException(Response.CLE_BADREQ, 
			getClass(), "Malformed <I>basic cookie</I>.");
	    user = basicCookie.substring(0, i);
	    pass = basicCookie.substring(i+1);
	}
	ProtectionSpace prot = getProtectionSpace();
	InetAddress host = req.getConnection().remoteIP;
	int res = prot.checkAccess(user, pass, host);
	if(res == ProtectionSpace.CHECK_HOSTDENIED) throw new MessageException(Response.CLE_FORBIDDEN,
		getClass(), "You are not allowed to access the requested resource "+
		"from host <em>"+host+"</em>.");
	if(res == ProtectionSpace.CHECK_USERDENIED) {
	    // An anonymous request gets a bare challenge so the client can ask for credentials; a
	    // named user who was refused is logged and gets a challenge with an explanatory message.
	    if(user == null)
		throw new AuthenticateException("Basic", realm);
	    else {
		netForge.log.log(Log.WARNING, "Authorization failed for user "
		    +user+" in realm "+realm);
		throw new AuthenticateException("Basic", realm, "Authorization failed for user "+
		    "<I>"+escapeHtml(user)+"</I> in realm <I>"+realm+"</I>.");
	    }
	}
	return user;
    }
    
    public String getAuthMethodName() {
	return "Basic";
    }
    
    /**
     * Replaces the five HTML-special characters with entities so the user name can be placed in
     * the message page, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String s) {
	StringBuffer b = new StringBuffer(s.length());
	for(int j=0; j<s.length(); j++) {
	    char c = s.charAt(j);
	    switch(c) {
		case '<': b.append("&lt;"); break;
		case '>': b.append("&gt;"); break;
		case '&': b.append("&amp;"); break;
		case '"': b.append("&quot;"); break;
		case '\'': b.append("&#39;"); break;
		default: b.append(c);
	    }
	}
	return b.toString();
    }
}
