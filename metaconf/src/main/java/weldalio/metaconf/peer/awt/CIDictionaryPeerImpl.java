/*
 * Edits a dictionary item as a text area with one key/value pair per line, joined by the item's
 * separator character. addItems fills the text and remembers names and separator; collectData
 * clears the item and parses the text back line by line; getTip appends input instructions to the
 * base tip.
 */
package weldalio.metaconf.peer.awt;

import java.awt.GridBagConstraints;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;

import weldalio.metaconf.CIDictionary;

public class CIDictionaryPeerImpl extends ConfigItemPeerImpl {

    private TextArea ta;
    private String leftName;
    private String rightName;
    private char sep;

    protected void addItems() {
	leftName = ((CIDictionary)target).getLeftName();
	rightName = ((CIDictionary)target).getRightName();
	sep = ((CIDictionary)target).getSeparatorChar();
	// A '\0' separator becomes ':', so the check below always passes; before addItems runs, sep is
	// still '\0' and collectData does nothing.
	if(sep == '\0') sep = ':';
	if(sep != '\0') {
	    StringBuffer sb = new StringBuffer();
	    // keys() and elements() are walked in lockstep, which pairs them correctly only if both
	    // enumerate in the same order.
	    for(Enumeration k = ((CIDictionary)target).keys(),
		    v = ((CIDictionary)target).elements(); k.hasMoreElements(); )
		sb.append(k.nextElement()).append(sep).append(v.nextElement()).append("\r\n");
	    // Entries plus 2, capped at 6: 3 entries give 5 rows, 10 entries give 6.
	    int rows = ((CIDictionary)target).size() + 2;
	    if(rows > 6) rows = 6;
	    ta = new TextArea(sb.toString(), rows, 30);
	    GridBagConstraints cs = new GridBagConstraints();
	    cs.fill = GridBagConstraints.BOTH;
	    cs.weightx = 1;
	    cs.weighty = 1;
	    gridbag.setConstraints(ta, cs);
	    add(ta);
	}
	resizable = true;
    }

    public void collectData() {
	if(sep != '\0') {
	    ((CIDictionary)target).clear();
	    String s = ta.getText();
	    if(s.length() == 0) return;
	    BufferedReader br = new BufferedReader(new StringReader(s));
	    String line;
	    try {
		while((line = br.readLine()) != null) {
		    int i;
		    // Only the first separator splits; lines without one are skipped. With ':' the line
		    // a:b:c stores key a and value b:c.
		    if((i = line.indexOf(sep)) == -1) continue;
		    ((CIDictionary)target).put(line.substring(0, i), line.substring(i+1));
		}
	    } catch(IOException e) {
		// Parsing stops; pairs already put stay in the item.
		return;
	    }
	}
    }

    public String getTip() {
	String basetip = super.getTip();
	StringBuffer sep_tip = null;
	if(sep != '\0') {
	    sep_tip = new StringBuffer().append("Enter ");
	    sep_tip.append(leftName).append(" / ").append(rightName);
	    sep_tip.append(" pairs, one per line, separated by '");
	    sep_tip.append(sep).append('\'');
	    // Names the common separators in words; others appear only as the quoted character.
	    switch(sep) {
	    case ':': sep_tip.append(" (colon)"); break;
	    case ';': sep_tip.append(" (semicolon)"); break;
	    case ' ': sep_tip.append(" (space)"); break;
	    }
	    sep_tip.append(" characters.");
	}
	if(sep_tip == null) return basetip;
	// Joins base tip and instructions with an HR tag, for example base<HR>Enter name / URL
	// pairs....
	if(basetip != null)
	    sep_tip.insert(0, "<HR>").insert(0, basetip);
	return sep_tip.toString();
    }
}
