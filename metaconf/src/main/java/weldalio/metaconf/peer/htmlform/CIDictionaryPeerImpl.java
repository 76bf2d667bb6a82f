/*
 * Edits a string-to-string dictionary through a form, in one of two modes picked by the separator
 * character cached in setTarget. With no separator, writeHTML shows a list of pairs plus left and
 * right text fields, and handleEvent applies Add / Replace and Delete one entry at a time. With a
 * separator, the whole dictionary is shown as text lines, and fromFormData rebuilds it from the
 * submitted text. writeHTML holds the target's lock while it walks keys and values in parallel.
 */
package weldalio.metaconf.peer.htmlform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;

import weldalio.metaconf.CIDictionary;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.Base16;
import weldalio.tk.util.SGMLLiteral;

public class CIDictionaryPeerImpl extends ConfigItemPeerImpl {
    private String leftName, rightName;
    private char sep;

    public void setTarget(ConfigItem ci) {
	super.setTarget(ci);

	leftName = ((CIDictionary)ci).getLeftName();
	rightName = ((CIDictionary)ci).getRightName();
	sep = ((CIDictionary)ci).getSeparatorChar();
    }

    public void writeHTML(HTMLStyleWriter out) {
	int len, maxlen, keylen;
	String key, dat;

	synchronized(target) {
	    Enumeration enum1, enum2;

	    int ts = ((CIDictionary)target).size();

	    if(sep == 0) {

		// The longer field label sets the indent: with labels of 4 and 5 characters, the list is
		// indented 7 spaces, the shorter label gets 1 leading space, and both text fields get SIZE
		// 68.
		if(leftName.length() > rightName.length()) maxlen = leftName.length();
		else maxlen = rightName.length();

		out.print("<PRE>");
		for(int i=0; i<maxlen+2; i++) out.print(' ');
		out.print("<SELECT NAME=\""); out.print(literalName+"__1");
		// The list always shows at least five rows.
		out.print("\" SIZE="); out.print(ts>5?ts:5); out.print(">\r\n");

		enum1 = ((CIDictionary)target).keys();

		// Keys are padded to the longest key, with a minimum of 8, so the values line up in a
		// second column.
		keylen = 8;
		while(enum1.hasMoreElements()) {
		    len = ((String)enum1.nextElement()).length();
		    if(len > keylen) keylen = len;
		}

		enum1 = ((CIDictionary)target).keys();
		enum2 = ((CIDictionary)target).elements();

		// Key and value are paired by position across the keys() and elements() enumerations.
		while(enum1.hasMoreElements()) {
		    key = (String)enum1.nextElement();
		    dat = (String)enum2.nextElement();

		    len = key.length();
		    out.print("<OPTION VALUE="); out.print(Base16.encode(key)); out.print("> ");
		    out.print(SGMLLiteral.encode(key));
		    for(int i=0; i<keylen+1-len; i++) out.print("&nbsp;");
		    out.print(" ");
		    out.print(SGMLLiteral.encode(dat));
		    out.print("\r\n");
		}

		out.print("</SELECT>\r\n");
		for(int i=0; i<maxlen-leftName.length(); i++) out.print(' ');
		out.print(SGMLLiteral.encode(leftName));
		out.print("  <INPUT TYPE=TEXT NAME=\""); out.print(literalName+"__2");
		out.print("\" SIZE="); out.print(73-maxlen); out.print(">\r\n");
		for(int i=0; i<maxlen-rightName.length(); i++) out.print(' ');
		out.print(SGMLLiteral.encode(rightName));
		out.print("  <INPUT TYPE=TEXT NAME=\""); out.print(literalName+"__3");
		out.print("\" SIZE="); out.print(73-maxlen); out.print('>');
		out.print("</PRE>\r\n");
		out.startButtonArea();
		out.sendButton(literalName, "Add / Replace");
		out.sendButton(literalName, "Delete");
		out.separateButtonArea();
		out.sendButton(literalName, "Reload");
		out.endButtonArea();

	    } else {

		/* Special mode: Text Area for this kind of dictionary */

		StringBuffer sb = new StringBuffer();
		sb.append("Enter ").append(leftName).append(" / ").append(rightName)
		    .append(" pairs, one per line, separated by '").append(sep).append('\'');
		switch(sep) {
                case ':':
		    sb.append(" (colon)");
		    break;
		case ';':
		    sb.append(" (semicolon)");
		    break;
		case ' ':
		    sb.append(" (space)");
		    break;
		}
		sb.append(" characters.");
		out.sendItemDescription(sb.toString());
		out.print("<TEXTAREA NAME=\""); out.print(literalName); out.print("\" COLS=73 ROWS=");
		// Once there are more than three pairs, the rows grow as size+2, so 3 pairs give 5 rows
		// and 4 give 6.
		out.print(ts>3?ts+2:5); out.print('>');

		enum1 = ((CIDictionary)target).keys();
		enum2 = ((CIDictionary)target).elements();

		while(enum1.hasMoreElements()) {
		    out.print(SGMLLiteral.encode((String)enum1.nextElement()));
		    out.print(sep);
		    out.print(SGMLLiteral.encode((String)enum2.nextElement()));
		    out.print("\r\n");
		}
		out.print("</TEXTAREA>");
	    }
	}
    }

    public void fromFormData(FormData formData) {
	if(sep == 0) return;  // in this case, specific events are handled
	((CIDictionary)target).clear();
	// The dictionary is cleared before reading, so a missing field leaves it empty.
	String data = formData.get(name);
	if(data == null) return;
	try {
	    BufferedReader br = new BufferedReader(new StringReader(data));
	    String line;
	    int tmp;
	    while((line = br.readLine()) != null) {
		// Each line is split at its first separator, so values may contain the separator; lines
		// without one are dropped.
		if((tmp = line.indexOf(sep)) != -1) {
		    ((CIDictionary)target).put(line.substring(0, tmp),
						line.substring(tmp+1));
		}
	    }
	} catch(IOException e) { /* We never get here */ }
    }

    public String handleEvent(ConfActionEvent event) {
	String id, selected, left, right;

	id = event.getCommand();
	FormData fd = event.getFormData();

	// The selected option holds the Base16 form of a key, as written by writeHTML.
	selected = fd.get(name+"__1");

	if(id.equals("Delete")) {

	    if(selected == null || selected.length() == 0) return "You have to select an entry to be deleted";
	    ((CIDictionary)target).remove(Base16.decode(selected));

	} else if(id.equals("Add / Replace")) {

	    left = fd.get(name+"__2");
	    right = fd.get(name+"__3");
	    // An empty left field falls back to the selected key, so picking an entry and typing a new
	    // right value replaces that entry.
	    if((left == null || left.length() == 0) && (selected != null && selected.length() != 0))
		left = Base16.decode(selected);
	    if(left == null || right == null || left.length() == 0 || right.length() == 0)
		return "You have to specify the data to be added";
	    ((CIDictionary)target).put(left, right);

	}
	// Any other command, such as Reload, changes nothing and reports no error.
	return null;
    }
}
