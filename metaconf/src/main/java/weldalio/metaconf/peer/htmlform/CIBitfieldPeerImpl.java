/*
 * Shows a set of boolean flags either as checkboxes or as a multi-select list, and reads the
 * submitted choices back into the cached flag array. setTarget must run first, since it caches the
 * array, the size and the labels that both other methods use.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CIBitfield;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;

public class CIBitfieldPeerImpl extends ConfigItemPeerImpl {
    private boolean[] bit;
    private int size;
    private String[] fieldNames;

    public void setTarget(ConfigItem ci) {
	super.setTarget(ci);
	bit = ((CIBitfield)ci).getBitfield();
	size = ((CIBitfield)ci).getSize();
	fieldNames = ((CIBitfield)ci).getFieldNames();
    }

    public void writeHTML(HTMLStyleWriter out) {
	// A size equal to CIBitfield.CHECKBOX picks checkboxes; any other value becomes the visible
	// row count of the SELECT.
	if(size == CIBitfield.CHECKBOX) {
	    for(int i=0; i<bit.length; i++) {
		out.print("<INPUT TYPE=CHECKBOX NAME=\""); out.print(literalName);
		out.print("\" VALUE=\"."); out.print(i); out.print("."); out.print("\"");
		if(bit[i]) out.print(" CHECKED");
		out.print("> "); out.print(fieldNames[i]);
		if(i != bit.length-1) out.print("<BR>\r\n");
	    }
	} else {
	    out.print("<SELECT MULTIPLE NAME=\""); out.print(literalName);
	    out.print("\" SIZE="); out.print(size); out.print(">\r\n");
	    for(int i=0; i<bit.length; i++) {
		out.print("<OPTION VALUE=\"."); out.print(i); out.print(".\"");
		if(bit[i]) out.print(" SELECTED");
		out.print("> "); out.print(fieldNames[i]); out.print("\r\n");
	    }
	    out.print("</SELECT>");
	}
    }

    public final void fromFormData(FormData formData) {
	String selected = formData.get(name);
	if(selected == null) {
	    for(int i=0; i<bit.length; i++) bit[i] = false;
	} else {
	    for(int i=0; i<bit.length; i++) {
		// Each flag is submitted as its index between dots, so bit 1 looks for ".1." and is not
		// set by ".11.".
		if(selected.indexOf("."+String.valueOf(i)+".") == -1) bit[i] = false;
		else bit[i] = true;
	    }
	}
    }
}
