package weldalio.netforge.security;

import java.net.InetAddress;

import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.netforge.NetForge;

/**
 * A protection space handles the granting of access to any of a set of objects
 * or functions previously associated with the space.
 * <p>
 * Access can be granted or denied depending on several factors including the
 * host from where the access originated and user name/password pairs. Since it
 * makes sense to reuse a (possibly complex) access protection definition for
 * several objects or functions (e.g. several related HTTP realms or all files in
 * one directory), a ProtectionSpace provides the protection definition. Several
 * different classes of ProtectionSpace have been defined to provide different
 * protection mechanisms.
 */
public abstract class ProtectionSpace implements Configurable {

	/** Access granted */
	public static final int CHECK_OK = 0;
	/** Access denied because of the originating host */
	public static final int CHECK_HOSTDENIED = 1;
	/** Access denied because of the user name or password */
	public static final int CHECK_USERDENIED = 2;
	
	protected NetForge netForge;
	
	private String key;
	
	public ProtectionSpace() {
		// This overridable call runs before subclass field initializers, which would overwrite any
		// value a subclass reset sets.
		resetConfig();
	}

	public synchronized Config getConfig() {
		return new Config();
	}

	/**
	 * Returns null on success, otherwise an error message. Subclasses call this first and then
	 * read their own entries in getConfig order.
	 */
	public synchronized String setConfig(Config config) {
		return null;
	}

	public synchronized void resetConfig() {
	}
	
	/**
	 * Until this runs, getKey and netForge return null.
	 */
	final void init(String key, NetForge netForge) {
		this.key = key;
		this.netForge = netForge;
	}
	
	public final String getKey() {
		return key;
	}

	/**
	 * Returns one of the CHECK_ constants.
	 */
	abstract public int checkAccess(String username, String password, InetAddress address);
	
}
