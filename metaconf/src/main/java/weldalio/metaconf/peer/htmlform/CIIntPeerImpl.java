/*
 * Edits one integer setting through a text field, and rejects anything Integer.parseInt cannot
 * read.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CIInt;
import weldalio.metaconf.CollectDataException;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;

public final class CIIntPeerImpl extends ConfigItemPeerImpl {

    public void writeHTML(HTMLStyleWriter out) {
	out.print("<INPUT TYPE=TEXT NAME=\""); out.print(literalName);
	out.print("\" VALUE=\""); out.print(((CIInt)target).getInt());
	out.print("\" SIZE=10>");
    }

    public void fromFormData(FormData formData) throws CollectDataException {
	String s = formData.get(name);
	// A missing field becomes "", which parseInt rejects, so absent, empty, non-decimal or
	// out-of-int-range input all raise CollectDataException.
	if(s == null) s = "";
	try {
	    ((CIInt)target).setInt(Integer.parseInt(s));
	} catch(NumberFormatException e) {
	    throw new CollectDataException(target, "You have to enter a decimal integer value");
	}
    }
}
