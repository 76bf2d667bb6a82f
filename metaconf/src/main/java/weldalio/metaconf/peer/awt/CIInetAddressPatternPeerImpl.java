/*
 * Edits an address pattern item as a text area holding the pattern's string form; collectData
 * parses the whole text into a new InetAddressPattern and sets it on the item. getTip adds a
 * description of the include/exclude line syntax.
 */
package weldalio.metaconf.peer.awt;

import java.awt.GridBagConstraints;
import java.awt.TextArea;

import weldalio.metaconf.CIInetAddressPattern;
import weldalio.tk.net.InetAddressPattern;

public class CIInetAddressPatternPeerImpl extends ConfigItemPeerImpl {

    private TextArea ta;

    protected void addItems() {
	InetAddressPattern p = ((CIInetAddressPattern)target).getPattern();
	// Pattern size plus 2, capped at 6: 2 entries give 4 rows, 9 give 6.
	int rows = p.size() + 2;
	if(rows > 6) rows = 6;
	ta = new TextArea(p.toString(), rows, 30);
	GridBagConstraints cs = new GridBagConstraints();
	cs.fill = GridBagConstraints.BOTH;
	cs.weightx = 1;
	cs.weighty = 1;
	gridbag.setConstraints(ta, cs);
	add(ta);
	resizable = true;
    }

    public void collectData() {
	((CIInetAddressPattern)target).setPattern(new InetAddressPattern(ta.getText()));
    }

    public String getTip() {
	String basetip = super.getTip();
	// The syntax help is added only when a base tip exists; a null base tip stays null.
	if(basetip == null) return null;
	StringBuffer sb = new StringBuffer(basetip).
	    append("<HR>Enter IP addresses and host names to include and ").
	    append("exclude in the given order, one per line. Prefix hosts with \"+\" to ").
	    append("include and \"-\" to exclude. Host names may start with a \"*\" ").
	    append("wildcard symbol, IP addresses may contain an arbitrary number of ").
	    append("\"*\" wildcards. All hosts are included by default.");
	return sb.toString();
    }
}
