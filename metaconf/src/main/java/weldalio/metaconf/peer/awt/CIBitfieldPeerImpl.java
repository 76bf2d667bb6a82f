/*
 * Edits a bitfield configuration item either as one checkbox per row, when its size equals
 * CHECKBOX, or else as a multi-select list showing size rows. addItems builds the widgets from the
 * item's names and the boolean array from getBitfield; itemStateChanged rewrites that array in
 * place on every click, using the same size test to pick the live widgets.
 */
package weldalio.metaconf.peer.awt;

import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import weldalio.metaconf.CIBitfield;

public class CIBitfieldPeerImpl extends ConfigItemPeerImpl implements ItemListener {

    private int size;
    private List list;
    private Checkbox[] boxes;
    /**
     * Array from getBitfield; its length, not names.length, drives checkbox creation and
     * rereading, so the two must match.
     */
    private boolean[] bitfield;

    protected void addItems() {
	String[] names = ((CIBitfield)target).getFieldNames();
	size = ((CIBitfield)target).getSize();
	bitfield = ((CIBitfield)target).getBitfield();

	GridBagConstraints cs = new GridBagConstraints();

	if(size == CIBitfield.CHECKBOX)
	    {
		boxes = new Checkbox[bitfield.length];
		for(int i=0; i<bitfield.length; i++) {
		    boxes[i] = new Checkbox(names[i], bitfield[i]);
		    cs.fill = GridBagConstraints.NONE;
		    cs.anchor = GridBagConstraints.WEST;
		    // Each checkbox takes a RELATIVE cell followed by a REMAINDER filler canvas with
		    // weightx 1, keeping boxes left-aligned, one per row.
		    cs.gridwidth = GridBagConstraints.RELATIVE;
		    cs.weightx = 0;
		    gridbag.setConstraints(boxes[i], cs);
		    add(boxes[i]);
		    boxes[i].addItemListener(this);
		    Canvas fill = new Canvas();
		    cs.gridwidth = GridBagConstraints.REMAINDER;
		    cs.fill = GridBagConstraints.HORIZONTAL;
		    cs.weightx = 1;
		    gridbag.setConstraints(fill, cs);
		    add(fill);
		}
		return;
	    }

	// Here size serves as the list's visible row count.
	list = new List(size);
	list.setMultipleMode(true);
	for(int i=0; i<names.length; i++) {
	    list.add(names[i]);
	    // Initial selections mirror the bitfield, index for index with names.
	    if(bitfield[i]) list.select(i);
	}
	cs.gridwidth = GridBagConstraints.REMAINDER;
	cs.fill = GridBagConstraints.BOTH;
	cs.weightx = 1;
	cs.weighty = 1;
	gridbag.setConstraints(list, cs);
	add(list);
	list.addItemListener(this);
	// Only the list form lets the peer stretch; the checkbox form returned earlier without setting
	// it.
	resizable = true;
    }

    public void itemStateChanged(ItemEvent e) {
	// Rereads every box or row on any event rather than only the one that changed.
	if(size == CIBitfield.CHECKBOX) {
	    for(int i=0; i<bitfield.length; i++)
		bitfield[i] = boxes[i].getState();
	    return;
	}
	for(int i=0; i<bitfield.length; i++)
	    bitfield[i] = list.isIndexSelected(i);
    }
}
