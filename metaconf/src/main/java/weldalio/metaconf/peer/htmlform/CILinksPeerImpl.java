/*
 * Renders the item's names as a list of links, pairing each name with the key at the same index as
 * its link target.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CILinks;
import weldalio.tk.io.HTMLStyleWriter;

public class CILinksPeerImpl extends ConfigItemPeerImpl {

    public void writeHTML(HTMLStyleWriter out) {
	String[] names = ((CILinks)target).getNames();
	String[] keys = ((CILinks)target).getKeys();

	out.startList();
	for(int i=0; i<names.length; i++)
	    out.sendListItem("<A HREF=\"" + keys[i] + "\">" + names[i] + "</A>");
	out.endList();
    }
}
