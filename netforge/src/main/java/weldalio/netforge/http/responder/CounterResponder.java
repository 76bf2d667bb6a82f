/*
 * Holds the configuration for a set of named counters and creates a CounterResponse for each
 * request. getConfig exposes the counter table, auto-creation, font caching, the font path
 * template and the default options; setConfig reads them back in the same order, skipping the
 * counter table, and parses the default options into a FormData.
 */
package weldalio.netforge.http.responder;

import java.util.Dictionary;
import java.util.Hashtable;

import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CIDictionary;
import weldalio.metaconf.CIString;
import weldalio.metaconf.CIVarString;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;
import weldalio.tk.net.FormData;
import weldalio.tk.util.VarString;

/**
 * An implementation of the Responder interface which manages
 * page counters and can generate counter images.
 */

public final class CounterResponder extends Responder {

	private final static String desc="A CounterResponder manages a set of Web counters. A Web counter holds an integer value which is incremented by one every time it is requested. The response contains a string or an image representing the new value. All responses are marked as non-cacheable.\r\n<P>The name of the counter is the virtual path within this area. It is advised that you use the absolute path of a document which includes a counter as the virtual path of the counter.\r\n<P>Counters support four options: \"type\" selects a media type for the counter value. Currently \"text\" and \"gif\" are supported. The remaining options are only valid for \"type=gif\": \"font\" selects one of the installed counter fonts. \"bg\" and \"fg\" specify the background and foreground color (in hex notation). The image is converted to grayscale and remapped to the specified colors. If \"bg\" is left out, ist defaults to 000000. \"fg\" defaults to FFFFFF. If both \"bg\" and \"fg\" are left out, the image is not remapped.\r\n<P>Example: \"http://foo/count/bar.html?type=gif&font=1\" requests the counter named \"bar.html\" (usually for a page named \"/bar.html\" in area \"/count\" on machine \"foo\" as a GIF image with the font named \"1\" in its original colors.";


    /**
     * Maps counter names to values; resetConfig replaces it with an empty table, and setConfig
     * skips its entry, leaving the table as it is.
     */
    Hashtable counters;
	private static final String counters_desc="This table maps counter names to counter values. Names are shown without the leading slashes.";

	
	boolean autoCreate;
	private static final String autoCreate_desc="If you select this option, a request for a non-existing counter causes the counter to be created and initialized with 0.";
	
	
	boolean cacheFonts;
	private static final String cacheFonts_desc="If you select this option, all loaded fonts are kept in memory instead of being reloaded for every request.";


	/**
	 * Holds loaded fonts; setConfig empties it whenever cacheFonts ends up off.
	 */
	Hashtable fontCache=new Hashtable();


	/**
	 * Path template expanded with the FONT option, so the default
	 * "icons/counter/counter-$FONT.gif" with font "1" names icons/counter/counter-1.gif.
	 */
	VarString fontBase;
	private final Dictionary fontBaseDict=new Hashtable();
	
	
	private String defOpts;
	private static final String defOpts_desc="Specify the default options which are used when an option is left out in the request. The options have to be given in HTTP request format (e.g. \"type=text&font=2\").";
	/**
	 * Parsed form of defOpts, rebuilt each time defOpts is set so both stay in step.
	 */
	FormData defOptsTable;
	

    /**
     * Only the help text for FONT is filled here; field values come from resetConfig.
     */
    public CounterResponder() {
    	fontBaseDict.put("FONT", "The font name as specified by the \"font\" option.");
    }

    /**
     * Create a Response object to serve a Request to this responder.
     */
    public Response createResponse(Request request) {
        return new CounterResponse(this, request);
    }

    public String getServerName() {
        return "CounterResponder/0.1";
    }

    /**
      * Get the configuration of this Responder.
      */
    public synchronized Config getConfig() {

        Config c=super.getConfig();
        c.setDescription(desc);
        c.add(new CIDictionary("Counters", counters_desc, counters, "Name", "Value"));
        c.add(new CIBoolean("Automatically create counters", autoCreate_desc, autoCreate));
        c.add(new CIBoolean("Cache fonts", cacheFonts_desc, cacheFonts));
        c.add(new CIVarString("Font base", "Specify a path and file name for the counter images. You can use either an absolute path name or a name relative to the server's home directory (which is currently set to \""+super.netForge.getAbsHome()+"\").", fontBase, true).setLocalFile(true));
        c.add(new CIString("Default options", defOpts_desc, defOpts));
        return c;
    }

    /**
      * Set the configuration from the data submitted by the user.
      */
    public synchronized String setConfig(Config c) {
        String s;
        // When the superclass rejects the data its message is returned; otherwise the items are
        // read in the order getConfig added them.
        if ((s=super.setConfig(c))!=null) return s;
        c.next(); // Skip the counters entry
        autoCreate=((CIBoolean)c.next()).isChecked();
        cacheFonts=((CIBoolean)c.next()).isChecked();
        fontBase=((CIVarString)c.next()).getVarString();
        defOpts=((CIString)c.next()).getString();
        defOptsTable=new FormData(defOpts);
        if (!cacheFonts) fontCache.clear();
        return null;
    }

    /**
     * Defaults give auto-created counters, cached fonts and GIF output with font 0.
     */
    public synchronized void resetConfig() {
		counters=new Hashtable();
        autoCreate=true;
        cacheFonts=true;
		fontBase=new VarString("icons/counter/counter-$FONT.gif", fontBaseDict, false);
        defOpts="type=gif&font=0";
        defOptsTable=new FormData(defOpts);
    }
}
