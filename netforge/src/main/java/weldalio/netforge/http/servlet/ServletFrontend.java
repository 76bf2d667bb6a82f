/*
 * Serves servlet classes found in this responder's backend directory, loading each into an
 * NFServletTable under its servlet name. setConfig parses the alias and exclude text into lookup
 * tables and then scans the directory when "load all" is set and the server's responder lookup
 * exists; until then tableDirty stays set and getServletTable performs the scan later. putServlet
 * checks the exclude table first and then the alias table to choose the class file and init
 * parameters. The Sandbox check methods read a boolean array indexed by the SEC_ constants and
 * throw SecurityException whenever the matching action is switched off.
 */
package weldalio.netforge.http.servlet;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

import weldalio.metaconf.CIBitfield;
import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CITextArea;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.responder.Frontend;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;
import weldalio.netforge.share.Log;
import weldalio.tk.io.NFile;
import weldalio.tk.security.Sandbox;

/**
 * A Servlet gateway into NetForge.<p>
 *
 * This Responder makes all servlets in the Backend directory it is mapped to
 * available. Mappings can be defined between servlet and "virtual" names and
 * mappings can be excluded to hide servlets which are available under a different
 * name.
 */

public final class ServletFrontend extends Frontend implements Sandbox {

    /**
     * Used as the description text of the configuration built in getConfig.
     */
    private static final String desc =
        "The ServletFrontend is a gateway to use <A HREF=\"http://jserv.javasoft.com/"
       +"products/java-server/servlets/\" TARGET=\"__new\">Java(tm) Servlets</A> with"
       +" NetForge. An area is mapped to a Backend directory containing servlet classes."
       +" When a servlet is changed it is automatically reloaded into the server."
       +" ServletFrontend supports the full JSDK2.0 API.";

    /**
     * Directory used by the previous scan; scanDir compares it with the current root to detect a
     * changed mapping.
     */
    private NFile oldRoot;

    /**
     * Either field stays null when the alias line lacks that field; putServlet then falls back to
     * the servlet name or to no init parameters.
     */
    private static final class Alias {
        String clname;
        String init;
    }

    private String aliases;
    /**
     * Maps a servlet name to its Alias and is rebuilt from the aliases text by makeAliasesTable on
     * every setConfig.
     */
    private Hashtable aliasesTable = new Hashtable();
    private static final String aliases_desc =
        "A list of servlet aliases, one per line. Each line consists of three"
       +" whitespace-separated fields: Servlet name, class name, init parameters"
       +" (in the form of a name=value,name=value list).";

    private String exclude;
    /**
     * Only the keys matter here; every value is an empty string, and any name present as a key is
     * never loaded.
     */
    private Hashtable excludeTable = new Hashtable();
    private static final String exclude_desc =
        "A whitespace-separated list of servlets that may not be accessed. This"
       +" can be used to deny direct access to servlets which are available under"
       +" a different name with suitable init parameters.";

    private boolean initLoad;
    private static final String initLoad_desc =
        "Check this option if you want all servlets in the directory to be loaded"
       +" when the responder is initialized.";

    /**
     * Indexed by the SEC_ constants, with true allowing an action; resetConfig sizes it to
     * security_fields.length and sets every entry.
     */
    private boolean[] security;
    private static final String security_desc =
        "This option controls the restrictions which are imposed on the servlets"
       +" in this directory by the security manager. Select a field to allow"
       +" an action, deselect it to forbid an action.";
    /**
     * The order must match the SEC_ constants, because CIBitfield pairs each label with the array
     * entry at the same index, e.g. index 27 is both "Read HTTP authentication headers" and
     * SEC_PASSAUTH.
     */
    private static final String[] security_fields = {
        "Create ClassLoader",
        "Quit the JVM",
        "Execute system commands",
        "Load native code libraries",
        "Manipulate own Thread",
        "Manipulate other Threads",
        "Manipulate own ThreadGroup",
        "Manipulate other ThreadGroups",
        "Read local files",
        "Write local files",
        "Delete local files",
        "Read from stdin",
        "Read from other file descriptors",
        "Write to stdout",
        "Write to stderr",
        "Write to other file descriptors",
        "Initiate network connections",
        "Accept network connections",
        "Use multicast addresses",
        "Access system properties object",
        "Read single system properties",
        "Open AWT top level windows",
        "Print",
        "Access system clipboard",
        "Access AWT event queue",
        "Define new classes",
        "Set socket factories",
        "Read HTTP authentication headers"
    };

