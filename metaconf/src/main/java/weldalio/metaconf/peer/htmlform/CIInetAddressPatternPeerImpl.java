/*
 * Shows an address include/exclude pattern as editable text, and replaces the item's pattern with
 * one parsed from the submission. setTarget caches whether the help text is shown.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CIInetAddressPattern;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.net.InetAddressPattern;
import weldalio.tk.util.SGMLLiteral;

public class CIInetAddressPatternPeerImpl extends ConfigItemPeerImpl {
    private boolean showDescription;

    public void setTarget(ConfigItem ci) {
	super.setTarget(ci);

	showDescription = ((CIInetAddressPattern)ci).showDescription();
    }

    public void writeHTML(HTMLStyleWriter out) {
	InetAddressPattern iap = ((CIInetAddressPattern)target).getPattern();

	if(showDescription) out.sendItemDescription("Enter IP addresses and host names to include and exclude in the given order, one per line. Prefix hosts with \"+\" to include and \"-\" to exclude. Host names may start with a \"*\" wildcard symbol, IP addresses may contain an arbitrary number of \"*\" wildcards. All hosts are included by default.");
	
	out.print("<TEXTAREA NAME=\""); out.print(literalName); out.print("\" COLS=73 ROWS=");
	// The text area has five rows for up to three pattern entries, then size+2 rows.
	out.print(iap.size()>3?iap.size()+2:5); out.print('>');
	out.print(SGMLLiteral.encode(iap.toString()));
	out.print("</TEXTAREA>");
    }

    public void fromFormData(FormData formData) {

	String d = formData.get(name);
	// A missing field becomes the empty string, so the item still gets a new pattern built from
	// it.
	if(d == null) d = "";
	((CIInetAddressPattern)target).setPattern(new InetAddressPattern(d));
    }
}
