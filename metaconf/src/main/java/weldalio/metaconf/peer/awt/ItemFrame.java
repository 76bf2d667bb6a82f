/*
 * Frame for editing one configuration of a ConfigurationManager. The first addNotify builds one
 * row per editable item, with a label on the left and an AWT peer from the toolkit on the right,
 * then optional Apply, Reset, Reload and Cancel buttons, and an optional HTML description on top.
 * Apply copies each peer's data into the Config, gives it to the manager and writes it to disk.
 * Reset and Reload dispose this frame and open a new one for the same key.
 */
package weldalio.metaconf.peer.awt;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import weldalio.metaconf.CIActions;
import weldalio.metaconf.CIContainer;
import weldalio.metaconf.CILinks;
import weldalio.metaconf.CollectDataException;
import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ConfigurationManager;
import weldalio.metaconf.Toolkit;
import weldalio.tk.awt.HTMLFlowText;
import weldalio.tk.awt.MessageDialog;
import weldalio.tk.awt.Tooltip;

/**
 * A frame for editing the items of one configuration.
 * It creates an AWT peer for each item via the AWT toolkit.
 */
public class ItemFrame extends Frame implements ActionListener {

  /**
   * These strings link each button to its branch in actionPerformed.
   */
  private static final String A_APPLY = "apply";
  private static final String A_RESET = "reset";
  private static final String A_RELOAD = "reload";
  private static final String A_CANCEL = "cancel";

  /**
   * Keeps the layout from being built twice when addNotify runs again, for example when a disposed
   * frame is shown again.
   */
  private boolean layedOut;
  private ConfigurationManager confMan;
  private String key;
  private Config conf;
  /**
   * Indexed like the config's items; skipped actions, links and containers leave null entries,
   * which Apply passes over.
   */
  private ConfigItemPeerImpl peers[];