    /**
     * Positions in the security array; each check method below tests one of them, or two when it
     * tells its own thread, group or stream apart from others.
     */
    private static final int
        SEC_CREATECLASSLOADER = 0,
        SEC_EXIT = 1,
        SEC_EXEC = 2,
        SEC_LOADNATIVE = 3,
        SEC_MANIPULATEOWNTHREAD = 4,
        SEC_MANIPULATEOTHERTHREAD = 5,
        SEC_MANIPULATEOWNTHREADGROUP = 6,
        SEC_MANIPULATEOTHERTHREADGROUP = 7,
        SEC_READFILE = 8,
        SEC_WRITEFILE = 9,
        SEC_DELETEFILE = 10,
        SEC_READSTDIN = 11,
        SEC_READOTHERFD = 12,
        SEC_WRITESTDOUT = 13,
        SEC_WRITESTDERR = 14,
        SEC_WRITEOTHERFD = 15,
        SEC_CONNECT = 16,
        SEC_ACCEPT = 17,
        SEC_MULTICAST = 18,
        SEC_ACCESSPROPERTIES = 19,
        SEC_ACCESSPROPERTY = 20,
        SEC_OPENTLW = 21,
        SEC_PRINT = 22,
        SEC_ACCESSSYSTEMCLIPBOARD = 23,
        SEC_ACCESSAWTQUEUE = 24,
        SEC_DEFINEPACKAGES = 25,
        SEC_SETFACTORY = 26,
        SEC_PASSAUTH = 27;

    /** The table of all loaded servlets */
    private NFServletTable servletTable = new NFServletTable();

    /**
     * Returns the servlet table, scanning the directory first if the table
     * is dirty and all servlets are to be loaded.
     */
    NFServletTable getServletTable() {
        // With initLoad off, the table is returned unchanged even while it is still dirty.
        if(tableDirty && initLoad) scanDir();
        return servletTable;
    }

    /** Set when the directory has to be scanned again */
    private boolean tableDirty = true;

    /**
     * Each request gets its own response object tied to this frontend, which gives it access to
     * the servlet table.
     */
    public Response createResponse(Request re) {
        return new NFServletResponse(this, re);
    }

    public synchronized Config getConfig() {
        Config c = super.getConfig();
        c.setDescription(desc);
        // The items are added in the same order in which setConfig reads them back through
        // c.next(), so the two methods must be changed together.
        c.add(new CITextArea("Aliases", aliases_desc, aliases));
        c.add(new CITextArea("Exclude", exclude_desc, exclude));
        c.add(new CIBoolean("Load all servlets on init", initLoad_desc, initLoad));
        c.add(new CIServletList(this));
        c.add(new CIBitfield("Security", security_desc, security, security_fields, 10));
        return c;
    }

    public synchronized String setConfig(Config c) {
        // Refuses to reconfigure under a security manager that denies security access, before any
        // field has been modified.
        SecurityManager sm = System.getSecurityManager();
        if(sm != null) sm.checkSecurityAccess(null);
        // When the base configuration reports an error, it is returned at once and none of this
        // class's fields are changed.
        String err = super.setConfig(c);
        if(err != null) return err;
        aliases = ((CITextArea)c.next()).getString();
        makeAliasesTable();
        exclude = ((CITextArea)c.next()).getString();
        makeExcludeTable();
        initLoad = ((CIBoolean)c.next()).isChecked();
        // The servlet list item is still consumed so that the following next() call reaches the
        // security bitfield.
        c.next(); // The servlet list
        security = ((CIBitfield)c.next()).getBitfield();
        // Runs after both tables are rebuilt so that the new aliases and exclusions apply to the
        // scan. While the server is still reading its areas (no lookup yet), the table stays dirty
        // and getServletTable scans it.
        if(initLoad && server.responderLookup != null) scanDir();
        // A null result means the configuration was accepted.
        return null;
    }

    /** Set configuration to factory defaults */
    public synchronized void resetConfig() {
        SecurityManager sm = System.getSecurityManager();
        if(sm != null) sm.checkSecurityAccess(null);
        super.resetConfig();
        // Servlets are looked for in a "servlets" directory below the area's root by default.
        rootOffset = "servlets";
        aliases = "";
        aliasesTable.clear();
        exclude = "";
        excludeTable.clear();
        initLoad = false;
        // The factory default allows every action, including passing HTTP authentication headers.
        boolean[] fs = new boolean[security_fields.length];
        for(int i=0; i<fs.length; i++) fs[i] = true;
        security = fs;
        // Forces a fresh directory scan on the next getServletTable call when initLoad is later
        // switched on.
        tableDirty = true;
    }

