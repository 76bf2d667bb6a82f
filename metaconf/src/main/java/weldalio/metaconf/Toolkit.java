/*
 * Creates user-interface peers for configuration items by looking up a PeerImpl class under a base
 * package and caching the class it finds per item class. Each instance has its own cache, and the
 * two static instances cover HTML forms and AWT.
 */
package weldalio.metaconf;

import java.util.Hashtable;

import weldalio.metaconf.peer.ConfigItemPeer;

/**
 * <p>Factory class for peer objects.</p>
 *
 */
public final class Toolkit {

	public final static String SVERSION = "0.9.3";

	public final static Toolkit HTMLFormToolkit = new Toolkit("weldalio.metaconf.peer.htmlform");
	public final static Toolkit AWTToolkit = new Toolkit("weldalio.metaconf.peer.awt");

	private String baseName;
	private Hashtable peers = new Hashtable();

	public Toolkit(String basename) {
		baseName = basename;
	}

	/**
	 * Finds a PeerImpl class for a given ConfigItem and creates a peer object.
	 */

	public ConfigItemPeer createConfigItem(ConfigItem citem, ConfigurationManager confman) {
		Class ciclass = citem.getClass();
		String cname = ciclass.getName();
		Class result = null;
		Object phelp = peers.get(cname);
		try {
			if(phelp instanceof Class) result = (Class)phelp;
			else {
				// Walks up the superclass chain. For a class weldalio.metaconf.foo.Bar, the
				// 18-character prefix is cut off, so AWTToolkit tries
				// weldalio.metaconf.peer.awt.foo.BarPeerImpl; classes outside that package are
				// passed over.
				while(result == null) {
					if(ciclass.getName().startsWith("weldalio.metaconf."))
						try {
							String tname = ciclass.getName().substring(18);
							result = Class.forName(baseName+'.'+tname+"PeerImpl");
						} catch(ClassNotFoundException e) {}
					ciclass = ciclass.getSuperclass();
				}
				// Cached under the item's own class name, so a subclass that uses an ancestor's
				// peer finds it directly next time.
				peers.put(cname, result);
			}
			ConfigItemPeer peer = (ConfigItemPeer)result.newInstance();
			peer.setTarget(citem);
			peer.setConfigurationManager(confman);
			return peer;
		} catch(Throwable e) {
			peers.put(cname, "null");
			return null;
		}
	}
}
