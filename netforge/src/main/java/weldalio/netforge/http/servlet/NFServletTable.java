package weldalio.netforge.http.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import weldalio.netforge.http.ResponderLookup;

/**
 * A servlet table
 */

final class NFServletTable {

    Hashtable hash = new Hashtable();

    synchronized void initAll() {
        Enumeration en = hash.elements();
        while(en.hasMoreElements()) {
            NFServletHandle sh = (NFServletHandle)en.nextElement();
            // Handles that are already initialized are skipped; a ServletException from one
            // servlet is swallowed so that the rest still get initialized.
            if(!sh.isInitialized())  try {
                sh.init();
            } catch(ServletException e) {}
        }
    }

    /** Destroy and remove all servlets */
    synchronized void clear() {
        Enumeration en = hash.elements();
        while(en.hasMoreElements())
            ((NFServletHandle)en.nextElement()).destroy();
        hash.clear();
    }

    /** Check all servlets and remove those which fail the reload check */
    synchronized void checkReload() {
        Enumeration en = hash.keys();
        while(en.hasMoreElements()) {
            Object name = en.nextElement();
            NFServletHandle h = (NFServletHandle)hash.get(name);
            // Entries whose reload check returns false are dropped from the table.
            if(!h.checkReload()) hash.remove(name);
        }
    }

    /**
     * Load a new class into this servlet table under the given name.<p>
     *
     * The init parameters must be a single String containing all parameters
     * in the form:<p>
     *
     * param1=value1,param2=value2,param3=value3
     *
     * @return true on success, false if name already exists or no Servlet
     * is available for loading
     */
    synchronized boolean putServlet(String name, NFServletLoader sl, String init,
                                    ResponderLookup rl) throws ServletException {
        // An existing name is never replaced; the caller gets false and the old handle stays.
        if(hash.containsKey(name)) return false;
        Servlet servlet = null;
        try {
            servlet = (Servlet)sl.loadClass().newInstance();
        } catch(Exception e) {
            // A class that is not a Servlet yields false; any other loading or instantiation
            // failure becomes a ServletException.
            if(e instanceof ClassCastException) return false;
            else throw new ServletException("Failed to load servlet "+name);
        }
        NFServletHandle nh = new NFServletHandle(name, servlet, init, this, sl, rl);
        hash.put(name, nh);
        return true;
    }

    /** Get the servlet for a particular name. */
    synchronized Servlet getServlet(String name) throws ServletException {
        NFServletHandle h = (NFServletHandle)hash.get(name);
        if(h == null) return null;
        // A handle that fails its reload check is dropped, and the caller sees null as if the name
        // were unknown.
        if(!h.checkReload()) {
            hash.remove(name);
            return null;
        }
        return h.getServlet();
    }

    /** Get the handle for a particular name. */
    synchronized NFServletHandle getHandle(String name) {
        return (NFServletHandle)hash.get(name);
    }

    /** Get an Enumeration of all loaded servlets' handles. */
    synchronized Enumeration handles() {
        // Runs the reload check first so that the enumeration leaves out handles that fail it.
        checkReload();
        return hash.elements();
    }
}
