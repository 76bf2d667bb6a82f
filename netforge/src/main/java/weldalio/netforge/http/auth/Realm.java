/*
 * Base for authentication realms: it holds the name of the ProtectionSpace chosen through
 * configuration, looks that space up at request time, and leaves credential extraction to
 * subclasses through getUser. netForge must be set before getConfig or getProtectionSpace runs,
 * since both read its protectionSpaceManager.
 */
package weldalio.netforge.http.auth;

import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.netforge.NetForge;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.SendableException;
import weldalio.netforge.http.responder.Response;
import weldalio.netforge.security.ProtectionSpace;
import weldalio.netforge.util.CIKeySelect;

public abstract class Realm implements Configurable {

    private String spaceName;
    protected NetForge netForge;

    private static final String spaceName_desc = "Select a ProtectionSpace to manage "
        +"the access to this Realm.";
    
    private String key;

    public Realm() {
	resetConfig();
    }

    public synchronized Config getConfig() {
	Config conf = new Config();
	conf.add(new CIKeySelect("Protection Space", spaceName_desc, spaceName,
	    netForge.protectionSpaceManager));
	return conf;
    }
    
    /**
     * Reads the single item in the order getConfig added it, so a subclass that adds items must
     * let this read happen first to keep the cursor aligned.
     */
    public synchronized String setConfig(Config conf) {
	spaceName = ( (CIKeySelect)conf.next()).getString();
	return null;
    }
    
    public synchronized void resetConfig() {
        spaceName = null;
    }
    
    /**
     * Fails with a 500 both when no space name is configured and when the manager no longer knows
     * the configured name.
     */
    protected final ProtectionSpace getProtectionSpace() throws MessageException { 
	if(spaceName != null) {
	    ProtectionSpace p = netForge.protectionSpaceManager.get(spaceName);
	    if(p != null) return p;
	}
	throw new MessageException(Response.SRV_INTERNAL,
	    getClass(), "No ProtectionSpace was found for the Realm that protects the requested resource.");
    }

    public abstract String getUser(Request req, String realm) throws SendableException;
    
    /**
     * Returns the name of the authentication method, i.e. "Basic" for weldalio.netforge.http.auth.BasicRealm.
     */
    public abstract String getAuthMethodName();

    public final String getKey() { return key; }
    /**
     * Package-private so that only classes in this package, such as RealmLookup, assign the
     * configuration key.
     */
    final void setKey(String key) { this.key = key; }
}
