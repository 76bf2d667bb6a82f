/*
 * Registry of named realms that also acts as a configuration container. The constructor registers
 * the registry under "Auth", put creates a Realm subclass from its class name and registers it
 * with the configuration manager, and remove unregisters it again. Entries are keyed by realm
 * name, while each realm's configuration key is "Auth." plus the Base16 form of that name.
 */
package weldalio.netforge.http.auth;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weldalio.metaconf.CIContainer;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.metaconf.Container;
import weldalio.netforge.NetForge;
import weldalio.tk.util.Base16;

public final class RealmLookup extends Hashtable implements Container {
    
    private static final String desc = "Realms are used for user authentication. All "
    + "resources in a realm share an authentication scheme and a list of users who are "
    + "granted access to the realm.";
    
    private NetForge nf;
    
    public Enumeration cartridges() {
	return keys();
    }
    
    /**
     * Adds nothing and returns false when the name is taken, or when loading, creating or
     * registering the class throws. netForge is set before registration because Realm.getConfig
     * reads it.
     */
    public boolean put(String key, String clazz) {
	if(get(key) == null) {
	    try {
		Realm r = (Realm)Class.forName(clazz).newInstance();
		r.netForge = nf;
		r.setKey("Auth."+Base16.encode(key));
		nf.confman.add(r.getKey(), "Realm " + key, r, null);
		super.put(key, r);
		return true;
	    } catch (Exception e) {}
	}
	return false;
    }
    
    /**
     * Returns true even when no realm had that name.
     */
    public synchronized boolean remove(String key) {
	Realm r = get(key);
	super.remove(key);
	if(r != null) nf.confman.remove(r.getKey());
	return true;
    }
    
    /**
     * Removes the first remaining key on each pass until the table is empty, instead of walking
     * one enumeration while the table changes under it.
     */
    public synchronized void removeAll() {
	while(!isEmpty()) remove((String)keys().nextElement());
    }
    
    public Configurable cartridgeForName(String key) {
	return get(key);
    }
    
    public String keyForName(String name) {
	Configurable c = cartridgeForName(name);
	if(c == null) return null;
	return nf.confman.getKey(c);
    }
    
    public String cartridgeBaseClassName() {
	return "weldalio.netforge.http.auth.Realm";
    }
    
    public synchronized void addDefaultClassNames(Vector v) {
	v.addElement("weldalio.netforge.http.auth.BasicRealm");
    }
    
    public RealmLookup(NetForge nf) {
	super();
	this.nf = nf;
	nf.confman.add("Auth", "Realms", this, desc);
    }
    
    public Realm get(String key) {
	return (Realm)super.get(key);
    }
    
    public synchronized Config getConfig() {
	Config conf = new Config();
	conf.setDescription(desc);
	conf.add(new CIContainer("Realms", 
	    null, "The only restriction on realm names is that they have to be unique within "+
	    "one server.",
	    this, "realm", "realms"));
	return conf;
    }

    public synchronized String setConfig(Config config) {
	return null;
    }
    
    public synchronized void resetConfig() {}
}