    private synchronized void makeAliasesTable() {
        aliasesTable.clear();
        try {
            // Each line is split on whitespace, e.g. "foo Bar a=1,b=2" gives name foo, class Bar
            // and init "a=1,b=2", while "foo" alone gives an Alias with both fields null. Init
            // parameters therefore can't contain spaces, tokens after the third are ignored, and a
            // repeated name keeps its last line.
            DataInputStream in = new DataInputStream(new StringBufferInputStream(aliases));
            String l;
            while((l = in.readLine()) != null) {
                StringTokenizer t = new StringTokenizer(l);
                // Blank lines produce no tokens and add no entry.
                if(t.hasMoreTokens()) {
                    String name = t.nextToken();
                    Alias a = new Alias();
                    if(t.hasMoreTokens()) {
                        a.clname = t.nextToken();
                        if(t.hasMoreTokens()) a.init = t.nextToken();
                    }
                    aliasesTable.put(name, a);
                }
            }
        } catch(IOException e) {}
    }

    /**
     * Repeated names in the exclude text simply overwrite the same key.
     */
    private synchronized void makeExcludeTable() {
        excludeTable.clear();
        StringTokenizer t = new StringTokenizer(exclude);
        while(t.hasMoreTokens()) {
            excludeTable.put(t.nextToken(), "");
        }
    }

    /**
     * Destroys every loaded servlet and empties the table.
     */
    public synchronized void destroy() { servletTable.clear(); }

    /** Load all classes in the directory into this servlet table. */
    private synchronized void scanDir() {
        try {
            NFile root = getNFile();
            // A changed root directory means the loaded servlets belong to a different directory,
            // so they are destroyed and removed before the new directory is loaded.
            if(oldRoot != null && !oldRoot.equals(root)) {
                servletTable.clear();
            }
            oldRoot = root;
            // The dirty flag is cleared before listing the directory, so a failure further on does
            // not cause getServletTable to rescan.
            tableDirty = false;
            String[] l = root.list();
            // A null listing, for example when the directory does not exist, loads nothing.
            if(l != null) {
                for(int i=0; i<l.length; i++) {
                    if(l[i].endsWith(".class")) {
                        // Removes the six characters of ".class", so "Hello.class" becomes the
                        // servlet name "Hello".
                        String name = l[i].substring(0, l[i].length()-6);
                        try {
                            // Each file is tried on its own, so one failing class is logged and
                            // the loop moves on to the next one; names already in the table are
                            // refused by the table without an error.
                            putServlet(name);
                        } catch(Exception e) {
                            netForge.log.log(Log.ERROR, "Failed to initialize servlet "+name+": "+e);
                        }
                    }
                }
            }
        } catch(Exception e) { netForge.log.log(Log.ERROR, e.toString()); }
    }

    /**
     * Load a new class into this servlet table under the given name,
     * unless the name is excluded.
     * The filename is derived by adding .class.
     */
    synchronized void putServlet(String name) throws ServletException {
        try {
          // The exclusion is checked before the alias lookup, so an excluded name is never loaded,
          // even when it also has an alias.
          if(excludeTable.containsKey(name)) return;
          Alias a = (Alias)aliasesTable.get(name);
          // With an alias, the class file is the alias's class name (name when the line has no
          // class field) + ".class", with the alias's init parameters.
          if(a == null)
            servletTable.putServlet(name, new NFServletLoader(this,
              getNFile(name+".class")), null, server.responderLookup);
          else
            servletTable.putServlet(name, new NFServletLoader(this,
              getNFile((a.clname == null ? name : a.clname)+".class")), a.init, server.responderLookup);
        } catch(Exception e) {
            // Any failure, including a ServletException from the table, is rethrown as a new
            // ServletException that carries only the original's text.
            throw new ServletException(e.toString());
        }
    }

    /**
     * Reports whether servlets in this area may read HTTP authentication headers, as set by the
     * last entry of the security bitfield.
     */
    boolean passAuth() { return security[SEC_PASSAUTH]; }

    /** Check security and throw a SecurityException if any action is denied */

