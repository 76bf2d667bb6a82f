/*
 * Renders a CISelect choice as radio buttons or a SELECT list, and reads the posted choice back.
 * setTarget caches the option labels and display size, so it must run before writeHTML. Each
 * option's value is its array index, which fromFormData parses back into the selected index.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CISelect;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.SGMLLiteral;

public class CISelectPeerImpl extends ConfigItemPeerImpl {
	private String[] fieldNames;
	private int size;
	
	public void setTarget(ConfigItem c) {
		super.setTarget(c);
		this.fieldNames = ((CISelect)target).getFieldNames();
		this.size = ((CISelect)target).getSize();
	}
	
	public void writeHTML(HTMLStyleWriter w) {
		int selected = ((CISelect)target).getSelected();
		// The size value also picks the style: CISelect.RADIO gives radio buttons, and any other
		// value becomes the SELECT element's SIZE attribute.
		if(size == CISelect.RADIO) {
			// radio button style
			for(int i=0; i<fieldNames.length; i++) {
				w.print("<INPUT TYPE=RADIO NAME=\""); w.print(literalName);
				w.print("\" VALUE="); w.print(i);
				if(i == selected) w.print(" CHECKED");
				w.print(">&nbsp;");
				w.print(SGMLLiteral.encode(fieldNames[i]));
				// Line breaks go only between buttons, so three labels give two BR tags and no
				// trailing break.
				if(i != fieldNames.length-1) w.print("<BR>\r\n");
			}
		} else {
			// select style
			w.print("<SELECT NAME=\""); w.print(literalName);
			w.print("\" SIZE="); w.print(size); w.print(">\r\n");
			for(int i=0; i<fieldNames.length; i++) {
				w.print("<OPTION VALUE="); w.print(i);
				if(i == selected) w.print(" SELECTED");
				w.print("> ");
				w.print(SGMLLiteral.encode(fieldNames[i]));
				w.print("\r\n");
			}
			w.print("</SELECT>");
		}
	}
	
	public final void fromFormData(FormData form) {
		String s;
		// A non-numeric value such as "abc" selects index 0, while a missing field leaves the old
		// choice unchanged.
		try {
			if((s = form.get(name)) == null) return; // don't unset old value
 			((CISelect)target).setSelected(Integer.parseInt(s));
		} catch(NumberFormatException e) {
			((CISelect)target).setSelected(0);
		}
	}
}
