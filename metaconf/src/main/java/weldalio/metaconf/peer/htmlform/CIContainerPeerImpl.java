/*
 * Builds a two-part management form for a container of named entries: a list to configure, delete
 * or reload existing entries, and fields to add a new entry by name and class. setTarget caches
 * the descriptive strings and derives the Reload and Add button labels, so it must run before
 * writeHTML or handleEvent. handleEvent dispatches on the pressed button's label and reads the
 * fields that writeHTML wrote under the __1 to __4 suffixes. It changes the container through
 * confman and returns a message on failure, or null on success.
 */
package weldalio.metaconf.peer.htmlform;

import java.io.IOException;

import weldalio.metaconf.CIContainer;
import weldalio.metaconf.ConfigItem;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.Base16;
import weldalio.tk.util.SGMLLiteral;

public class CIContainerPeerImpl extends ConfigItemPeerImpl {
    private String desc1, desc2, thing, things;
    private String EV_RELOAD, EV_ADD;

    private static final String EV_CONF = "Configure";
    private static final String EV_DEL = "Delete";

    public void setTarget(ConfigItem ci) {
	super.setTarget(ci);
	desc1 = ((CIContainer)ci).getDesc1();
	desc2 = ((CIContainer)ci).getDesc2();
	thing = ((CIContainer)ci).getLowerThing();
	things = ((CIContainer)ci).getLowerThings();
	EV_RELOAD = "Reload " + thing + " list";
	EV_ADD = "Add " + thing;
    }

    public void writeHTML(HTMLStyleWriter out) {
	int maxlen, len;
	String[] classNames = ((CIContainer)target).getClassNames();
	String[] cartridgeNames = ((CIContainer)target).getCartridgeNames();

	out.sendItemName("Configure or delete an existing " + thing);
	out.sendItemDescription(desc1);

	// Each entry name is padded to the longest one, with a minimum of 8, so the class column lines
	// up; for names of length 2 and 10, maxlen is 10 and the short name gets 9 &nbsp; plus a
	// space.
	maxlen = 8;
	for(int i=0; i<cartridgeNames.length; i++) {
	    len = cartridgeNames[i].length();
	    if(len > maxlen) maxlen = len;
	}
	/* Names are padded with blanks so the class names line up in a column */

	out.print("<PRE><SELECT NAME=\""); out.print(literalName + "__1");
	// The list shows at least two rows even when the container holds fewer entries.
	out.print("\" SIZE="); out.print(cartridgeNames.length > 2 ? cartridgeNames.length : 2); out.print(">\r\n");
	for(int i=0; i<cartridgeNames.length; i++) {
	    // Option values carry the Base16 form of the name, which handleEvent decodes before
	    // lookup.
	    out.print("<OPTION VALUE="); out.print(Base16.encode(cartridgeNames[i])); out.print("> ");
	    out.print(SGMLLiteral.encode(cartridgeNames[i]));
	    len = maxlen + 1 - cartridgeNames[i].length();
	    for(; len>0; len--) out.print("&nbsp;");
	    out.print(" ");
	    out.print(SGMLLiteral.encode(confman.getClassName(((CIContainer)target).keyForName(cartridgeNames[i]))));
	    out.print("\r\n");
	}
	out.print("</SELECT></PRE>\r\n");
	out.startButtonArea();
	out.sendButton(literalName, EV_CONF);
	out.sendButton(literalName, EV_DEL);
	out.separateButtonArea();
	out.sendButton(literalName, EV_RELOAD);
	out.endButtonArea();

	out.sendItemName("Add a new " + thing);
	if(desc2 != null) out.sendItemDescription("Enter the name of the " + thing + " to be created. " + desc2);
	else out.sendItemDescription("Enter the name of the " + thing + " to be created.");
	out.print("<INPUT TYPE=TEXT NAME=\""); out.print(literalName+"__2");
	out.print("\" SIZE=75><P>\r\n");

	out.sendItemDescription("Enter a class for the new " + thing + ". The default " +
				"classes which are shipped with NetForge and those " +
				"classes which are already used by other " + things +
				" can be selected easily with the radio buttons.");

	for(int i=0; i<classNames.length; i++) {
	    out.print("<INPUT NAME=\""); out.print(literalName+"__3");
	    out.print("\" VALUE=\"" + SGMLLiteral.encode(classNames[i]) + "\" TYPE=RADIO>&nbsp;" + SGMLLiteral.encode(classNames[i]) + "<BR>\r\n");
	}
	// The last radio button has value -1 and is selected by default; it means the class is taken
	// from the free-text field __4.
	out.print("<INPUT NAME=\""); out.print(literalName+"__3");
	out.print("\" TYPE=RADIO VALUE=-1 CHECKED>&nbsp;<INPUT TYPE=TEXT NAME=\"");
	out.print(literalName+"__4");
	out.print("\" SIZE=71><BR><BR>\r\n");
	out.startButtonArea();
	out.sendButton(literalName, EV_ADD);
	out.separateButtonArea();
	out.sendResetButton();
	out.endButtonArea();
    }

    public String handleEvent(ConfActionEvent event) {
	String id;
	FormData fd;

	id = event.getCommand();
	fd = event.getFormData();

	if(id.equals(EV_RELOAD)) {

	    return null;

	} else if(id.equals(EV_ADD)) {

	    String newName = fd.get(name + "__2");
	    String newClassName = fd.get(name + "__3");
	    // A missing radio choice is treated like -1, so the free-text class is used.
	    if(newClassName == null || newClassName.equals("-1"))
		newClassName = fd.get(name + "__4");
	    // If put refuses the entry, nothing is written to disk.
	    if(!((CIContainer)target).put(newName, newClassName))
		return "Failed to create " + thing + " " + newName;
	    try {
		confman.write(target.getConfig());
	    } catch(IOException e) {
		return "Couldn't save configuration to disk";
	    }

	} else { /* EV_CONF and EV_DEL */

	    // Every command other than Reload and Add lands here; only Delete removes an entry, and
	    // anything else redirects to the selected entry's configuration.
	    String cartridgeName, cartridgeKey;
	    cartridgeName = fd.get(name + "__1");
	    if(cartridgeName == null) return "You have to select a valid " + thing;
	    cartridgeName = Base16.decode(cartridgeName);
	    // The key is looked up while the entry is still in the container, before remove runs.
	    cartridgeKey = ((CIContainer)target).keyForName(cartridgeName);

	    if(id.equals(EV_DEL)) {

		if(!((CIContainer)target).remove(cartridgeName))
		    return "Can't delete " + thing + " " + cartridgeName;
		if(!confman.destroy(cartridgeKey))
		    return "Couldn't delete " + thing + " configuration on disk";
		try {
		    confman.write(target.getConfig());
		} catch(IOException e) {
		    return "Couldn't save configuration to disk";
		}

	    } else {

		try {
		    // A NullPointerException from setRedirection is reported as the entry having vanished.
		    event.setRedirection(cartridgeKey);
		} catch (NullPointerException e) {
		    return "The selected " + thing + " does not exist anymore";
		}
	    }
	}
	return null;
    }
}