    public void checkCreateClassLoader() {
        if(!security[SEC_CREATECLASSLOADER]) throw new SecurityException();
    }
    /**
     * Touching the calling thread itself is governed by one flag and touching any other thread by
     * a second flag.
     */
    public void checkAccess(Thread t) {
        if((Thread.currentThread() == t) ? !security[SEC_MANIPULATEOWNTHREAD]
        : !security[SEC_MANIPULATEOTHERTHREAD]) throw new SecurityException();
    }
    public void checkAccess(ThreadGroup t) {
        // Compares against the caller's own thread group, e.g. a servlet changing its own group
        // needs SEC_MANIPULATEOWNTHREADGROUP.
        if((Thread.currentThread().getThreadGroup() == t)
            ? !security[SEC_MANIPULATEOWNTHREADGROUP]
            : !security[SEC_MANIPULATEOTHERTHREADGROUP])
        throw new SecurityException();
    }
    public void checkExit(int i) {
        if(!security[SEC_EXIT]) throw new SecurityException();
    }
    public void checkExec(String s) {
        if(!security[SEC_EXEC]) throw new SecurityException();
    }
    public void checkLink(String s) {
        if(!security[SEC_LOADNATIVE]) throw new SecurityException();
    }
    public void checkRead(FileDescriptor f) {
        // Reading standard input has its own flag; every other descriptor falls under
        // SEC_READOTHERFD.
        if((f == FileDescriptor.in) ? !security[SEC_READSTDIN]
        : !security[SEC_READOTHERFD])
            throw new SecurityException();
    }
    public void checkRead(String s) {
        if(!security[SEC_READFILE]) throw new SecurityException();
    }
    public void checkRead(String s, Object o) {
        if(!security[SEC_READFILE]) throw new SecurityException();
    }
    public void checkWrite(FileDescriptor f) {
        // Picks one of three flags, for stdout, for stderr, or for any other descriptor.
        if((f == FileDescriptor.out) ? !security[SEC_WRITESTDOUT]
        : ((f == FileDescriptor.err) ? !security[SEC_WRITESTDERR]
        : !security[SEC_WRITEOTHERFD]))
            throw new SecurityException();
    }
    public void checkWrite(String s) {
        if(!security[SEC_WRITEFILE]) throw new SecurityException();
    }
    public void checkDelete(String s) {
        if(!security[SEC_DELETEFILE]) throw new SecurityException();
    }
    public void checkConnect(String h, int p) {
        if(!security[SEC_CONNECT]) throw new SecurityException();
    }
    public void checkConnect(String h, int p, Object c) {
        if(!security[SEC_CONNECT]) throw new SecurityException();
    }
    public void checkListen(int p) {
        if(!security[SEC_ACCEPT]) throw new SecurityException();
    }
    public void checkAccept(String h, int p) {
        if(!security[SEC_ACCEPT]) throw new SecurityException();
    }
    public void checkMulticast(InetAddress a) {
        if(!security[SEC_MULTICAST]) throw new SecurityException();
    }
    public void checkMulticast(InetAddress a, byte b) {
        if(!security[SEC_MULTICAST]) throw new SecurityException();
    }
    public void checkPropertiesAccess() {
        if(!security[SEC_ACCESSPROPERTIES]) throw new SecurityException();
    }
    public void checkPropertyAccess(String s) {
        if(!security[SEC_ACCESSPROPERTY]) throw new SecurityException();
    }
    public boolean checkTopLevelWindow(Object o) {
        // Rather than returning false, a denied top-level window is reported by throwing; true is
        // returned only when windows are allowed.
        if(!security[SEC_OPENTLW]) throw new SecurityException();
        return true;
    }
    public void checkPrintJobAccess() {
        if(!security[SEC_PRINT]) throw new SecurityException();
    }
    public void checkSystemClipboardAccess() {
        if(!security[SEC_ACCESSSYSTEMCLIPBOARD]) throw new SecurityException();
    }
    public void checkAwtEventQueueAccess() {
        if(!security[SEC_ACCESSAWTQUEUE]) throw new SecurityException();
    }
    /**
     * Package access is not restricted by this sandbox whatever the security settings are.
     */
    public void checkPackageAccess(String s) {}
    public void checkPackageDefinition(String s) {
        if(!security[SEC_DEFINEPACKAGES]) throw new SecurityException();
    }
    public void checkSetFactory() {
        if(!security[SEC_SETFACTORY]) throw new SecurityException();
    }
    /**
     * Reflective member access is likewise allowed regardless of the bitfield.
     */
    public void checkMemberAccess(Class c, int i) {}
    /**
     * Always denied, independent of every security flag.
     */
    public void checkSecurityAccess(String s) { throw new SecurityException(); }
    /**
     * Code running under this sandbox stays in the caller's current thread group.
     */
    public ThreadGroup getThreadGroup() { return Thread.currentThread().getThreadGroup(); }

    private SecurityManager manager;
    public void setSecurityManager(SecurityManager m) { manager = m; }
}
