package weldalio.netforge.metaconf;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigurationManager;
import weldalio.metaconf.SimpleConnection;
import weldalio.netforge.PortServer;
import weldalio.netforge.security.ProtectionSpace;
import weldalio.netforge.share.Log;
import weldalio.netforge.util.CIKeySelect;

/**
 * MetaconfServer makes a {@link ConfigurationManager ConfigurationManager} available
 * through the Metaconf protocol as a {@link PortServer PortServer}
 * (port 1377 by default). Each incoming connection is handled by a {@link SimpleConnection SimpleConnection}.
 */
public class MetaconfServer extends PortServer implements SimpleConnection.ExceptionHandler, SimpleConnection.AuthHandler{
	
	protected ConfigurationManager confman;
	
	/**
	 * Selects the {@link ProtectionSpace ProtectionSpace}
	 * by which connections to this server will be restricted.
	 * @serial
	 * @see MetaconfServer#serverGetConfig
	 * @see #protectionSpaceName_desc
	 */
	private String protectionSpaceName;

	private static final String protectionSpaceName_desc =
		"You can specify a protection space to be used to restrict the access to this server.";

	public MetaconfServer(ConfigurationManager confman) {
		this.confman = confman;
	}

	protected MetaconfServer() {
	}

	protected void serverGetConfig(Config config) {
		config.setDescription("The MetaconfServer class implements the Metaconf protocol in version 1.0.");
		// serverSetConfig reads this item back with config.next(), so both methods must keep the
		// same item order.
		config.add(new CIKeySelect("Protection Space", protectionSpaceName_desc, protectionSpaceName, super.netForge.protectionSpaceManager));
	}

	protected String serverSetConfig(Config config) {
		protectionSpaceName = ((CIKeySelect)config.next()).getString();
		return null;
	}

	protected void serverResetConfig() {
		// The default port when nothing else is configured.
		port = 1377;
		protectionSpaceName = null;
	}
	
	protected String getType() { return "Metaconf"; }

	protected void accept(Socket s) {
		try {
			// Each connection runs on its own thread; this server handles both the errors and the
			// access checks of that connection.
			new Thread(new SimpleConnection(confman, s, this, this, "NetForge/0.40 MetaconfServer")).start();
		} catch(IOException e) {
			handleException(e);
			// If the connection cannot be set up, the socket is closed here, because nothing else
			// will close it.
			try { s.close(); } catch(IOException x) {}
		}
	}

	public void handleException(Exception e) {
		// An EOFException means the client hung up, so it is logged as a warning rather than an
		// error.
		if ( e instanceof EOFException )
			super.netForge.log.log(Log.WARNING, "SimpleServer Warning: Client closed connection without proper shutdown.");
		else
			super.netForge.log.log(Log.ERROR, "MetaconfServer Error: "+e);
	}

	/**
	 * With no protection space selected, every call is allowed. The method name is not used, so
	 * one space covers all methods.
	 */
	public boolean checkAccess(String methodName, String realUser, String realPass, InetAddress host) {
		if(protectionSpaceName != null) {
			ProtectionSpace sp = super.netForge.protectionSpaceManager.get(protectionSpaceName);
			if(sp != null) {
				// Any result other than CHECK_OK denies access.
				if( sp.checkAccess(realUser, realPass, host) != ProtectionSpace.CHECK_OK ) return false;
			} else return false; // a space that no longer exists lets nobody in
		}
		return true;
	}

}