  /**
   * Create frame for the configuration with the given key.
   */
  public ItemFrame(ConfigurationManager cm, String key) {
    confMan = cm;
    this.key = key;
    // The Config is fetched once here, and Apply edits and hands over this same object.
    conf = cm.getConfig(key);
    setTitle(cm.getName(key)+" (class "+cm.getClassName(key)+")");
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing the window discards edits without saving.
        dispose();
      }
    });
  }

  /**
   * Layout components
   */
  public void addNotify() {
    Color bgColor;
    super.addNotify();
    if(!layedOut) {
      boolean somethingsHappened = false;
      bgColor = getBackground();
      // Slightly shifted background color for the item peers
      try {
        int red = bgColor.getRed();
        int green = bgColor.getGreen();
        int blue = bgColor.getBlue();
        // Channels below 230 are multiplied by 35/32 and the rest by 32/35, so dark colors lighten
        // and light ones darken; for example 192 becomes 210 and 238 becomes 217.
        if(red < 230) red = (red*35)/32; else red = (red*32)/35;
        if(green < 230) green = (green*35)/32; else green = (green*32)/35;
        if(blue < 230) blue = (blue*35)/32; else blue = (blue*32)/35;
        bgColor = new Color(red, green, blue);
      } catch(IllegalArgumentException e) {}
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(4,4,4,4);
      // Item rows start at row 1, leaving row 0 for the description added later with gridy 0.
      c.gridy = 1;
      setLayout(gridbag);
      int num = conf.itemNum();
      peers = new ConfigItemPeerImpl[num];
      for(int i=0; i<num; i++) {
        ConfigItem ci = conf.itemAt(i);
        // These item kinds get no row and no peer.
        if(ci instanceof CIActions || ci instanceof CILinks || ci instanceof CIContainer) continue;
        c.gridwidth = c.RELATIVE;
        c.anchor = c.EAST;
        c.weightx = c.weighty = 0;
        c.fill = c.NONE;
        // Create Label for ConfigItem
        Component ln;
        if(ci.showName()) ln = new Label(ci.getName());
        else ln = new Canvas();
        gridbag.setConstraints(ln, c);
        add(ln);
        // Create AWT peer for ConfigItem
        c.gridwidth = c.REMAINDER;
        c.anchor = c.WEST;
        // The cast requires the AWT toolkit to return a ConfigItemPeerImpl for every item.
        peers[i] = (ConfigItemPeerImpl)Toolkit.AWTToolkit.createConfigItem(ci, confMan);
        peers[i].setBackground(bgColor);
        c.weightx = 1;
        // Only resizable peers get vertical weight; the reset at the start of each iteration keeps
        // the others at weighty 0.
        if(peers[i].resizable) {
          c.weighty = 1;
          c.fill = c.BOTH;
        } else {
          c.fill = c.HORIZONTAL;
        }
        gridbag.setConstraints(peers[i], c);
        add(peers[i]);
        somethingsHappened = true;
        c.gridy++;
        // Set tooltip
        String tipText = peers[i].getTip();
        // Items with no tip get no tooltip.
        if(tipText != null) new Tooltip(peers[i], new HTMLFlowText(tipText, 250), this);
      }
      // Add the default buttons
      if(somethingsHappened && conf.needsDefaultActions()) {
        Button bApply = new Button("Apply");
        Button bReset = new Button("Reset to defaults");
        Button bReload = new Button("Reload current");
        Button bCancel = new Button("Cancel");
        bApply.setActionCommand(A_APPLY);
        bReset.setActionCommand(A_RESET);
        bReload.setActionCommand(A_RELOAD);
        bCancel.setActionCommand(A_CANCEL);
        bApply.addActionListener(this);
        bReset.addActionListener(this);
        bReload.addActionListener(this);
        bCancel.addActionListener(this);
        GridBagLayout gridbag2 = new GridBagLayout();
        Container p = new Panel(gridbag2);
        // The button panel takes the next row across the full width, since gridwidth is still
        // REMAINDER from the loop.
        c.gridx = 0;
        c.weighty = 0;
        c.fill = c.HORIZONTAL;
        gridbag.setConstraints(p, c);
        add(p);
        // The same constraints object is reused for the inner panel; GridBagLayout keeps a copy of
        // the constraints on each setConstraints call.
        c.gridx = 0;
        c.weightx = c.weighty = 0;
        c.fill = c.NONE;
        c.anchor = c.WEST;
        c.gridwidth = 1;
        gridbag2.setConstraints(bApply, c);
        p.add(bApply);
        c.gridx = 1;
        gridbag2.setConstraints(bReset, c);
        p.add(bReset);
        c.gridx = 2;
        gridbag2.setConstraints(bReload, c);
        p.add(bReload);
        c.gridx = 3;
        // Apply, Reset and Reload keep their sizes at columns 0 to 2, while Cancel takes the spare
        // width and anchors east, so it sits at the right edge.
        c.weightx = 1;
        c.anchor = c.EAST;
        gridbag2.setConstraints(bCancel, c);
        p.add(bCancel);
      }
      // Add description, if available
      String desc = conf.getDescription();
      if(desc != null) {
        // Packing first gives the width of the item rows; the description is then wrapped to that
        // width minus 16 and does not grow in height, but with no items it fills the whole frame.
        pack();
        c.weightx = 1;
        c.weighty = 1;
        c.gridx = 0;
	c.gridy = 0;
        c.gridwidth = c.REMAINDER;
        HTMLFlowText description;
        if(somethingsHappened) {
          Dimension d = getPreferredSize();
          description = new HTMLFlowText(d.width-16);
	  description.setForceSize(true);	// Let the frame be made wide enough
          c.weighty = 0;
          c.fill = c.HORIZONTAL;
        } else {
          description = new HTMLFlowText();
          c.weighty = 1;
          c.fill = c.BOTH;
        }
        description.setText(desc);
	description.setOptimizeWidth(true);
        gridbag.setConstraints(description, c);
        add(description);
      }
      pack();
      layedOut = true;
    }
  }

  /**
   * Called when buttons are hit
   */
  public void actionPerformed(ActionEvent e) {
    String ac = e.getActionCommand();
    if(ac.equals(A_CANCEL)) {
      dispose();
    } else if(ac.equals(A_RELOAD)) {
      dispose();
      // The new frame reads the Config from the manager again, so unapplied edits are lost.
      new ItemFrame(confMan, key).show();
    } else if(ac.equals(A_RESET)) {
      if(confMan.resetToDefaults(key)) {
        dispose();
        new ItemFrame(confMan, key).show();
      } else {
        // If the reset fails, the frame stays open with its current values.
        MessageDialog.show(this, "Error", "Couldn't delete configuration on disk", "OK");
      }
    } else if(ac.equals(A_APPLY)) {
      // First collect data from peers and check for errors
      String err = null;
      // The first CollectDataException ends the loop, so later peers are not collected, and the
      // error becomes "item name: message".
      try {
        for(int i=0; i<peers.length; i++)
	  if(peers[i] != null)
	    peers[i].collectData();
      } catch(CollectDataException ex) {
        err = ex.getItem().getName()+": "+ex.getMessage();
      }
      if(err == null) {
        // setConfig returns an error text or null; conf.reset runs either way, and the Config is
        // written to disk only when no error came back.
        err = confMan.setConfig(conf);
        conf.reset();
        if(err == null) {
          try {
            confMan.write(conf);
          } catch(IOException ex) {
            err = "Couldn't save configuration to disk";
          }
        }
      }
      // The frame closes only when collecting, setting and writing all succeed; otherwise the
      // error is shown and the edits stay in place.
      if(err == null) {
        dispose();
      } else {
        MessageDialog.show(this, "Error", err, "OK");
      }
    }
  }
}
