package weldalio.tk.util;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class VarStringTest {

	@Test
	public void expandsVariables() {
		Hashtable d = new Hashtable();
		d.put("BASENAME", "/old");
		d.put("LOCALNAME", "/a.html");
		d.put("OPTIONS", "");
		d.put("FONT", "2");
		// Variables may follow each other without a separator, and a variable with an empty value
		// adds nothing.
		assertEquals("/old/a.html", new VarString("$BASENAME$LOCALNAME$OPTIONS", null, false).expand(d));
		assertEquals("icons/counter-2.gif", new VarString("icons/counter-$FONT.gif", null, false).expand(d));
		// "$$" gives a single "$". Unknown names and a lone "$" are kept literally.
		assertEquals("$5 and $FONT $UNKNOWN $", new VarString("$$5 and $$FONT $UNKNOWN $", null, false).expand(d));
		// A dictionary given to the constructor is the one the no-argument expand() uses.
		assertEquals("x2", new VarString("x$FONT", d, false).expand());
	}
}
