/*
 * Adds a user and password check on top of HostProtectionSpace's host check, with a Require
 * setting that decides how the two checks combine. Its items follow the host items in the order
 * Users, then Require, and setConfig reads them in that order.
 */
package weldalio.netforge.security;

import java.net.InetAddress;
import java.util.Hashtable;

import weldalio.metaconf.CIDictionary;
import weldalio.metaconf.CISelect;
import weldalio.metaconf.Config;

/**
 * A SimpleUserProtectionSpace provides IP-based access protection based on host names and domain names
 * in addition to user authentication. In this simple scheme user names and passwords are compared against
 * a static dictionary to determine whether access should be granted or not.
 */
public class SimpleUserProtectionSpace extends HostProtectionSpace {

	private static final String desc = "SimpleUserProtectionSpace extends HostProtectionSpace and contains a list of user names and passwords for user authentication in addition to the host names.";
	
	protected Hashtable users;
	private static final String users_desc = "This is the list of users and passwords which are valid for the protection space.";


	protected int require;
	protected static final int REQUIRE_ALL = 0;
	protected static final int REQUIRE_ANY = 1;
	private static final String require_desc = "Select \"All\" if both a matched host and a valid user/password login are required. Select \"Any\" if a login is only required for requests from excluded hosts.";
	private static final String[] require_fields =  { "All", "Any" };

	public synchronized Config getConfig() {
		Config config = super.getConfig();
		config.setDescription(desc);
		config.add(new CIDictionary("Users", users_desc, users, "user", "password", ':'));
		config.add(new CISelect("Require", require_desc, require, require_fields, CISelect.RADIO));
		return config;
	}

	public synchronized String setConfig(Config config) {
		String error = super.setConfig(config);
		if(error != null) return error;

		// The base setConfig has already consumed the Hosts item. This call steps past the Users
		// item, so the next item read is Require.
		config.next();
		require = ((CISelect)config.next()).getSelected();
		return null;
	}

	public synchronized void resetConfig() {
		super.resetConfig();
		users = new Hashtable();
		require = REQUIRE_ALL;
	}

	public int checkAccess(String username, String password, InetAddress address) {
		int hostCheck = super.checkAccess(username, password, address);
		// With All, a host outside the pattern is refused before any login is examined.
		if(require == REQUIRE_ALL && hostCheck != CHECK_OK) return CHECK_HOSTDENIED;
		// With Any, a matched host is enough; otherwise a valid login must follow.
		if(require == REQUIRE_ANY && hostCheck == CHECK_OK) return CHECK_OK;

		// Example: a stored user guest with password x, Require set to Any, and an unmatched host.
		// guest/x gives CHECK_OK. guest/y, or a missing name or password, gives CHECK_USERDENIED.
		if(username == null || password == null || !password.equals(users.get(username)) )
			return CHECK_USERDENIED;

		return CHECK_OK;
		
	}

}
