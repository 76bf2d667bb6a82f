package weldalio.netforge.backend;

import weldalio.metaconf.Configurable;
import weldalio.netforge.NetForge;
import weldalio.tk.io.NFile;
import weldalio.tk.io.NFileException;

/**
 * A Backend is a named storage root from which Frontends obtain NFiles.
 */
public abstract class Backend implements Configurable {

	protected NetForge netForge;

	private String key;

	public Backend() {
		// Subclass field initializers run after this call and would overwrite what resetConfig
		// sets. netForge and key are still null here.
		resetConfig();
	}

	/**
	 * Returns the NFile at the given path relative to the root of this Backend.
	 */
	public abstract NFile getNFile(String path) throws NFileException;

	public final String getKey() {
		return key;
	}

	/**
	 * Package-private: BackendManager sets the key and core before registering the Backend.
	 */
	final void init(String key, NetForge netForge) {
		this.key = key;
		this.netForge = netForge;
	}
}
