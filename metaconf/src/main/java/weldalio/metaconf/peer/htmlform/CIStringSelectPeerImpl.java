/*
 * Offers a fixed list of strings as radio buttons or a SELECT list, in place of the inherited text
 * input. Each option's value is the escaped label itself, not an index. The inherited fromFormData
 * therefore stores the chosen label text directly as the string. setTarget reads the size and
 * labels after the parent has cached the name and length settings.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CIStringSelect;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.util.SGMLLiteral;

public final class CIStringSelectPeerImpl extends CIStringPeerImpl {
	private String[] fieldNames;
	private int size;
	
	public void setTarget(ConfigItem c) {
		super.setTarget(c);
		this.size = ((CIStringSelect)target).getSize();
		this.fieldNames = ((CIStringSelect)target).getFieldNames();
	}
	
	public void writeHTML(HTMLStyleWriter w) {
		String s = ((CIStringSelect)target).getInternalString();
		if(size == CIStringSelect.RADIO) {
			// radio button style
			for(int i=0; i<fieldNames.length; i++) {
				String l = SGMLLiteral.encode(fieldNames[i]);
				w.print("<INPUT TYPE=RADIO NAME=\""); w.print(literalName);
				w.print("\" VALUE=\""); w.print(l);
				w.print("\"");
				// The raw label is compared with the raw internal string, so escaping does not
				// change which entry is checked.
				if(fieldNames[i].equals(s)) w.print(" CHECKED");
				w.print(">&nbsp;");
				w.print(l);
				if(i != fieldNames.length-1) w.print("<BR>\r\n");
			}
		} else {
			// select style
			w.print("<SELECT NAME=\""); w.print(literalName);
			w.print("\" SIZE="); w.print(size); w.print(">\r\n");
			for(int i=0; i<fieldNames.length; i++) {
				String l = SGMLLiteral.encode(fieldNames[i]);
				w.print("<OPTION VALUE=\""); w.print(l); w.print("\"");
				if(fieldNames[i].equals(s)) w.print(" SELECTED");
				w.print("> ");
				w.print(l); w.print("\r\n");
			}
			w.print("</SELECT>");
		}
	}
}
