package weldalio.netforge.http;

import java.net.Socket;

import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CILinks;
import weldalio.metaconf.Config;
import weldalio.netforge.PortServer;

/**
 * The HTTP server: answers one HTTP/0.9 or HTTP/1.0 request per
 * connection through the areas of its ResponderLookup.
 */

public class HTTPServer extends PortServer {

  private static final String desc = "The HTTP server answers requests of web clients. "+
    "Every request is handled by the area that matches its URI.";

  /** The areas of this server. */
  public ResponderLookup responderLookup;

  private boolean identify;
  private static final String identify_desc = "Select this option to send the server's name "+
    "and version in the \"Server:\" header of every response.";

  /** Whether the "Server:" header is sent. */
  public boolean identify() {
    return identify;
  }

  /**
   * Starts the server. The areas are registered below the server's own
   * key, which exists once the server has been registered.
   */
  public synchronized void start() {
    // The areas survive a restart: a second start keeps the ResponderLookup it already has and
    // does not register it again.
    if(responderLookup == null)
      responderLookup = new ResponderLookup(netForge, this, netForge.confman.getKey(this)+".Areas");
    super.start();
  }

  /**
   * Items are added in an order that serverSetConfig reads back: Identify first, then the Areas
   * link.
   */
  protected void serverGetConfig(Config config) {
    config.setDescription(desc);
    config.add(new CIBoolean("Identify", identify_desc, identify));
    config.add(new CILinks("Areas", null, new String[] { "Areas" },
                           new String[] { netForge.confman.getKey(this)+".Areas" }));
  }

  protected String serverSetConfig(Config config) {
    // Reads the Identify box; the following next() skips the Areas link, which holds no setting of
    // its own.
    identify = ((CIBoolean)config.next()).isChecked();
    config.next();
    return null;
  }

  protected void serverResetConfig() {
    // Defaults: port 80 and the "Server:" header switched on.
    port = 80;
    identify = true;
  }

  protected String getType() { return "HTTP"; }

  protected void accept(Socket s) {
    // Each accepted socket is handled by its own Connection on a pool thread, so accept returns at
    // once.
    netForge.threadPool.start(new Connection(this, s));
  }
}
