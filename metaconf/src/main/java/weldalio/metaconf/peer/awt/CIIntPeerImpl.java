/*
 * Edits an integer item in a 10-column text field and parses the text back when data is collected.
 */
package weldalio.metaconf.peer.awt;

import java.awt.GridBagConstraints;
import java.awt.TextField;

import weldalio.metaconf.CIInt;
import weldalio.metaconf.CollectDataException;

public final class CIIntPeerImpl extends ConfigItemPeerImpl {

    private TextField tf;

    protected void addItems() {
	tf = new TextField(String.valueOf(((CIInt)target).getInt()), 10);
	GridBagConstraints cs = new GridBagConstraints();
	cs.fill = GridBagConstraints.HORIZONTAL;
	cs.weightx = 1;
	gridbag.setConstraints(tf, cs);
	add(tf);
    }

    public void collectData() throws CollectDataException {
	// parseInt accepts an optional sign but no spaces and nothing beyond int range, so -5 works
	// and " 5" fails; on failure the item keeps its value and a CollectDataException names it.
	try { ((CIInt)target).setInt(Integer.parseInt(tf.getText())); }
	catch(NumberFormatException e) { 
	    throw new CollectDataException(target, "You have to enter a decimal integer value");
	}
    }
}
