/*
 * Keeps the running port servers of one NetForge instance in a Hashtable by name and registers
 * itself and each server with the configuration manager. put builds a server from a class name,
 * hands it the NetForge, initialises and registers it, stores it and starts it; remove stops and
 * unregisters it. When the constructor finds no saved "Serv" file in the config directory, it adds
 * two default servers and writes the list. The Container methods let the configuration editor
 * list, add and remove servers by name.
 */
package weldalio.netforge;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weldalio.metaconf.CIContainer;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.metaconf.Container;
import weldalio.netforge.share.Log;
import weldalio.tk.util.Base16;

/**
 * Manages the PortServers of a NetForge instance. A server starts as
 * soon as it is added and stops when it is removed.
 */

public final class ServerManager extends Hashtable implements Container {

  /**
   * Used both for this container's registration and as the description of its Config.
   */
  private static final String desc = "Servers accept connections on a TCP port: "+
    "the HTTP server answers web requests, the Metaconf server publishes NetForge's configuration.";

  private NetForge nf;

  public ServerManager(NetForge nf) {
    this.nf = nf;
    // Without a saved list of servers this is the first start: add the default servers and save them.
    boolean firstStart = !new File(nf.makeAbsName("config"), "Serv").exists();
    nf.confman.add("Serv", "Servers", this, desc);
    if(firstStart) {
      // Goes through the full put path, so each default server is created, registered and started
      // during construction.
      put("HTTP", "weldalio.netforge.http.HTTPServer");
      put("Metaconf", "weldalio.netforge.metaconf.NFConfigServer");
      // A failed write is only logged; the constructor still completes and the servers keep
      // running.
      try { nf.confman.write(nf.confman.getConfig("Serv")); }
      catch(IOException e) { nf.log.log(Log.ERROR, "Cannot save the server list: "+e); }
    }
  }

  public Enumeration cartridges() { return keys(); }

  public synchronized boolean put(String name, String className) {
    // A name already in use is rejected before any class is loaded.
    if(get(name) != null) return false;
    try {
      // Any failure here (unknown class, no public no-argument constructor, not a PortServer, or
      // an exception from init) is logged and yields false.
      PortServer s = (PortServer)Class.forName(className).newInstance();
      s.netForge = nf;
      s.init();
      // If registration fails the server has been initialised but is neither stored nor started.
      if(!nf.confman.add("Serv."+Base16.encode(name), "Server "+name, s, null)) return false;
      super.put(name, s);
      // Started last: HTTPServer.start asks confman for its own key, which exists only after the
      // registration above.
      s.start();
      return true;
    } catch(Exception e) {
      nf.log.log(Log.ERROR, "Cannot create server "+name+" ("+className+"): "+e);
    }
    return false;
  }

  /**
   * Unknown names are ignored and still yield true; the key is looked up from confman before
   * unregistering, after the server is stopped.
   */
  public synchronized boolean remove(String name) {
    PortServer s = get(name);
    super.remove(name);
    if(s != null) {
      s.stop();
      nf.confman.remove(nf.confman.getKey(s));
    }
    return true;
  }

  public synchronized void removeAll() {
    while(!isEmpty()) remove((String)keys().nextElement());
  }

  public Configurable cartridgeForName(String name) { return get(name); }

  public String keyForName(String name) {
    Configurable c = cartridgeForName(name);
    if(c == null) return null;
    return nf.confman.getKey(c);
  }

  public String cartridgeBaseClassName() { return "weldalio.netforge.PortServer"; }

  public synchronized void addDefaultClassNames(Vector v) {
    v.addElement("weldalio.netforge.http.HTTPServer");
    v.addElement("weldalio.netforge.metaconf.NFConfigServer");
  }

  public PortServer get(String name) { return (PortServer)super.get(name); }

  public synchronized Config getConfig() {
    Config c = new Config();
    c.setDescription(desc);
    c.add(new CIContainer("Servers", null, "Each server needs a port of its own.", this, "server", "servers"));
    return c;
  }

  /**
   * There are no own settings, so nothing is read from the Config and no error is reported.
   */
  public synchronized String setConfig(Config config) { return null; }

  public synchronized void resetConfig() {}
}
