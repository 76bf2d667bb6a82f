/*
 * Configures a proxy. setConfig parses parentProxy into a host and port, useParentProxy chooses
 * whether ProxyResponse connects to that host or to the destination host, and destination is a
 * template URL expanded for each request from BASENAME, LOCALNAME and OPTIONS. ProxyResponse reads
 * the package-private fields directly. getConfig and setConfig must handle their items in the same
 * order, after the inherited ones.
 */
package weldalio.netforge.http.proxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CIString;
import weldalio.metaconf.CIVarString;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;
import weldalio.tk.util.VarString;

public final class ProxyResponder extends Responder {
    
    private static final String desc = "A ProxyResponder retrieves requested resources from "
    + "a parent proxy or an origin server and sends them to the client. When connecting to "
    + "a parent proxy you can use any protocol that the parent proxy can bridge to HTTP. "
    + "Without a parent proxy you can only access HTTP URLs.";
    
    private String parentProxy;
    private static final String parentProxy_desc="The parent proxy server to which all requests are forwarded, specified as a URL.";
    
    String parentProxyHost;
    int parentProxyPort;
    boolean useParentProxy;
    private static final String useParentProxy_desc="If you select this option all requests are sent to "
        + "the parent proxy instead of the destination host.";
    
    VarString destination;
    private static final String destination_desc="This is the URL which is requested by the proxy.";
    
    /**
     * Filled by the instance initializer, so the dictionary exists before the default destination
     * template is built from it.
     */
    private final Dictionary destinationDict = new Hashtable();{
	destinationDict.put("BASENAME", "The name of the area, without an eventual trailing slash.");
	destinationDict.put("LOCALNAME", "The requested resource relative to the base name.");
	destinationDict.put("OPTIONS", "The encoded request options with a preceding question " + 
	    "mark, or an empty string if no options were supplied.");
    }
    
    public ProxyResponder() {}
    
    public Response createResponse(Request req) {
	return new ProxyResponse(this, req);
    }
    
    public synchronized Config getConfig() {
	Config conf = super.getConfig();
	conf.setDescription(desc);
	conf.add(new CIString("Parent Proxy", parentProxy_desc, parentProxy));
	conf.add(new CIBoolean("Use Parent Proxy", useParentProxy_desc, useParentProxy));
	conf.add(new CIVarString("Destination URL", destination_desc, destination, true));
	return conf;
    }
    
    public synchronized String setConfig(Config conf) {
	String s = super.setConfig(conf);
	if(s != null) return s;
	
	// The URL is checked even when Use Parent Proxy is off. On any error the message is returned
	// after parentProxy has already been stored but before the remaining items are read.
	parentProxy = ( (CIString)conf.next()).getString();
	try {
	    URL u = new URL(parentProxy);
	    if(!"http".equals(u.getProtocol())) return "Parent Proxy has to be an HTTP URL";
	    String host = u.getHost(); 
	    if(host == null || host.equals("")) return "Parent Proxy host name not set";
	    parentProxyHost = host;
	    parentProxyPort = u.getPort();
	    if(parentProxyPort == -1) parentProxyPort = 80;
	} catch (MalformedURLException e) {
	    return "Malformed Parent Proxy URL";
	}
	useParentProxy = ( (CIBoolean)conf.next()).isChecked();
	destination = ( (CIVarString)conf.next()).getVarString();
	return null;
    }
    
    public synchronized void resetConfig() {
	super.resetConfig();
	parentProxy = "http://proxy:8080";
	parentProxyHost = "proxy";
	parentProxyPort = 8080;
	useParentProxy = false;
	// The default template rebuilds the request as it was received: the base name, then the local
	// name, then "?options" if there are any.
	destination = new VarString("$BASENAME$LOCALNAME$OPTIONS", 
	    destinationDict, false);
    }
}
