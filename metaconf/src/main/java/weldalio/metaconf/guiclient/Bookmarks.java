/*
 * Registers a bookmark list under a given name with a local configuration manager and exposes it
 * as one dictionary item mapping names to URLs, with '@' as separator. getConfig builds that item
 * over this object's hashtable; setConfig ignores its argument and fires an ActionEvent to each
 * registered listener so they can reread names and URLs. resetConfig empties the table.
 */
package weldalio.metaconf.guiclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weldalio.metaconf.CIDictionary;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.metaconf.LocalConfigurationManager;

/**
 * The "~/.metaconf-guiclient/bookmarks" configuration. 
 */

public final class Bookmarks implements Configurable {

    private final static String desc = "This configuration manages a list of bookmarks " + 
	"which is used by the Metaconf GUI client.";

    private Vector actionListeners = new Vector();
    /**
     * Maps bookmark name to URL string; getNames and urlForName read it without synchronization.
     */
    private Hashtable hash = new Hashtable();

    public Bookmarks(LocalConfigurationManager confman, String name) throws IOException {
	confman.add(name, "Bookmarks", this, desc);
    }

    public synchronized Config getConfig() {
	Config ret = new Config();
	ret.setDescription(desc);
	ret.add(new CIDictionary("Bookmarks", null, hash, "name", "URL", '@'));
	return ret;
    }

    public synchronized String setConfig(Config cfg) {
	notifyActionListeners();
	return null;
    }

    public synchronized void resetConfig() {
	hash.clear();
    }

    public Enumeration getNames() {
	return hash.keys();
    }
    
    /**
     * URLs are trimmed on the way out; an unknown name gives null.
     */
    public String urlForName(String name) {
	String s = (String)hash.get(name);
	if(s == null) return null;
	return s.trim();
    }

    public void addActionListener(ActionListener l) {
	actionListeners.addElement(l);
    }

    public void removeActionListener(ActionListener l) {
	actionListeners.removeElement(l);
    }

    private void notifyActionListeners() {
	// Id 0 and a null command, so listeners can only tell the event apart by its source.
	ActionEvent ev = new ActionEvent(this, 0, null);
	for(int i=0; i<actionListeners.size(); i++)
	    ((ActionListener)actionListeners.elementAt(i)).actionPerformed(ev);
    }
}
