package weldalio.netforge;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import weldalio.metaconf.CIInt;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.netforge.share.Log;

/**
 * Base class of NetForge's TCP servers. A PortServer listens on its
 * port and hands every accepted connection to accept(Socket). Its own
 * configuration item is the port; subclasses add their items through
 * the serverGetConfig, serverSetConfig and serverResetConfig hooks.
 */

public abstract class PortServer implements Configurable {

  /** The NetForge core, set before init() is called. */
  public NetForge netForge;

  protected int port;
  private static final String port_desc = "The TCP port on which this server accepts connections. "+
    "A change takes effect at once: the server then listens on the new port.";

  private ServerSocket serverSocket;
  private Thread listener;
  /**
   * True between start() and stop(). A port change reopens the socket only while the server is
   * active.
   */
  private boolean active;

  /** Called once netForge has been set. */
  public void init() {}

  protected void serverGetConfig(Config config) {}
  protected String serverSetConfig(Config config) { return null; }
  protected void serverResetConfig() {}

  /** A short name of this kind of server, used in log messages. */
  protected abstract String getType();

  /** Handles one accepted connection. Must not block the listener for long. */
  protected abstract void accept(Socket s);

  public synchronized Config getConfig() {
    Config config = new Config();
    config.add(new CIInt("Port", port_desc, port));
    serverGetConfig(config);
    return config;
  }

  public synchronized String setConfig(Config config) {
    // The port is the first item because getConfig adds it first. It must be read before
    // serverSetConfig reads the subclass items in their order.
    int newPort = ((CIInt)config.next()).getInt();
    String m = serverSetConfig(config);
    // When the subclass rejects its items, the port keeps its old value.
    if(m != null) return m;
    if(newPort != port) {
      port = newPort;
      if(active) {
        close();
        // After a failed bind the new port is still kept, and the server has no listener until the
        // port changes again.
        if(!listen()) return "Cannot listen on port "+port+".";
      }
    }
    return null;
  }

  public synchronized void resetConfig() {
    serverResetConfig();
  }

  /**
   * Starts the server: it listens on its port, and on the new port
   * whenever the port is changed. A port that cannot be bound is
   * logged.
   */
  public synchronized void start() {
    active = true;
    listen();
  }

  /** Stops the server. Connections in progress are finished. */
  public synchronized void stop() {
    active = false;
    close();
  }

  private boolean listen() {
    // A second start() while listening opens no second socket.
    if(serverSocket != null) return true;
    // Local and final, so the listener thread keeps the socket it was made for even after
    // serverSocket is cleared.
    final ServerSocket ss;
    try { ss = new ServerSocket(port); }
    catch(IOException e) {
      netForge.log.log(Log.ERROR, getType()+" server cannot listen on port "+port+": "+e);
      return false;
    }
    serverSocket = ss;
    listener = new Thread(getType()+" server on port "+port) {
      public void run() {
        while(true) {
          Socket s;
          try { s = ss.accept(); }
          catch(IOException e) {
            // close() makes accept() throw. That is the normal way to stop, so it is not logged.
            if(!ss.isClosed()) netForge.log.log(Log.ERROR, getType()+" server on port "+ss.getLocalPort()+" stopped: "+e);
            return;
          }
          // Runs on the listener thread: the next connection is not accepted until this returns.
          accept(s);
        }
      }
    };
    listener.start();
    netForge.log.log(Log.NOTE, getType()+" server listening on port "+port);
    return true;
  }

  private void close() {
    if(serverSocket == null) return;
    int p = serverSocket.getLocalPort();
    // Closing ends the listener's accept(). The join below is skipped on the listener itself,
    // since a thread joining itself never returns.
    try { serverSocket.close(); } catch(IOException e) {}
    // The port is free for a new listener only when the old one has left accept().
    if(Thread.currentThread() != listener)
      try { listener.join(); } catch(InterruptedException e) {}
    serverSocket = null;
    netForge.log.log(Log.NOTE, getType()+" server on port "+p+" closed");
  }

  /** Logs an I/O error of a connection whose response has already started. */
  public void logIOException(IOException e) {
    netForge.log.log(Log.WARNING, getType()+" server: I/O error: "+e);
  }
}
