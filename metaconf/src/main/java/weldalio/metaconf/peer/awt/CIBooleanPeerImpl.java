/*
 * Shows a boolean configuration item as one checkbox labeled with the item's name and writes the
 * checkbox state back to the item on each toggle.
 */
package weldalio.metaconf.peer.awt;

import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import weldalio.metaconf.CIBoolean;

public class CIBooleanPeerImpl extends ConfigItemPeerImpl implements ItemListener {

    private Checkbox box;

    protected void addItems() {
	box = new Checkbox(name, ((CIBoolean)target).isChecked());
	GridBagConstraints cs = new GridBagConstraints();
	cs.fill = GridBagConstraints.NONE;
	cs.anchor = GridBagConstraints.WEST;
	gridbag.setConstraints(box, cs);
	add(box);
	box.addItemListener(this);
	// The filler canvas takes the rest of the row so the checkbox stays at the left.
	Canvas fill = new Canvas();
	cs.gridwidth = GridBagConstraints.REMAINDER;
	cs.fill = GridBagConstraints.HORIZONTAL;
	cs.weightx = 1;
	gridbag.setConstraints(fill, cs);
	add(fill);
    }

    /**
     * Writes immediately, so the item tracks the box without a separate collection step.
     */
    public void itemStateChanged(ItemEvent e) {
	((CIBoolean)target).setChecked(box.getState());
    }
}
