package weldalio.netforge.http.responder;

import weldalio.metaconf.CIString;
import weldalio.metaconf.Config;
import weldalio.netforge.backend.Backend;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.util.CIKeySelect;
import weldalio.tk.io.NFile;
import weldalio.tk.io.NFileException;

/**
 * A Frontend is a Responder which presents the contents of a backend resource.
 */

public abstract class Frontend extends Responder {

    /**
     * Stays null until configured; getBackend() then answers 500.
     */
    private String backendName;
    private static final String backendName_desc = "Select a Backend on which this Frontend operates.";

    protected String rootOffset;
    private static final String rootOffset_desc = "The root directory of this area is mapped to the specified path relative to the Backend.";

    public synchronized Config getConfig() {
        Config cf = super.getConfig();
        cf.add(new CIKeySelect("Backend", backendName_desc, backendName, netForge.backendManager));
        cf.add(new CIString("Root offset", rootOffset_desc, rootOffset));
        return cf;
    }

    public synchronized String setConfig(Config cf) {
        String m = super.setConfig(cf);
        if(m != null) return m;
        // Items are read in the same order getConfig() adds them.
        backendName = ((CIKeySelect)cf.next()).getString();
        rootOffset = ((CIString)cf.next()).getString();
        return null;
    }

    public synchronized void resetConfig() {
        super.resetConfig();
        backendName = null;
        // An empty offset maps this area's root to the Backend's root.
        rootOffset = "";
    }

    /**
     * Try to find the Backend on which this Frontend operates and throw a
     * MessageException with code 500 (Internal Error) if it was not found.
     */
    private Backend getBackend() throws MessageException {
        if(backendName != null) {
            Backend b = netForge.backendManager.get(backendName);
            if(b != null) return b;
        }
        throw new MessageException(Response.SRV_INTERNAL, getClass(), "No Backend was found for the requested resource.");
    }

    /**
     * Return the NFile for this Frontend.
     */
    public NFile getNFile() throws MessageException, NFileException {
        return getBackend().getNFile(rootOffset);
    }

    /**
     * Return the NFile for a path relative to this Frontend.
     */
    public NFile getNFile(String path) throws MessageException, NFileException {
        // The path is resolved below the root offset, not below the Backend root.
        return getBackend().getNFile(rootOffset).getSub(path);
    }
}
