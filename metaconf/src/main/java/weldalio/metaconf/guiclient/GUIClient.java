/*
 * Entry point of the GUI client: parses command-line options, makes sure the home directory
 * exists, builds a directory-based configuration manager with the bookmarks configuration on it,
 * then opens the main frame with the optional URL. Options match case-insensitively. Any error
 * goes through fail, which prints a message and exits with status 1; -h or ? print help and exit
 * with 0 once all arguments were accepted.
 */
package weldalio.metaconf.guiclient;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import weldalio.metaconf.DirConfigurationManager;
import weldalio.metaconf.LocalConfigurationManager;
import weldalio.tk.net.URLParser;

/**
 * The main class of the Metaconf GUI client
 */

public final class GUIClient {

    private final static String help =
"Metaconf 0.9.3 GUI client supports the following options:\n" + 
"    -h, ?          Show this help\n" + 
"    -url <URL>     Open a \"metaconf:\" URL\n" +
"    -home <DIR>    Use specified home directory instead of\n" + 
"                   ~/.metaconf-guiclient/\n";

    /**
     * Set before the main frame is created, which is handed this object.
     */
    Bookmarks bookmarks;
    LocalConfigurationManager confman;

    public static final void main(String[] args) throws IOException {
	new GUIClient(args);
    }

    private GUIClient(String[] args) throws IOException {
	URLParser url = null;
	boolean showhelp = false;
	File homedir = new File(System.getProperty("user.home"), ".metaconf-guiclient");

	int i=0;
	while(i<args.length) {
	    // Lowercased only for matching; the values after -url and -home are taken from args
	    // unchanged.
	    String s = args[i].toLowerCase();
	    if(s.equals("?") || s.equals("-h")) showhelp = true;
	    else if(s.equals("-url")) {
		// fail exits the JVM, so args[i] is never read past the end after this check.
		if(++i >= args.length) fail("Argument \"-url\" requires a paramater");
		try { url = new URLParser(args[i]); }
		catch(MalformedURLException e) { fail("\"" + args[i] + "\" is not a valid URL"); }
	    } else if(s.equals("-home")) {
		if(++i >= args.length) fail("Argument \"-home\" requires a paramater");
		homedir = new File(args[i]);
	    } else fail("Illegal argument \"" + s + "\"");
	    i++;
	}
	// Help is handled after the loop, so an illegal argument anywhere still fails with status 1
	// first.
	if(showhelp) { System.err.print(help); System.exit(0); }

	if(!homedir.exists()) {
	    homedir.mkdirs();
	    // The result of mkdirs is not used; existence is checked again instead.
	    if(homedir.exists())
		System.err.println("Home directory \"" + homedir + "\" has been created.");
	    else fail("Couldn't create home directory \"" + homedir + "\"");
	}

	confman = new DirConfigurationManager(homedir, "Metaconf GUI Client");
	bookmarks = new Bookmarks(confman, "bookmarks");

	new MainFrame(this, url).setVisible(true);
    }

    public static void fail(String msg) {
	System.err.println("Error: " + msg);
	System.exit(1);
    }
}
