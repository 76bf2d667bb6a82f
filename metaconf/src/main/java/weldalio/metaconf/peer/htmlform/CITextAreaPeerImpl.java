/*
 * Renders a CITextArea as a multi-line TEXTAREA holding the escaped current text. It writes posted
 * text back, storing an empty string when the field is missing.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CITextArea;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.SGMLLiteral;

public final class CITextAreaPeerImpl extends ConfigItemPeerImpl {
	private int cols, rows;	
	
	public void setTarget(ConfigItem c) {
		super.setTarget(c);
		cols = ((CITextArea)target).getCols();
		rows = ((CITextArea)target).getRows();
	}
	
	public void writeHTML(HTMLStyleWriter w) {
		w.print("<TEXTAREA NAME=\""); w.print(literalName);
		// A value of 0 for cols or rows means unset, and falls back to 73 columns and 10 rows.
		if(cols == 0) w.print("\" COLS=73");
		else { w.print("\" COLS="); w.print(cols); }
		if(rows == 0) w.print(" ROWS=10");
		else { w.print(" ROWS="); w.print(rows); }
		// The content is escaped so that text like "</TEXTAREA>" stays inside the element.
		w.print('>');
		w.print(SGMLLiteral.encode(((CITextArea)target).getString()));
		w.print("</TEXTAREA>");
	}
	
	public final void fromFormData(FormData form) {
		String s = form.get(name);
		if(s == null) s = "";
		((CITextArea)target).setString(s);
	}
}
