/*
 * Base HTML form peer for any configuration item. setTarget caches the item's name, its escaped
 * form and its display flags; the subclasses shown call it first and then read their own settings.
 * writeHTMLWithHeader prints the optional name and description, then delegates to writeHTML, which
 * subclasses override. The default prints a notice naming the item's class. fromFormData does
 * nothing here, and handleEvent returns null.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CollectDataException;
import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ConfigurationManager;
import weldalio.metaconf.peer.ConfigItemPeer;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.SGMLLiteral;

public class ConfigItemPeerImpl implements ConfigItemPeer{
	protected ConfigItem target;
	protected ConfigurationManager confman;
	protected String name, literalName;
	protected boolean showName, showDescription;
	
	public void setTarget(ConfigItem c) {
		target = c;
		name = target.getName();
		// name is the raw key that subclasses use to look up posted values. literalName is the
		// escaped form printed into NAME attributes.
		literalName = SGMLLiteral.encode(name);
		showName = target.showName();
		showDescription = target.showDescription();
	}
	
	public void setConfigurationManager(ConfigurationManager confman) {
		this.confman = confman;
	}
	
	protected void writeHTML(HTMLStyleWriter w) {
		w.print("Sorry, this configuration item can't be visualized. The Metaconf toolkit "
		 + "<i>example.netforge.metaconf.peer.htmlform</i> doesn't implement a peer for class "
		 + "<i>"); w.print(target.getClass().getName()); w.print("</i>.\r\n");
	}
	
	public void writeHTMLWithHeader(HTMLStyleWriter w) {
		if(showName) w.sendItemName(literalName);
		if(showDescription) w.sendItemDescription(target.getDescription());
		// When neither header part is shown, a paragraph tag still separates this item from the
		// one before it.
		if(!showName && !showDescription) w.print("<P>");
		writeHTML(w);
		w.print("\r\n");
	}
	
	public void fromFormData(FormData form) throws CollectDataException { }
	
	public String handleEvent(ConfActionEvent ae) { return null; }
}
