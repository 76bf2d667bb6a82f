/*
 * Answers every request with a redirect whose target is the configured destination template,
 * expanded for each request. createResponse fills BASENAME, LOCALNAME and OPTIONS from the request
 * and passes the expanded URL, with a permanent or temporary code, to a RedirectionException whose
 * response is returned.
 */
package weldalio.netforge.http.responder;

import java.util.Dictionary;
import java.util.Hashtable;

import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CIVarString;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.RedirectionException;
import weldalio.tk.util.VarString;

/** 
 * Redirect clients to a new destination.
 */

public final class RedirectionResponder extends Responder {

    private static final String desc = "A RedirectionResponder redirects a client to a different resource.";

    private boolean permanent;
    private static final String permanent_desc = "Select this option to mark redirects as permanent. "+
      "Clients will usually notify the user that the resource has been moved to a new location. Deselect "+
      "this option to mark redirects as temporary which usually makes a client fetch the new resource "+
      "without user intervention.";

    private VarString destination;
    private static final String destination_desc = "This is the URL to which the client is redirected.";

    /**
     * Describes the variables the template may use; it is handed to the default VarString and is
     * separate from the per-request value table built in createResponse.
     */
    private final Dictionary destinationDict;

    public RedirectionResponder() {
        destinationDict = new Hashtable();
        destinationDict.put("BASENAME", "The name of the area, without an eventual trailing slash.");
        destinationDict.put("LOCALNAME", "The requested resource relative to the base name.");
        destinationDict.put("OPTIONS", "The encoded request options with a preceding question mark, or an empty string if no options were supplied.");
    }
    
    public Response createResponse(Request req) {
        // With the default template, base /a, local name /b.html and options x=1 expand to
        // /a/b.html?x=1.
        Dictionary dict = new Hashtable();
        dict.put("BASENAME", req.baseName);
        dict.put("LOCALNAME", req.localName);
        // Absent options expand to the empty string, so no stray question mark appears.
        if(req.encodedOptions == null) dict.put("OPTIONS", "");
        else dict.put("OPTIONS", "?"+req.encodedOptions);
        return new RedirectionException(permanent ? Response.RED_PERMMOVED : Response.RED_TEMPMOVED, destination.expand(dict)).getResponse(this, req);
    }

    public synchronized Config getConfig() {
        Config cf = super.getConfig();
        cf.setDescription(desc);
        cf.add(new CIBoolean("Permanent", permanent_desc, permanent));
        cf.add(new CIVarString("Destination URL", destination_desc, destination, true));
        return cf;
    }

    public synchronized String setConfig(Config cf) {
        String m = super.setConfig(cf);
        if(m != null) return m;
        // Entries are read in the order getConfig added them.
        permanent = ((CIBoolean)cf.next()).isChecked();
        destination = ((CIVarString)cf.next()).getVarString();
        return null;
    }

    public synchronized void resetConfig() {
        super.resetConfig();
        permanent = false;
        // The default template rebuilds the request's own path and options from its three
        // variables.
        destination = new VarString("$BASENAME$LOCALNAME$OPTIONS", destinationDict, false);
    }
}
