/*
 * Edits a single-choice item in one of three forms picked by its size value: a popup Choice for
 * POPUP, radio checkboxes for RADIO, or otherwise a single-select list showing size rows. addItems
 * builds that form and preselects the current index; itemStateChanged writes the new index to the
 * item at once, repeating the size test to find which widgets exist.
 */
package weldalio.metaconf.peer.awt;

import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import weldalio.metaconf.CISelect;

public class CISelectPeerImpl extends ConfigItemPeerImpl implements ItemListener {

    private Choice choice;
    private CheckboxGroup group;
    private Checkbox[] boxes;
    private List list;
    private int size;

    protected void addItems() {
	// Index into names, passed straight to choice.select or list.select, or compared per radio
	// box.
	int sel = ((CISelect)target).getSelected();
	GridBagConstraints cs = new GridBagConstraints();
	size = ((CISelect)target).getSize();
	String[] names = ((CISelect)target).getFieldNames();
	
	if(size == CISelect.POPUP)
	    {
		choice = new Choice();
		for(int i=0; i<names.length; i++)
		    choice.add(names[i]);
		choice.select(sel);
		cs.gridwidth = GridBagConstraints.REMAINDER;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.anchor = GridBagConstraints.WEST;
		cs.weightx = 1;
		gridbag.setConstraints(choice, cs);
		add(choice);
		choice.addItemListener(this);
		return;
	    }

	if(size == CISelect.RADIO)
	    {
		group = new CheckboxGroup();
		boxes = new Checkbox[names.length];
		for(int i=0; i<names.length; i++) {
		    // Only the box at index sel starts checked; the CheckboxGroup keeps at most one
		    // checked.
		    boxes[i] = new Checkbox(names[i], group, i == sel);
		    cs.fill = GridBagConstraints.NONE;
		    cs.anchor = GridBagConstraints.WEST;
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
	list.setMultipleMode(false);
	for(int i=0; i<names.length; i++)
	    list.add(names[i]);
	list.select(sel);
	cs.gridwidth = GridBagConstraints.REMAINDER;
	cs.fill = GridBagConstraints.BOTH;
	cs.weightx = 1;
	cs.weighty = 1;
	gridbag.setConstraints(list, cs);
	add(list);
	list.addItemListener(this);
	resizable = true;
    }

    public void itemStateChanged(ItemEvent e) {
	if(size == CISelect.POPUP) {
	    ((CISelect)target).setSelected(choice.getSelectedIndex());
	    return;
	}
	if(size == CISelect.RADIO) {
	    // Maps the group's checked box back to its index by identity; if none matches, the item is
	    // left unchanged.
	    Checkbox sel = group.getSelectedCheckbox();
	    for(int i=0; i<boxes.length; i++)
		if(boxes[i] == sel) {
		    ((CISelect)target).setSelected(i);
		    return;
		}
	    return;
	}
	((CISelect)target).setSelected(list.getSelectedIndex());
    }
}
