/*
 * Renders a configuration item's named actions as form buttons. When one is pressed, it maps the
 * button label to a command and passes that command to the item as an ActionEvent sourced from
 * this peer. handleEvent always returns null.
 */
package weldalio.metaconf.peer.htmlform;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import weldalio.metaconf.CIActions;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.util.SGMLLiteral;

public class CIActionsPeerImpl extends ConfigItemPeerImpl {

    public void writeHTML(HTMLStyleWriter out) {
	Enumeration names = ((CIActions)target).names();
	while(names.hasMoreElements()) {
	    out.sendButton(literalName, SGMLLiteral.encode((String)names.nextElement()));
	}
    }

    public String handleEvent(ConfActionEvent event) {
	String caName = ((CIActions)target).commandForName(event.getCommand());
	if(caName != null) ((CIActions)target).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, caName));
	return null;
    }
}
