/*
 * Extends the text-input peer for CIVarString values that hold $VARIABLE references. Before the
 * field it sends a description of the syntax. When the dictionary is non-empty, a list of each
 * variable and its value follows. The field holds the unexpanded string. On submit it stores the
 * text and rebuilds the VarString around it.
 */
package weldalio.metaconf.peer.htmlform;

import java.util.Dictionary;
import java.util.Enumeration;

import weldalio.metaconf.CIVarString;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.SGMLLiteral;
import weldalio.tk.util.VarString;

public final class CIVarStringPeerImpl extends CIStringPeerImpl {
	private boolean explDict;

	public void setTarget(ConfigItem c) {
		super.setTarget(c);
		this.explDict = ((CIVarString)target).isExplDict();
	}
	
	public void writeHTML(HTMLStyleWriter w) {
		VarString v = ((CIVarString)target).getVarString();
		StringBuffer desc = new StringBuffer();
		desc.append("You can use $VARIABLE directives in your input which are replaced ")
			.append("by the specified variable's value. Use \"$$\" to create a single \"$\" sign ")
			.append("in the output. ");
		Dictionary d = v.getDict();
		if(d != null && !d.isEmpty()) {
			// With explDict set, only the variable list follows. Otherwise the current string and
			// its expansion come before the list.
			if(explDict) desc.append("The following variables are recognized:");
			else
				desc.append("The current string \"").append(SGMLLiteral.encode(v.getString())).append("\" expands to \"")
					.append(SGMLLiteral.encode(v.expand())).append("\".")
					.append(" The following variables are currently defined:");
			desc.append("\r\n<DL COMPACT>");
			Enumeration e1 = d.keys(), e2 = d.elements();
			// Keys and values come from two separate enumerations advanced together, so each key
			// is paired with the element at the same position.
			while(e1.hasMoreElements()) {
				desc.append("<DT>$").append(e1.nextElement())
					.append("<DD>").append(e2.nextElement()).append("\r\n");
			}
			desc.append("</DL>\r\n");
		}
		w.sendItemDescription(desc.toString());
		super.writeHTML(w);
	}
	
	public void fromFormData(FormData form) {
		// The old VarString is read first so that its dictionary and mutability flag carry over
		// into the rebuilt one. A submitted "$X" is then expanded against the same variables as
		// before.
		VarString v = ((CIVarString)target).getVarString();
		String s = form.get(name);
		if(s == null) s = "";
		((CIVarString)target).setString(s);
		((CIVarString)target).setVarString(new VarString(s, v.getDict(), v.mutableDict()));
	}
	
	protected String getString() {
		return ((CIVarString)target).getVarString().getString();
	}
}
