/*
 * Renders a CIString as a single-line text or password input filled with the escaped current
 * value, and stores the posted text back. Subclasses override getString to change which value
 * fills the field.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CIString;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.SGMLLiteral;

public class CIStringPeerImpl extends ConfigItemPeerImpl {
	protected int maxLength;
	protected boolean invisible;
	
	public void setTarget(ConfigItem c) {
		super.setTarget(c);
		this.maxLength = ((CIString)target).getMaxLength();
		this.invisible = ((CIString)target).isInvisible();
	}
	
	public void writeHTML(HTMLStyleWriter w) {
		if(invisible) w.print("<INPUT TYPE=PASSWORD NAME=\"");
		else w.print("<INPUT TYPE=TEXT NAME=\"");
		w.print(literalName); w.print("\" VALUE=\"");
		w.print(SGMLLiteral.encode(getString())); w.print("\" SIZE=");
		// A maxLength of 0 means no limit, so the field gets width 75 and no MAXLENGTH. Otherwise
		// the width is capped at 75, so maxLength 200 gives SIZE=75 MAXLENGTH=200.
		if(maxLength == 0) w.print(75); else {
			w.print(maxLength>75 ? 75 : maxLength); w.print(" MAXLENGTH="); w.print(maxLength);
		}
		w.print(">");
	}
	
	public void fromFormData(FormData form) {
		String s = form.get(name);
		// A missing field becomes the empty string, so the stored value is cleared rather than
		// kept.
		if(s == null) s = "";
		((CIString)target).setString(s);
	}
	protected String getString() { return ((CIString)target).getString(); }
}
