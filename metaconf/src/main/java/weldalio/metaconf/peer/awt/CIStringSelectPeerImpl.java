/*
 * Shows a string-select item's field names as a popup Choice, a radio-style checkbox group, or a
 * List with several visible rows, chosen by the item's size. The entry equal to the current
 * internal string starts selected. The target is written at once on each selection change in
 * itemStateChanged, not in collectData. The size is kept so the listener knows which of the three
 * widgets was built.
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

import weldalio.metaconf.CIStringSelect;

/**
 * AWT peer for CIStringSelect. Draws a Choice for size 1, a List for size n>1,
 * and a checkbox group with an empty filler on the right side for size 0.
 */
public class CIStringSelectPeerImpl extends ConfigItemPeerImpl implements ItemListener {

  private Choice choice;
  private CheckboxGroup group;
  private Checkbox boxes[];
  private List list;
  /**
   * Decides which widget exists: only choice, only group and boxes, or only list is set, and
   * itemStateChanged reads that same one.
   */
  private int size;

  protected void addItems() {
    String cur = ((CIStringSelect)target).getInternalString();
    GridBagConstraints c = new GridBagConstraints();
    // Any size other than POPUP or RADIO is used as the number of visible rows of a List.
    if((size = ((CIStringSelect)target).getSize()) == CIStringSelect.POPUP) {
      choice = new Choice();
      String fns[] = ((CIStringSelect)target).getFieldNames();
      for(int i=0; i<fns.length; i++) {
        choice.add(fns[i]);
        // When no name equals the current string, the Choice shows its first entry, but the target
        // keeps its string until the user picks one.
        if(fns[i].equals(cur)) choice.select(i);
      }
      c.gridwidth = c.REMAINDER;
      c.fill = c.HORIZONTAL;
      c.anchor = c.WEST;
      c.weightx = 1;
      gridbag.setConstraints(choice, c);
      add(choice);
      choice.addItemListener(this);
    } else if(size == CIStringSelect.RADIO) {
      group = new CheckboxGroup();
      String fieldNames[] = ((CIStringSelect)target).getFieldNames();
      boxes = new Checkbox[fieldNames.length];
      for(int i=0; i<fieldNames.length; i++) {
        // The box whose label equals the current string starts checked, and the group allows at
        // most one checked box.
        boxes[i] = new Checkbox(fieldNames[i], group, fieldNames[i].equals(cur));
        c.fill = c.NONE;
        c.anchor = c.WEST;
        // Each checkbox takes the column next to last, and the Canvas after it fills the rest of
        // the row with weight 1, so the boxes sit left-aligned, one per row.
        c.gridwidth = c.RELATIVE;
	c.weightx = 0;
        gridbag.setConstraints(boxes[i], c);
        add(boxes[i]);
        boxes[i].addItemListener(this);
	Canvas canvas = new Canvas();
	c.gridwidth = c.REMAINDER;
	c.fill = c.HORIZONTAL;
	c.weightx = 1;
	gridbag.setConstraints(canvas, c);
	add(canvas);
      }
    } else {
      list = new List(size);
      String fieldNames[] = ((CIStringSelect)target).getFieldNames();
      for(int i=0; i<fieldNames.length; i++) {
        list.add(fieldNames[i]);
        if(fieldNames[i].equals(cur)) list.select(i);
      }
      c.gridwidth = c.REMAINDER;
      c.fill = c.BOTH;
      c.weightx = c.weighty = 1;
      gridbag.setConstraints(list, c);
      add(list);
      list.addItemListener(this);
      // ItemFrame gives resizable peers vertical weight and full fill, so the list can grow in
      // height.
      resizable = true;
    }
  }

  /**
   * Write current setting to target.
   */
  public void itemStateChanged(ItemEvent e) {
    String s = null;
    if(size == CIStringSelect.POPUP) {
      s = choice.getSelectedItem();
    } else if(size == CIStringSelect.RADIO) {
      // With no box checked the group returns null, and nothing is written.
      Checkbox cb = group.getSelectedCheckbox();
      if(cb != null) s = cb.getLabel();
    } else {
      s = list.getSelectedItem();
    }
    // A null selection, as from a List deselect, leaves the target's string unchanged rather than
    // clearing it.
    if(s != null) ((CIStringSelect)target).setString(s);
  }
}
