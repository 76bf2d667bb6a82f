/*
 * Runs one named action of an action item stored on a Metaconf configuration server, as a
 * command-line tool. main parses the URL for host, port, credentials and application path,
 * connects a ProxyConfigurationManager and selects the application, prompting on standard input
 * for a login if the server asks for one. It then finds the key's Config, the named item in it and
 * that item's command for the action, and fires it as an ActionEvent. Lookup and connection
 * failures go through fail, which reads the shared static manager to disconnect before exiting
 * with status 5.
 */
package weldalio.metaconf.remoteaction;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import weldalio.metaconf.CIActions;
import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ProxyConfigurationManager;
import weldalio.metaconf.ProxyProtocolConstants;
import weldalio.tk.net.URLDecoder;
import weldalio.tk.net.URLParser;

/**
 * Perform a command defined in a Metaconf server item.
 */
public final class RemoteAction {

    /**
     * Port used when the URL names none.
     */
    private static final int DEFPORT = 1377;
    private static final String help = "Metaconf 0.9.3 RemoteAction requires the following options:\n" +
    	"    <URL>          The URL to open\n" +
    	"    <Key>          The configuration key which contains the action\n" +
    	"    <Item>         The item which contains the action\n" +
    	"    <Action>       The action's name";
    /**
     * Static so fail can reach and disconnect it from any point in main.
     */
    private static ProxyConfigurationManager confman;
 
    public static final void main(String[] args) {
    	// Exactly four arguments are required: URL, key, item and action.
    	if(args.length != 4)fail(help);

	confman = new ProxyConfigurationManager();
	try {
            URLParser u = new URLParser(args[0]);
            String key = args[1];
            String itemName = args[2];
            String cmd = args[3];

            confman = new ProxyConfigurationManager();
            String host = u.getHost();
            int port = u.getPort(DEFPORT);
            try {
                confman.connect(host, port);
            } catch (IOException ex) {
            	fail("Couldn't connect to "+host+':'+port+": "+ex+'.');
            }

            String file = u.getFile();
            String auth = u.getAuthInfo();
            String user = null;
            String pass = null;
            if (auth != null) {
                // Splits at the first colon, so "bob:a:b" gives user "bob" and password "a:b";
                // without a colon both stay null.
                int i = auth.indexOf(':');
                if (i != -1) {
                    user = auth.substring(0, i);
                    pass = auth.substring(i + 1);
                }
            }

            if (file == null)fail("No application specified.");
            // The URL path, decoded, is the application name sent to the server.
            String app = URLDecoder.decode(file);
            int res = confman.selectApp(app, user, pass);

	    if (res == ProxyProtocolConstants.RET_SELECTAPP_NOTFOUND)fail("Application "+file+" not found.");
	    else if (res == ProxyProtocolConstants.RET_SELECTAPP_AUTH) {
		// Credentials that came in the URL and were rejected end the run without prompting.
		if (user != null)fail("Authorization failed.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                System.out.print("login: ");
                System.out.flush();
                user = in.readLine();
                System.out.print("password: ");
                System.out.flush();
                pass = in.readLine();
                // Only RET_SELECTAPP_AUTH is rechecked after the prompt, so another nonzero status falls
                // through.
                if (confman.selectApp(app, user, pass) == ProxyProtocolConstants.RET_SELECTAPP_AUTH)fail("Authorization failed.");
            }

            Config config = confman.getConfig(key);
            if (config == null)fail("Key "+key+" not found.");
            ConfigItem item = null;
            // Linear search by exact name; the first matching item wins.
            for (int i = 0; i < config.itemNum(); i++) {
                ConfigItem ci = config.itemAt(i);
                if (ci.getName().equals(itemName)) { item = ci; break; }
            }
            if (item == null)fail("Item "+itemName+" not found.");
            if (!(item instanceof CIActions))fail("Item "+itemName+" is not an action item.");

            // Maps the action name to the command string carried by the event below; the event
            // source is a throwaway object.
            String command = ((CIActions)item).commandForName(cmd);
            if (command == null)fail("Item "+itemName+" does not understand action "+cmd+".");
            ((CIActions)item).actionPerformed(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, command));

	    confman.disconnect();
	    System.exit(0);
	}catch(Throwable t) {
	    t.printStackTrace(System.err);
	    System.exit(5);
	}
	finally {
	    confman.disconnect();
	}
    }
    
    private static void fail(String errmsg) {
	if(confman != null)confman.disconnect();
	System.err.println(errmsg);
	System.exit(5);
    }
}
