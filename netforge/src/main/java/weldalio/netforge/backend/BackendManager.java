/*
 * Holds the Backends of one NetForge instance in a Hashtable by name. put builds a Backend from a
 * class name, gives it the key "Back." plus the Base16 form of the name and the NetForge, and
 * registers it with the configuration manager before storing it. Unlike servers, Backends have no
 * start or stop, so remove only drops and unregisters them. The Container methods serve the
 * configuration editor.
 */
package weldalio.netforge.backend;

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
 * Manages the Backends of a NetForge instance, from which the Frontends
 * of the HTTP server take their files.
 */
public final class BackendManager extends Hashtable implements Container {

	private static final String desc = "Backends hold the resources which the Frontends (e.g. "
		+ "DirectFrontend, CgiFrontend, ServletFrontend) present. Each Frontend selects one "
		+ "Backend by its name.";

	private NetForge nf;

	public Enumeration cartridges() { return keys(); }

	/**
	 * Duplicate names yield false; any exception while loading or creating the class is swallowed
	 * and also yields false.
	 */
	public boolean put(String cartridgeName, String className) {
		if(get(cartridgeName) != null) return false;

		try {
			Backend b = (Backend)Class.forName(className).newInstance();
			// init must come first, since the key passed to confman is set there.
			b.init("Back."+Base16.encode(cartridgeName), nf);
			nf.confman.add(b.getKey(), "Backend "+cartridgeName, b, null);
			super.put(cartridgeName, b);
			return true;
		} catch(Exception e) {}
		return false;
	}

	public synchronized boolean remove(String cartridgeName) {
		Backend b = get(cartridgeName);
		super.remove(cartridgeName);
		if(b != null) nf.confman.remove(b.getKey());
		return true;
	}

	/**
	 * Removes one entry at a time through remove, so each Backend is also unregistered.
	 */
	public synchronized void removeAll() { while(!isEmpty()) remove((String)keys().nextElement()); }

	public Configurable cartridgeForName(String cartridgeName) { return get(cartridgeName); }

	public String keyForName(String cartridgeName) {
		Configurable c = cartridgeForName(cartridgeName);
		if(c == null) return null;
		return nf.confman.getKey(c);
	}

	public String cartridgeBaseClassName() {
		return "weldalio.netforge.backend.Backend";
	}

	public synchronized void addDefaultClassNames(Vector classNames) {
		// The only class offered to the editor by default.
		classNames.addElement("weldalio.netforge.backend.FilesysBackend");
	}

	public BackendManager(NetForge nf) {
		this.nf = nf;
		nf.confman.add("Back", "Backends", this, desc);
	}

	public Backend get(String name) {
		return (Backend)super.get(name);
	}

	public synchronized Config getConfig() {
		Config c = new Config();
		c.setDescription(desc);
		c.add(new CIContainer("Backends", null, "Backend names have to be unique within one server.",
			this, "backend", "backends"));
		return c;
	}

	public synchronized String setConfig(Config config) {
		return null;
	}

	public synchronized void resetConfig() {
	}
}
