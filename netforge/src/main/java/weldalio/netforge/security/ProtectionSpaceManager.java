/*
 * Keeps the named protection spaces of one NetForge instance in a table keyed by their given name,
 * and registers each one with the configuration manager so it can be edited there. put builds a
 * space from a class name, registers it under a key derived from the name and stores it. remove
 * and removeAll undo both steps. The constructor registers the manager itself as the Prot
 * container.
 */
package weldalio.netforge.security;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weldalio.metaconf.CIContainer;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.metaconf.Container;
import weldalio.netforge.NetForge;
import weldalio.tk.util.Base16;

/**
 * Manages the protection spaces of a NetForge instance.
 * You can add, remove and get protection spaces and edit their configuration.
 * A set of default classes is provided.
 */
public final class ProtectionSpaceManager extends Hashtable implements Container {
	
	private static final String desc = "Protection spaces are used by servers and HTTP realms to restrict the access to resources.";
	
	private NetForge nf;

	public Enumeration cartridges() { return keys(); }

	public boolean put(String cartridgeName, String className) {
		// A duplicate name is refused and the existing space stays untouched.
		if(get(cartridgeName) != null) return false;

		try {
			Class clazz = Class.forName(className);
			ProtectionSpace sp = (ProtectionSpace)clazz.newInstance();
			sp.netForge = nf;
			// The configuration key is Prot. followed by the Base16 encoding of the name.
			sp.init("Prot."+Base16.encode(cartridgeName), nf);
			nf.confman.add(sp.getKey(), "Protection Space "+cartridgeName, sp, null);
			put(cartridgeName, sp);
			return true;	
		} catch(Exception e) {}
		return false;	
	}

	public synchronized boolean remove(String cartridgeName) {
		ProtectionSpace sp = get(cartridgeName);
		super.remove(cartridgeName);
		if(sp != null) nf.confman.remove(sp.getKey());
		// Returns true even when no space had that name.
		return true;
	}

	/**
	 * Removes the first remaining key until the table is empty. It goes through remove, so each
	 * configuration entry is dropped as well.
	 */
	public synchronized void removeAll() { while(!isEmpty()) remove((String)keys().nextElement()); }

	public Configurable cartridgeForName(String cartridgeName) { return get(cartridgeName); }

	public String keyForName(String cartridgeName) {
		Configurable c = cartridgeForName(cartridgeName);
		if(c == null) return null;
		return nf.confman.getKey(c);
	}

	public String cartridgeBaseClassName() {
		return "weldalio.netforge.security.ProtectionSpace";
	}

	public synchronized void addDefaultClassNames(Vector classNames) {
		classNames.addElement("weldalio.netforge.security.SimpleUserProtectionSpace");
		classNames.addElement("weldalio.netforge.security.HostProtectionSpace");
	}

	public ProtectionSpaceManager(NetForge nf) {
		this.nf = nf;
		nf.confman.add("Prot", "Protection Spaces", this, desc);
	}

	public ProtectionSpace get(String name) {
		return (ProtectionSpace)super.get(name);
	}

	public synchronized Config getConfig() {
		Config c = new Config();
		c.setDescription(desc);
		c.add(new CIContainer("Protection Spaces", null, null, this, "protection space", "protection spaces"));
		return c;
	}

	public synchronized String setConfig(Config config) {
		return null;	
	}

	public synchronized void resetConfig() {
	}
}
