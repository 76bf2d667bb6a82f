package weldalio.netforge.util;

import java.util.Enumeration;
import java.util.Vector;

import weldalio.metaconf.CIStringSelect;
import weldalio.metaconf.Container;

/**
 * Selects one cartridge of a Container (a realm, a protection space,
 * a backend) by its name, or none. getString() returns null for none.
 */

public class CIKeySelect extends CIStringSelect {

	/** The choice that selects no cartridge. */
	private static final String NONE = "(none)";

	public CIKeySelect(String name, String description, String selectedKey, Container container) {
		// A null key preselects the "(none)" choice.
		super(name, description, selectedKey == null ? NONE : selectedKey, names(container), POPUP);
	}

	private static String[] names(Container container) {
		Vector v = new Vector();
		// "(none)" is always the first choice, ahead of the cartridge names.
		v.addElement(NONE);
		Enumeration e = container.cartridges();
		while(e.hasMoreElements()) v.addElement(e.nextElement());
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	public String getString() {
		String s = super.getString();
		// An empty selection or "(none)" both mean that no cartridge is selected.
		if(s == null || s.length() == 0 || s.equals(NONE)) return null;
		return s;
	}
}
