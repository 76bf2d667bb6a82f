/*
 * Grants or denies access by the originating address alone, matching it against a configurable
 * host pattern. getConfig appends a Hosts item after the base class's items, and setConfig reads
 * it back from that same position.
 */
package weldalio.netforge.security;

import java.net.InetAddress;

import weldalio.metaconf.CIInetAddressPattern;
import weldalio.metaconf.Config;
import weldalio.tk.net.InetAddressPattern;

/**
 * A HostProtectionSpace provides IP-based access protection based on host names and domain names.
 */
public class HostProtectionSpace extends ProtectionSpace {

	private static final String desc = "A HostProtectionSpace restricts the access by comparing the host from which a request originated with a list of hosts for which the access is allowed or forbidden.";
	
	protected InetAddressPattern hosts;
	private static final String hosts_desc = "This list defines which hosts are granted access.";
	
	public synchronized Config getConfig() {
		Config config = super.getConfig();
		config.setDescription(desc);
		config.add(new CIInetAddressPattern("Hosts", hosts_desc, hosts));
		return config;
	}

	public synchronized String setConfig(Config config) {
		String error = super.setConfig(config);
		if(error != null) return error;
		
		// The base setConfig consumes no items, so the next item is the Hosts entry that getConfig
		// appended.
		hosts = ((CIInetAddressPattern)config.next()).getPattern();
		return null;
	}

	public synchronized void resetConfig() {
		super.resetConfig();
		hosts = new InetAddressPattern();
	}
	
	public int checkAccess(String username, String password, InetAddress address) {
		// User name and password are ignored; only the address decides.
		return hosts.match(address) ? CHECK_OK : CHECK_HOSTDENIED;
	}
}
