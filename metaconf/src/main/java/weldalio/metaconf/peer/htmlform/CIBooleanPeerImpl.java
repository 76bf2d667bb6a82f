/*
 * Renders one checkbox labelled with the item's form name, and sets the item's checked state from
 * the submission.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CIBoolean;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;

public class CIBooleanPeerImpl extends ConfigItemPeerImpl {
    public void writeHTML(HTMLStyleWriter out) {
	out.print("<INPUT TYPE=CHECKBOX VALUE=1 NAME=\""); out.print(literalName); out.print("\"");
	if(((CIBoolean)target).isChecked()) out.print(" CHECKED");
	out.print("> "); out.print(literalName);
    }

    public final void fromFormData(FormData formData) {
	String b;
	// The box counts as checked only when a value was sent and it contains '1'; an absent field
	// means unchecked.
	if ( ((b = formData.get(name)) != null) && (b.indexOf('1') != -1) ) {
	    ((CIBoolean)target).setChecked(true);
	} else {
	    ((CIBoolean)target).setChecked(false);
	}
    }
}
