/*
 * Splits one area into virtual servers keyed by host name: each name owns a ResponderLookup whose
 * configuration key nests under this responder's key plus the Base16-encoded name, and the
 * Container methods add, list and remove them. Requests are answered by HostMultiplexResponse,
 * which finds the lookup through lookupFor and falls back to defaultHost. The rlus table is the
 * shared state, and every method here that changes it, and lookupFor, is synchronized on this
 * responder.
 */
package weldalio.netforge.http.responder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weldalio.metaconf.CIContainer;
import weldalio.metaconf.CIString;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.metaconf.Container;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.ResponderLookup;
import weldalio.tk.util.Base16;

public final class HostMultiplexResponder extends Responder implements Container {

    private static final String desc = "The HostMultiplexResponder splits an area into parts based on the host name that is transmitted in the \"Host:\" header of an HTTP request, thus creating non-IP-based virtual servers.";

    /**
     * Read by HostMultiplexResponse when the Host header is absent or names no known host; an
     * empty value disables that fallback.
     */
    String defaultHost;
    private static final String defaultHost_desc = "The host name to be used when a request is lacking the \"Host:\" header. " +
      "Leave blank to create an apropriate error response in this case.";

    /**
     * Maps each host name, as entered, to its ResponderLookup; the keys are the cartridge names.
     */
    Hashtable rlus = new Hashtable();

    public Enumeration cartridges() {
      return rlus.keys();
    }

    /**
     * A duplicate name is refused with false and the existing lookup is kept.
     */
    public synchronized boolean put(String name, String type) {
      if(rlus.containsKey(name)) return false;
      rlus.put(name, new ResponderLookup(netForge, server, getKey()+'.'+Base16.encode(name)));
      return true;
    }

    /**
     * Drops the lookup's stored configuration, destroys it and unmaps it; an unknown name changes
     * nothing, and true is returned either way.
     */
    public synchronized boolean remove(String name) {
      ResponderLookup rlu = (ResponderLookup)rlus.get(name);
      if(rlu != null) {
        netForge.confman.remove(rlu.getKey());
        rlu.destroy();
        rlus.remove(name);
      }
      return true;
    }

    /**
     * Takes a fresh enumeration on each pass because remove changes the table under it.
     */
    public synchronized void removeAll() {
      while(!rlus.isEmpty()) remove((String)rlus.keys().nextElement());
    }

    public synchronized Configurable cartridgeForName(String name) { return (Configurable)rlus.get(name); }

    /** The host's lookup; host names are matched in any letter case. */
    synchronized ResponderLookup lookupFor(String host) {
      for(Enumeration e = rlus.keys(); e.hasMoreElements(); ) {
        String h = (String)e.nextElement();
        if(h.equalsIgnoreCase(host)) return (ResponderLookup)rlus.get(h);
      }
      return null;
    }

    public String keyForName(String name) {
      Configurable c = cartridgeForName(name);
      if(c == null) return null;
      else return netForge.confman.getKey(c);
    }

    public String cartridgeBaseClassName() { return "weldalio.netforge.http.ResponderLookup"; }

    public synchronized void addDefaultClassNames(Vector v) {
      v.addElement("weldalio.netforge.http.ResponderLookup");
    }
    
    public Response createResponse(Request req) {
      return new HostMultiplexResponse(this, req);
    }

    public synchronized Config getConfig() {
        Config cf = super.getConfig();
        cf.setDescription(desc);
        cf.add(new CIContainer("Hosts", null, null, this, "host", "hosts"));
        cf.add(new CIString("Default host", defaultHost_desc, defaultHost));
        return cf;
    }

    public synchronized String setConfig(Config cf) {
        String m = super.setConfig(cf);
        if(m != null) return m;
        // The hosts container entry comes first in getConfig, so it is skipped here before the
        // default host is read.
        cf.next();
        defaultHost = ((CIString)cf.next()).getString();
        return null;
    }

    public synchronized void resetConfig() {
        super.resetConfig();
        removeAll();
        defaultHost = "";
    }
}
