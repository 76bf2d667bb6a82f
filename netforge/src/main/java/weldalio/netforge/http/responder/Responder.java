package weldalio.netforge.http.responder;

import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.netforge.NetForge;
import weldalio.netforge.http.HTTPServer;
import weldalio.netforge.http.Request;
import weldalio.netforge.util.CIKeySelect;

/**
   Abstract Responder class that needs to be subclassed by all templates.

   @see weldalio.netforge.http.responder.Response
   @see weldalio.netforge.http.HTTPServer
 */

public abstract class Responder implements Configurable {
	/**
	   Creates a <code>Response</code> object that will be used to
       refuel the program/area/whatever specified in the <code>Request</code>.
     */
	public abstract Response createResponse(Request req);

	/**
	   Gets the server's name to be placed in the HTTP response header
	   when the <code>identify()</code> property of
	   <code>HTTPServer</code> is set to <code>true</code>.
	   <p>
	   This method is called for every request. If you want to reduce
	   the string generation overhead, cache the name locally instead
	   of processing it every time.
	 */
	public String getServerName() {
		// The empty default means only the fixed server prefix is written in the "Server" field.
		return "";
	}

	/**
	   Called when the HTTP server shuts down.
	 */
	public void destroy() {}
	
    /**
       The key this <code>Responder</code> has been registered with.
     */
	private String key;

	/**
	   The <code>NetForge</code> core.
	 */
	public NetForge netForge;

	/**
	   The <code>HTTPServer</code> instance that handles all HTTP
	   requests.
	 */
	public HTTPServer server;

    //
    //
    // Configurability and access control
    //
    //
	
    /**
       The name of the authentication realm which will be used to
       authenticate users before they gain access to the Responder's
       content.
     */
	public String realmName;
	private static final String realmName_desc =
        "You can specify a realm to be "+
		"used to restrict the access to this area.";

    /**
       Gets the current run-time configuration of this responder as a
       <code>Config</code> object.
       [Wraparound method]
     */
    public synchronized Config getConfig() {
		// Each subclass calls this first and appends its own items, so the realm selector is
		// always the first item in the returned Config.
		Config cfg = new Config();
		cfg.add(new CIKeySelect("Authentication realm",
								realmName_desc, realmName,
								netForge.realmlookup));
		return cfg;
	}

    /**
       Gets a new <code>Config</code> object, setting the current
       configuration to the given values.  The <code>Config</code>
       object gets invalidated in this process. This method returns
       <code>null</code> on success, or an error message on failure.
       [Wraparound method]
    */
	public synchronized String setConfig(Config cfg) {
		// Reads the first item, matching the order built in getConfig(); subclasses rely on this
		// call consuming exactly one item before they read theirs.
		realmName = ((CIKeySelect)cfg.next()).getString();
		return null;
	}
	
    /**
       Resets the configuration to default values.
       [Wraparound method]
    */
	public synchronized void resetConfig() {
		// A null realm name leaves this responder without a realm to restrict access.
		realmName = null;
	}

    /**
       Gets the key this <code>Responder</code> has been registered
       with.
     */
	public final String getKey() {
		return key;
	}

    /**
       This method is used internally to associate this
       <code>Responder</code> with a key.
     */
	public final void setKey(String key) {
		// Not synchronized; the key is meant to be assigned once when the responder is registered.
		this.key = key;
	}
}
