/*
 * Serves a test area whose pages show a configurable string, and exercises each kind of
 * configuration item. getConfig lists the realm item from Responder, then text, select, boolean,
 * bitfield, text area, dictionary and action items. setConfig reads them back with cfg.next() in
 * that same order. resetConfig supplies defaults, including a test string that passes the
 * lowercase 'f' check. TestResponse reads the test field when it builds each page.
 */
package weldalio.netforge.http.responder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import weldalio.metaconf.CIActions;
import weldalio.metaconf.CIBitfield;
import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CIDictionary;
import weldalio.metaconf.CISelect;
import weldalio.metaconf.CIString;
import weldalio.metaconf.CITextArea;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;

public final class TestResponder extends Responder {
	/*
	  Entry fields
	*/
	
	String test;
	private static final String test_desc =
		"This is simply a test string that will be displayed on all "+
		"pages in the area. The string has to start with a lowercase "+
		"'f'. Strings which do not suffice this criterion will be "+
		"rejected.";

	int sel1, sel2, sel3;
	private static final String
		sel1_desc = "Radio selector",
		sel2_desc = "Popup selector",
		sel3_desc = "List selector";
	private static final String[] selFields = {"Zero", "One", "Two"};

	boolean bool;
	private static final String bool_desc = "Boolean value";

	boolean[] bf1, bf2;
	private static final String
		bf1_desc = "Checkbox bitfield",
		bf2_desc = "List bitfield";
	private static final String[] bfFields = {"Eins", "Zwei", "Drei"};

	String area;
	private static final String area_desc = "Text area";

	Hashtable hash1;
	private static final String hash1_desc = "This is a list hash table";
	Hashtable hash2;
	private static final String hash2_desc =
		"This is a text area hash table";

	private static final String actions_desc =
		"This is an action control. If you select the first "+
		"command, \"ACTION: sel\" should appear on the server's "+
		"standard output stream. The second command prints \"ACTION: too\".";

	/**
	   Creates a new TestResponder.
	 */
	public TestResponder() {
	}

	/**
	   Creates a Response for processing the given Request.
	*/
	public Response createResponse(Request req) {
		// Each request gets its own TestResponse, which casts this responder back to TestResponder
		// to read test.
		return new TestResponse(this, req);
	}

	public String getServerName() {
		return "NetForge-Test/0.2";
	}

	/*
	  Remote configuration
	*/

	public synchronized Config getConfig() {
		// Starting from the superclass Config keeps the realm item first; super.setConfig consumes
		// it before the items added here.
		Config cfg = super.getConfig();
		
		cfg.add(new CIString("Test", test_desc, test));
		cfg.add(new CISelect("Selector 1", sel1_desc, sel1, selFields, CISelect.RADIO));
		cfg.add(new CISelect("Selector 2", sel2_desc, sel2, selFields, CISelect.POPUP));
		cfg.add(new CISelect("Selector 3", sel3_desc, sel3, selFields, 5));
		cfg.add(new CIBoolean("Boolean", bool_desc, bool));
		cfg.add(new CIBitfield("Bitfield 1", bf1_desc, bf1, bfFields, CIBitfield.CHECKBOX));
		cfg.add(new CIBitfield("Bitfield 2", bf2_desc, bf2, bfFields, 5));
		cfg.add(new CITextArea("Text area", area_desc, area));
		cfg.add(new CIDictionary("Hash table 1", hash1_desc, hash1));
		cfg.add(new CIDictionary("Hash table 2", hash2_desc, hash2, ':'));
		cfg.add(new CIActions("Actions", actions_desc)
				.addAction("Select Me!", "sel")
				.addAction("Me too!", "too")
				.addActionListener(new ActionListener() {
					// Runs when either action is chosen; the command is "sel" or "too", so the
					// output matches actions_desc.
					public void actionPerformed(ActionEvent e) {
						System.out.
							println("ACTION: "+
									e.getActionCommand());
					}
				}));
		
		return cfg;
	}

	public synchronized String setConfig(Config cfg) {
		// super.setConfig advances cfg past the realm item, so the next item read is the Test
		// string.
		String err = super.setConfig(cfg);
		if(err != null) return err;

		String tmpstr = ((CIString)cfg.next()).getString();
		// An empty string is rejected too, because charAt(0) is only reached after the length
		// test. For example "foo" passes, while "Foo" returns the message and leaves test and
		// every later field unchanged.
		if(tmpstr.length() == 0 || tmpstr.charAt(0) != 'f')
			return "String 'Test' has to start with a lowercase 'f'.";
		else test = tmpstr;
		
		sel1 = ((CISelect)cfg.next()).getSelected();
		sel2 = ((CISelect)cfg.next()).getSelected();
		sel3 = ((CISelect)cfg.next()).getSelected();
		
		bool = ((CIBoolean)cfg.next()).isChecked();

		bf1 = ((CIBitfield)cfg.next()).getBitfield();
		bf2 = ((CIBitfield)cfg.next()).getBitfield();

		area = ((CITextArea)cfg.next()).getString();

		// Skip the two hash table items
		cfg.next();
		// The hash tables keep their previous contents, and the actions item after them is never
		// read.
		cfg.next();
		
		return null;
	}

	/**
	 * test = "foo" meets the rule that setConfig enforces, so a freshly reset config can be
	 * submitted back unchanged.
	 */
	public synchronized void resetConfig() {
		super.resetConfig();
		test = "foo";
		sel1 = 0; sel2 = 1; sel3 = 2;
		bool = true;
		// Gives bf1 = {false, true, false} and bf2 = {true, false, true} over the three bfFields
		// labels.
		bf1 = new boolean[3]; bf1[1] = true;
		bf2 = new boolean[3]; bf2[0] = true; bf2[2] = true;
		area = "Hello\nWorld";
		hash1 = new Hashtable();
		hash2 = new Hashtable();
	}

}
