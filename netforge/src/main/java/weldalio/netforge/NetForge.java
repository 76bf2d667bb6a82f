package weldalio.netforge;

import java.io.File;

import weldalio.netforge.backend.BackendManager;
import weldalio.netforge.http.auth.RealmLookup;
import weldalio.netforge.http.servlet.NFSecurityManager;
import weldalio.netforge.security.ProtectionSpaceManager;
import weldalio.netforge.share.Log;
import weldalio.netforge.share.MimeTypes;

/**
 * The NetForge core: configuration, logging, realms, protection
 * spaces, backends, MIME types, the thread pool and the servers, all
 * working from one home directory.
 */

public class NetForge {

  private final static String help =
"NetForge 0.40 supports the following options:\n" +
"    -h, ?          Show this help\n" +
"    -home <DIR>    Use specified home directory instead of\n" +
"                   the current directory\n";

  /** The bytes of "Server: NetForge/0.40 ", the start of the Server header field. */
  public static final byte[] SERVERNAME = {83,101,114,118,101,114,58,32,78,101,116,70,111,114,103,101,47,48,46,52,48,32};

  public NFConfigurationManager confman;
  public Log log;
  public ProtectionSpaceManager protectionSpaceManager;
  public RealmLookup realmlookup;
  public BackendManager backendManager;
  public MimeTypes mimetypes;
  public ThreadPool threadPool;
  public ServerManager serverManager;

  private File home;

  /**
   * Creates the core on the given home directory and starts its
   * servers. The folders config and logs are made if missing.
   */
  public NetForge(File homedir) {
    // Made absolute once, so later changes of the working directory do not move getAbsHome or
    // makeAbsName.
    home = homedir.getAbsoluteFile();
    File confdir = new File(home, "config");
    confdir.mkdirs();
    new File(home, "logs").mkdirs();
    confman = new NFConfigurationManager(confdir);
    log = new Log(this);
    log.log(Log.NOTE, "NetForge/0.40 starting in "+home);
    // Servlets run in the sandbox of their area, where the JVM lets a security manager in.
    try { System.setSecurityManager(new NFSecurityManager()); }
    catch(Exception e) { log.log(Log.WARNING, "Running without a security manager: "+e); }
    protectionSpaceManager = new ProtectionSpaceManager(this);
    realmlookup = new RealmLookup(this);
    backendManager = new BackendManager(this);
    mimetypes = new MimeTypes();
    threadPool = new ThreadPool();
    // Created last: adding a server starts it at once, and it then needs the log, the managers and
    // the pool.
    serverManager = new ServerManager(this);
  }

  /** Returns the absolute name of the home directory. */
  public String getAbsHome() {
    return home.getPath();
  }

  /** Resolves a file name against the home directory unless it is absolute. */
  public String makeAbsName(String name) {
    File f = new File(name);
    if(!f.isAbsolute()) f = new File(home, name);
    return f.getPath();
  }

  public static void main(String[] args) {
    boolean showhelp = false;
    File homedir = new File(".");

    int i=0;
    while(i<args.length) {
      // Options are compared in lower case, so "-HOME" and "-H" work too. Error messages show the
      // lower-cased text.
      String s = args[i].toLowerCase();
      if(s.equals("?") || s.equals("-h")) showhelp = true;
      else if(s.equals("-home")) {
        // "-home" as the last argument ends the program with exit status 1.
        if(++i >= args.length) fail("Argument \"-home\" requires a parameter");
        homedir = new File(args[i]);
      } else fail("Illegal argument \"" + s + "\"");
      i++;
    }
    // Help is printed only after every argument has been checked, so an illegal argument fails
    // even together with -h.
    if(showhelp) { System.err.print(help); System.exit(0); }

    // main returns here. The JVM keeps running on any server listener thread, since those are not
    // daemon threads.
    new NetForge(homedir);
  }

  /**
   * Ends the JVM with status 1 after printing the message.
   */
  private static void fail(String msg) {
    System.err.println("Error: " + msg);
    System.exit(1);
  }
}
